/*
 * A member that keeps an ordered list of child members and answers every child query from it:
 * counts, first and last child, positions, iteration, recursive descent, and lookups by name, key
 * or range. The list starts as whatever createOnDemandChildren returns, which is an empty list by
 * default. The first addChild replaces it with a list built for the next level, and onFinishLoad
 * trims it. With a filter, queries walk the list in order and count only the accepted children, so
 * a filtered position is a rank among the accepted children rather than a raw index. The
 * constructor rejects a calculated member whose parent lies in another hierarchy or in a flat one.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.IOlapEntityWithChildren;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.common.OlapMemberChildren;
import rallemex.iccube.olap.entity.common.OlapMemberChildrenList;
import rallemex.iccube.olap.entity.hierarchy.OlapFlatHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapMemberWithChildren extends OlapHollowableMember implements IOlapEntityWithChildren {
  /**
   * Cached result of shallowSizeOf, where -1 means not yet measured; being static, one value
   * serves every instance once the first call has filled it.
   */
  private static long SHALLOW_SIZE_OF = -1;
  /**
   * Read and written only through getMemberChildren and setMemberChildren, except for the null
   * guards in onFinishLoad and sizeOf.
   */
  private OlapMemberChildren children;

  protected OlapMemberWithChildren(OlapBuilderContext context, OlapLevel level, @Nullable String name, @Nullable OlapMemberKey key) {
    this(context, level, null, name, key);
  }

  protected OlapMemberWithChildren(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key) {
    this(context, level, parent, name, key, null);
  }
  
  /**
   * The children are installed right after super, so the calculated-member check below runs on a
   * fully built member.
   */
  protected OlapMemberWithChildren(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key,
    @Nullable OlapMemberPropertiesValues propertiesValues) {
    super(context, level, parent, name, key, propertiesValues);
    setMemberChildren(createOnDemandChildren());
    // A calculated member with a parent must share its level's hierarchy with that parent, and
    // that hierarchy must not be flat; otherwise construction fails with a programming exception.
    if (isCalculated() && parent != null) {
      OlapHierarchy lhierarchy = level.getHierarchy();
      OlapHierarchy phierarchy = parent.getHierarchy();
      if (!lhierarchy.equals(phierarchy) || lhierarchy instanceof OlapFlatHierarchy) {
        throw new CdProgrammingException("Unexpected calculated member '" + name + "' parent '" + parent + "' - level '" + level + "' - flat hierarchy '" + lhierarchy + "'");
      }
    }
  }
  
  /**
   * Hook that gives the initial child list; the default is the empty list.
   */
  protected OlapMemberChildren createOnDemandChildren() {
    return createEmptyChildren();
  }
  
  protected OlapMemberChildren createEmptyChildren() {
    return OlapMemberChildrenList.emptyList();
  }

  @Override
  public void onFinishLoad() {
    super.onFinishLoad();
    if (children != null) children.trimToSize();
  }

  @Override
  public long sizeOf() {
    // Only the child list's own shallow size is added here, not the size of the children it holds.
    long size = super.sizeOf();
    if (children != null) size += children.shallowSizeOf();
    return size;
  }

  @Override
  protected long shallowSizeOf() {
    // The first call measures this object through CdRamUsageEstimator and stores the result; later
    // calls return the stored value.
    return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  public boolean isAll() {
    return false;
  }

  @Override
  public IOlapEntityWithChildren getEntityWithChildrenParent() {
    // A top-level member has no parent member, so the hierarchy itself acts as its parent in the
    // children tree.
    OlapMember parent = getParent();
    return parent == null ? getHierarchy() : (IOlapEntityWithChildren) parent;
  }

  @Override
  public int getChildrenCount() {
    return getMemberChildren().size();
  }

  @Override
  public int getChildrenCount(@Nullable OlapMemberFilter filter) {
    // Without a filter the count is the list size; with a filter it builds the filtered iterator
    // and walks it to the end, so the cost is linear in the number of children.
    if (filter == null) return getChildrenCount();
    OlapIterator<OlapMember> filteredChildren = getChildren(filter);
    return filteredChildren._sizeSlow();
  }
  
  @Override
  public int getChildrenCountForDrilldown(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter filter) {
    return getChildrenCount(filter);
  }

  @Override
  public @Nullable OlapMember getFirstChild(@Nullable OlapMemberFilter tupleFilter) {
    // Without a filter the result is index 0, or null when there are no children.
    if (tupleFilter == null) return getMemberChildren().isEmpty() ? null : getMemberChildren().get(0);
    return doGetFirstChild(tupleFilter);
  }

  /**
   * Scans forward and returns the first accepted child, or null when none is accepted.
   */
  private @Nullable OlapMember doGetFirstChild(OlapMemberFilter tupleFilter) {
    int len = getMemberChildren().size();
    for (int idx = 0; idx < len; idx++) {
      OlapMember child = getMemberChildren().get(idx);
      if (tupleFilter.isAccepting(child)) return child;
    }
    return null;
  }
  
  @Override
  public @Nullable OlapMember getLastChild(@Nullable OlapMemberFilter tupleFilter) {
    if (tupleFilter == null) return getMemberChildren().isEmpty() ? null : getMemberChildren().get(getMemberChildren().size() - 1);
    return doGetLastChild(tupleFilter);
  }

  /**
   * Scans backward and returns the last accepted child, or null when none is accepted.
   */
  private @Nullable OlapMember doGetLastChild(OlapMemberFilter tupleFilter) {
    int len = getMemberChildren().size();
    for (int idx = len - 1; idx >= 0; idx--) {
      OlapMember child = getMemberChildren().get(idx);
      if (tupleFilter.isAccepting(child)) return child;
    }
    return null;
  }

  @Override
  public @Nullable OlapMember getLastChildR(@Nullable OlapMemberFilter tupleFilter) {
    OlapMember last;
    // Descends through last children until it reaches a member with no accepted last child. For
    // example, if the last child C has a last child D with no children, the result is D. The
    // result is null when this member has no accepted child.
    for (last = getLastChild(tupleFilter); last != null && last.getLastChild(tupleFilter) != null; last = last.getLastChild(tupleFilter)) {
    }
    return last;
  }

  @Override
  public OlapMember getChild(int pos) {
    return getMemberChildren().get(pos);
  }
  
  @Override
  public int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember child) {
    // The parent check runs before any search, so a child of another member always throws.
    if (!OlapMember.equal(child.getParent(), this)) throw new CdProgrammingException("Missing child '" + child + "' in '" + this + "'");
    if (tupleFilter == null) {
      // Below 32 children a linear scan with OlapMember.equal is used; larger lists use the list's
      // indexOf. In both branches a child that is not found throws.
      if (getMemberChildren().size() < 32) {
        for (int i = 0; i < getMemberChildren().size(); i++) {
          if (OlapMember.equal(child, getMemberChildren().get(i))) return i;
        }
      }
      else {
        int pos = getMemberChildren().indexOf(child);
        if (pos >= 0) return pos;
      }
      child.getParent();
      throw new CdProgrammingException("Missing child '" + child + "' in '" + this + "'");
    }    
    return getSlowChildPosition(tupleFilter, child);
  }

  private int getSlowChildPosition(OlapMemberFilter tupleFilter, OlapMember child) {
    // Only accepted children advance position. For children A, B, C with B rejected, C gets 1. A
    // child that is rejected or absent throws.
    int position = 0;
    int childrenSize = getMemberChildren().size();
    for (int idx = 0; idx < childrenSize; idx++) {
      OlapMember xchild = getMemberChildren().get(idx);
      if (tupleFilter.isAccepting(xchild)) {
        if (OlapMember.equal(xchild, child)) return position;
        position++;
      }
    }
    throw new CdProgrammingException("Missing child '" + child + "' in '" + this + "'");
  }

  @Override
  public @Nullable OlapMember getChildAtPosition(@Nullable OlapMemberFilter tupleFilter, int pos) {
    int len = getMemberChildren().size();
    // Bounds are checked against the unfiltered size. With a filter, a pos beyond the accepted
    // count returns null after the scan: for A, B, C with B rejected, pos 1 gives C and pos 2
    // gives null.
    if (pos < 0 || pos >= len) return null;
    if (tupleFilter == null) return getMemberChildren().get(pos);
    int position = 0;
    for (int idx = 0; idx < len; idx++) {
      OlapMember child = getMemberChildren().get(idx);
      if (tupleFilter.isAccepting(child)) {
        if (position == pos) return child;
        position++;
      }
    }
    return null;
  }

  @Override
  public OlapIterator<OlapMember> getChildren(@Nullable OlapMemberFilter tupleFilter) {
    // Empty and single-child lists get dedicated iterators. Otherwise the list's iterator is
    // returned, wrapped in a filter when one is given.
    if (getMemberChildren().isEmpty()) return OlapIteratorFactory.empty();
    int len = getMemberChildren().size();
    if (len == 1) {
      OlapMember child = getMemberChildren().get(0);
      if (tupleFilter == null || tupleFilter.isAccepting(child)) return OlapIteratorFactory.singleton(child);
      return OlapIteratorFactory.empty();
    }
    OlapIterator<OlapMember> subset = getMemberChildren().asIterator();
    if (tupleFilter == null) return subset;
    return OlapIteratorFactory.filter(subset, tupleFilter.asOlapMemberIteratorFilter());
  }
  
  @Override
  public OlapIterator<OlapMember> getChildrenForMdxFunction(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter tupleFilter) {
    return getChildren(tupleFilter);
  }

  @Override
  public OlapIterator<OlapMember> getChildrenR(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel maxLevel, boolean withThis) {
    // For a leaf, this member is returned without consulting the filter. Otherwise the factory
    // walks the descendants down to maxLevel, and the filter applies to that whole sequence,
    // including this member when withThis is set.
    if (getMemberChildren().isEmpty()) return withThis ? OlapIteratorFactory.singleton(this) : OlapIteratorFactory.empty();
    OlapIterator<OlapMember> childrenR = OlapIteratorFactory.childrenR(this, maxLevel, withThis);
    if (tupleFilter == null) return childrenR;
    return OlapIteratorFactory.filter(childrenR, tupleFilter.asOlapMemberIteratorFilter());
  }

  @Override
  public OlapMember addChild(OlapBuilderContext context, OlapMember child) {
    // The child must already name this member as its parent before it can be added.
    if (!OlapMember.equal(child.getParent(), this)) {
      child.getParent();
      throw new CdProgrammingException("MDX addChild inconsistency.");
    }
    // On the first child, the empty list is replaced by one built for the next level.
    if (getMemberChildren().isEmpty()) setMemberChildren(OlapMemberChildrenListFactory.buildEmptyChildrenList(getLevel().getNextLevel()));
    // The fact-hollow handling runs before the add because it depends on how many children exist
    // at that moment.
    handleFactHollowOnAddChild(context, child);
    getMemberChildren().add(child);
    addChildBitMap(child);
    return child;
  }

  @Override
  public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
    // Unsupported here: always throws.
    throw new CdDoNotCallMeProgrammingException();
  }

  protected void addChildBitMap(OlapMember child) {
    setBaseMemberBitmap(child);
  }
  
  @Override
  public @Nullable OlapMember unfilteredLookupMemberByName(OlapNameContext nameContext, String name) {
    // A linear scan over all children that ignores filters and compares names case-insensitively;
    // the first match wins.
    OlapIterator<OlapMember> children = getChildren(null);
    for (OlapMember child; (child = children.next()) != null;) {
      if (OlapCaseInsensitiveName.equals(child.getName(nameContext), name)) return child;
    }
    return null;
  }
  
  @Override
  public @Nullable OlapMember lookupMemberByRange(Object keyForCompare, OlapLevel level) {
    // A member without children is itself the deepest match of a range lookup.
    if (getMemberChildren().isEmpty()) return this;
    OlapLevel childrenLevel = getChildrenLevel();
    // Children are treated as ascending unless a next level exists and orders descending. isAll is
    // false in this class, so hasUnknown can be true only in subclasses that override it.
    boolean isAsc = childrenLevel == null || childrenLevel.getOrderKind().isAsc();
    boolean hasUnknown = isAll() && getHierarchy().hasCreatedUnknown();
    OlapMember lookupMember = getMemberChildren().binaryRangeLookupFromKey4Comp(keyForCompare, isAsc, hasUnknown);
    if (lookupMember == null) return null;
    // If the matched child sits on the requested level (identity compare) it is returned;
    // otherwise the lookup recurses into it, and a null result propagates upward.
    if (lookupMember.getLevel() == level) return lookupMember; 
    return lookupMember.lookupMemberByRange(keyForCompare, level);
  }

  protected Iterable<OlapMember> getChildren() {
    return getMemberChildren().iterable();
  }
  
  private @Nullable OlapLevel getChildrenLevel() {
    return getLevel().getNextLevel();
  }
  
  @Override
  public int validateIndexingByRange(OlapBuilderErrorManager errorManager, int errorsToStop, OlapMemberKey beginInterval, OlapMemberKey endInterval) {
    OlapLevel childrenLevel = getChildrenLevel();
    return OlapHierarchy.validateIndexingByRange(errorManager, errorsToStop, getMemberChildren(), childrenLevel, beginInterval, endInterval);
  }

  @Override
  public boolean isMdxGeneration(@Nullable OlapMemberFilter tupleFilter, int generation) {
    // A member that is a leaf under the filter is generation 0 only. Otherwise it is generation n
    // when some child is generation n-1; for example, it is generation 2 when some child has a
    // child that is a leaf.
    if (isMdxLeaf(tupleFilter)) return generation == 0;
    int len = getMemberChildren().size();
    for (int idx = 0; idx < len; idx++) {
      OlapMember child = getMemberChildren().get(idx);
      if (child.isMdxGeneration(tupleFilter, generation - 1)) return true;
    }
    return false;
  }
  
  @Override
  public void removeChildren() {
    // Resets to the empty list, so a later addChild builds a fresh level list again.
    setMemberChildren(OlapMemberChildrenList.emptyList());
  }
  
  @Override
  public @Nullable OlapMember lookupChildByNameIgnoreCase(String childName) {
    return getMemberChildren().lookupChildByNameIgnoreCase(childName);
  }
  
  @Override
  public @Nullable OlapMember lookupChildByKeyValue(OlapLevel keyLevel, Object keyValue) {
    OlapMember member;
    // A binary search is used only when the key level is the direct child level and that level is
    // ordered by key; any other case uses the general lookup.
    if (getLevel().getNextLevel() == keyLevel && keyLevel.getOrderBy() == OlapMemberOrderByType.BY_KEY) {
      member = getMemberChildren().binaryLookupFromKey4Comp(keyLevel, keyValue);
    }
    else {
      member = getMemberChildren().lookupFromKeyForComp(keyLevel, keyValue);
    }
    return member;
  }

  /**
   * No-op for All members. The first child becomes the member that indexes facts, the second child
   * removes the fact-hollow state, and any later child changes nothing.
   */
  void handleFactHollowOnAddChild(OlapBuilderContext context, OlapMember child) {
    if (isAll()) return;
    if (getMemberChildren().isEmpty()) setFactIndexingMember(context, child);
    else if (getMemberChildren().size() == 1) removeFactHollow(context);
  }
  
  @Override
  public long getDescendantsCount() {
    // Counts this member plus all its descendants recursively: a leaf gives 1, and a member with
    // two leaf children gives 3.
    int count = 1;
    for (int i = 0; i < getMemberChildren().size(); i++) {
      OlapMember child = getMemberChildren().get(i);
      count += child.getDescendantsCount();
    }
    return count;
  }
  
  @Override
  public @Nullable OlapMember lookupChildByMdxIdentifier(OlapNameContext nameContext, OlapMemberFilter permissions, Predicate<OlapMember> matcher) {
    final int childrenCount = getChildrenCount();
    for (int i = 0; i < childrenCount; i++) {
      OlapMember child = getChild(i);
      // Children rejected by permissions are skipped before the matcher runs; null permissions
      // accept every child.
      if (permissions != null && !permissions.isAccepting(child)) continue;
      if (matcher.test(child)) return child;
    }
    return null;
  }

  protected OlapMemberChildren getMemberChildren() {
    return children;
  }

  protected void setMemberChildren(OlapMemberChildren children) {
    this.children = children;
  }
}
