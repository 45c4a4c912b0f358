/*
 * Leaf member of a hierarchy without a base, and the point where such a hierarchy can become
 * fact-hollow. Child accessors answer as for a member with no children: counts are zero, iterators
 * are empty, lookups give null, and positional access or addChild throw. Base hierarchy children
 * arrive through addBaseHierarchyChild, which validates them, records or drops the fact indexing
 * member in updateFactIndexingMember, then forwards the same child to the parent.
 * getBaseMemberBitmap then reads either the indexing member's bitmap or the data handler's
 * auto-exist bitmap.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * NO-BASE TERMINAL - HOLLOWABLE.
 */
public class OlapNoBaseTerminalMember extends OlapHollowableMember {
  private static long SHALLOW_SIZE_OF = - 1;

  protected OlapNoBaseTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key,
      OlapMemberPropertiesValues propertiesValues) {
    super(context, level, parent, name, key, propertiesValues);
  }

  public OlapNoBaseTerminalMember(IOlapMemoryLevelMember dataHandler, int dataHandlerIdx, int uniqueHierarchyMemberIndex) {
    super(dataHandler, dataHandlerIdx, uniqueHierarchyMemberIndex);
  }

  @Override
  protected long shallowSizeOf() {
    // Static cache with -1 as the unset marker; the first call measures this instance and every
    // later call returns the stored size.
    return SHALLOW_SIZE_OF != - 1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  public boolean isAll() {
    return false;
  }

  @Override
  public int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember child) {
    // A leaf has no child positions, so asking for one is treated as a programming error rather
    // than answered with a sentinel.
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public boolean isMdxLeaf(@Nullable OlapMemberFilter tupleFilter) {
    return true;
  }

  @Override
  public int getChildrenCount() {
    return 0;
  }

  @Override
  public int getChildrenCount(@Nullable OlapMemberFilter filter) {
    return 0;
  }

  @Override
  public int getChildrenCountForDrilldown(final OlapCalculatedMemberManager CALC_MEMBER_MANAGER, @Nullable OlapMemberFilter filter) {
    return 0;
  }

  @Override
  public @Nullable OlapMember getFirstChild(@Nullable OlapMemberFilter tupleFilter) {
    return null;
  }

  @Override
  public @Nullable OlapMember getLastChild(@Nullable OlapMemberFilter tupleFilter) {
    return null;
  }

  @Override
  public @Nullable OlapMember getLastChildR(@Nullable OlapMemberFilter tupleFilter) {
    return null;
  }

  @Override
  public OlapMember getChild(int pos) {
    // we must be cautious
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public @Nullable OlapMember getChildAtPosition(@Nullable OlapMemberFilter tupleFilter, int pos) {
    // we must be cautious
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapIterator<OlapMember> getChildren(@Nullable OlapMemberFilter tupleFilter) {
    return OlapIteratorFactory.empty();
  }

  @Override
  public OlapIterator<OlapMember> getChildrenForMdxFunction(final OlapCalculatedMemberManager CALC_MEMBER_MANAGER, @Nullable OlapMemberFilter tupleFilter) {
    // No calculated children are added here; the result is the same empty iterator as getChildren.
    return getChildren(tupleFilter);
  }

  @Override
  public OlapIterator<OlapMember> getChildrenR(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel maxLevel, boolean withThis) {
    // Example: withThis true yields an iterator over this member alone, false yields nothing,
    // whatever maxLevel is.
    return withThis ? OlapIteratorFactory.singleton(this) : OlapIteratorFactory.empty();
  }

  @Override
  public OlapMember addChild(OlapBuilderContext context, OlapMember child) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public @Nullable OlapMember unfilteredLookupMemberByName(final OlapNameContext CTX, String name) {
    return null;
  }

  @Override
  public OlapMember lookupMemberByRange(Object keyForCompare, @Nullable OlapLevel level) {
    // Any key falls on this member, since there is nothing below it to narrow the range.
    return this;
  }

  @Override
  public int validateIndexingByRange(OlapBuilderErrorManager ERROR_MANAGER, int errorsToStop, OlapMemberKey beginInterval, OlapMemberKey endInterval) {
    // Nothing below to validate, so no errors are reported and the remaining error budget comes
    // back unchanged.
    return errorsToStop;
  }

  @Override
  public boolean isMdxGeneration(@Nullable OlapMemberFilter tupleFilter, int generation) {
    return generation == 0;
  }

  @Override
  public void removeChildren() {
    // do nothing: a terminal member has no children
  }

  @Override
  public @Nullable OlapMember lookupChildByNameIgnoreCase(String childName) {
    return null;
  }

  @Override
  public @Nullable OlapMember lookupChildByKeyValue(OlapLevel keyLevel, Object keyValue) {
    return null;
  }

  @Override
  public long getDescendantsCount() {
    // Counts the member itself, so a leaf reports 1 rather than 0.
    return 1;
  }

  @Override
  public @Nullable OlapMember lookupChildByMdxIdentifier(final OlapNameContext CTX, OlapMemberFilter filter, Predicate<OlapMember> predicate) {
    return null;
  }

  @Override
  protected boolean needsBitmapAtOlapMemberLevel(final OlapLevel level) {
    return false;
  }

  @Override
  public @Nullable OlapBitmap getBaseMemberBitmap() {
    // A hollow member has no bitmap of its own and borrows that of the base member indexing it;
    // otherwise the data handler supplies the auto-exist bitmap.
    if (isFactHollow()) {
      return getFactIndexingMember().getBaseMemberBitmap();
    }

    return dataHandler.getAutoExist(this);
  }

  @Override
  public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
    // The child must come from another hierarchy, and that hierarchy must be a base one; either
    // mismatch is an internal error naming both members.
    if (mainHierChild.getHierarchy() == getHierarchy()) {
      throw new RuntimeException("internal error : inconsistent base child hierarchy (1) : this:" + ONames.uname4Log(this) + " child: " + ONames.uname4Log(mainHierChild));
    }

    if (!mainHierChild.getHierarchy().isBase()) {
      throw new RuntimeException("internal error : inconsistent base child hierarchy (2) : this:" + ONames.uname4Log(this) + " child: " + ONames.uname4Log(mainHierChild));
    }

    return doAddBaseHierarchyChild(context, mainHierChild);
  }

  public OlapMember doAddBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
    // The indexing member is updated before the parent sees the child; the parent repeats the same
    // checks and forwards further up until a member without a parent.
    updateFactIndexingMember(context, mainHierChild);

    OlapMember parent = getParent();
    if (parent != null) {
      parent.addBaseHierarchyChild(context, mainHierChild);
    }

    return mainHierChild;
  }

  protected void updateFactIndexingMember(OlapBuilderContext context, OlapMember mainHierChild) {
    // Hollow tracking applies only when neither hierarchy is parent-child, this member is on the
    // hollow-capable last level, and the child is not an all member.
    if (mightBeHollow() && !mainHierChild.getHierarchy().isParentChild() && !getHierarchy().isParentChild()) {
      if (isLastLevel4Hollow() && !mainHierChild.isAll()) {
        // Once the data handler marks this index as not hollow, every later child skips tracking
        // here.
        if (!dataHandler.mightBeHollow(this.dataHandlerIdx)) {
          // no, we do not have reason to be a hollow at least for this particular fact
        } else {
          // Example: child A first sets A as indexing member; A again keeps it; a later B removes
          // the hollow state and marks the index, so a third child C is ignored.
          OlapMember factMember = getDefinedFactIndexingMember();
          if (factMember == null) {
            setFactIndexingMember(context, mainHierChild);
          } else {
            if (!OlapMember.equal(factMember, mainHierChild)) {
              removeFactHollow(context);
              dataHandler.setCanNotBeHollow(this.dataHandlerIdx);
            }
          }
        }
      }
    }
  }

  protected boolean mightBeHollow() {
    return true;
  }

  /**
   * is this the member interacting with the fact table for this hierarchy ?
   */
  private boolean isLastLevel4Hollow() {
    return !getHierarchy().isParentChild() && getLevel().isLast() && getHierarchy().mightBeFactHollow();
  }

  @Override
  protected boolean mightBeFactHollow() {
    // Adds the last-level case to whatever the superclass already allows.
    return isLastLevel4Hollow() || super.mightBeFactHollow();
  }

}
