/*
 * Base class for calculated members whose values come from a formula and whose display,
 * solve-order and visibility settings are read from a cell-properties object. A member is placed
 * either at a given level or one level below an anchor, and gets its parent and its position among
 * siblings after construction; getRank then combines the parent chain with that position. Children
 * are never added directly; they are found by scanning every calculated member known to a
 * calculated-member manager and keeping those whose parent is this member. highestPriorityMember
 * decides which of two competing members wins, using scope isolation, solve order, whether the
 * member is a measure, and declaration order. Unique names come from a defined unique name when
 * one is given, then from a measure-specific form, and otherwise from the inherited logic.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapScopeIsolation;
import rallemex.iccube.olap.entity.common.OlapMemberChildren;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCalculatedMember extends OlapMemberWithChildren {

  public static final String                          FRIENDLY_NAME     = "calculated member";// NON-NLS

  /**
   * Shallow size cache shared by all instances; -1 means not yet measured.
   */
  private static long                                 SHALLOW_SIZE_OF   = -1;

  private final String                                name;
  private final OlapInstrLocationRange                idRange;
  private final OlapInstr                             formula;
  private final OlapCellProperties                    cellProperties;
  @Nullable
  private final String                                definedUniqueName;
  /**
   * -1 means unset; it is written once by setPositionInAnchor and read by getRank.
   */
  private int                                         positionInAnchor  = -1;
  @Nullable
  private S_NonEmptyBehavior                          nonEmptyBehavior;
  private OlapMember                                  parent;

  protected OlapCalculatedMember(final String name, final OlapLevel level, final OlapInstrLocationRange idRange, final OlapInstr formula, final OlapCellProperties cellProperties, @Nullable final String definedUniqueName) {
    // The level is supplied directly and no anchor is passed, so the parent stays null unless
    // setParent is called later.
    super(null, level, null, null);
    this.name = name;
    this.idRange = idRange;
    this.formula = formula;
    this.cellProperties = cellProperties;
    this.definedUniqueName = definedUniqueName;
  }

  protected OlapCalculatedMember(final String name, final OlapMember anchor, final OlapInstrLocationRange idRange, final OlapInstr formula, final OlapCellProperties cellProperties, @Nullable final String definedUniqueName) {
    // The anchor must be non-null; it is passed to the superclass, and the member's level is the
    // one just below the anchor's level.
    super(null, anchor.getLevel().getNextLevel(), anchor, null, null);
    this.name = name;
    this.idRange = idRange;
    this.formula = formula;
    this.cellProperties = cellProperties;
    this.definedUniqueName = definedUniqueName;
  }

  @Override
  protected long shallowSizeOf() {
    // Computed on the first call and then reused from the static field.
    return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  protected OlapMemberChildren createOnDemandChildren() {
    return super.createOnDemandChildren();
  }

  @Override
  protected void setFactIndexingMember(final OlapBuilderContext context, final OlapMember member) {
    // not need to index bitmaps
  }

  /**
   * Picks the winner in this order. A CUBE scope beats a null scope regardless of solve order;
   * otherwise the higher solve order wins. On a tie, an error is raised if the request asks for
   * it; otherwise a measure beats a non-measure, and then the earlier declaration wins. Example:
   * with both scopes null, solve orders 5 and 10 return the right member; with the left scope
   * CUBE, the right scope null and solve orders 0 and 10, the left member wins.
   */
  public static OlapCalculatedMember highestPriorityMember(@Nullable final OlapEvaluationContext context, final OlapCalculatedMember left, final OlapCalculatedMember right) {
    final OlapScopeIsolation lScope = left.getScopeIsolation();
    final OlapScopeIsolation rScope = right.getScopeIsolation();
    // The scope shortcut applies only to the pair CUBE versus null; when both are CUBE or either
    // has another scope, the solve-order rules below decide.
    if (lScope == OlapScopeIsolation.CUBE && rScope == null) {
      return left;
    }
    if (rScope == OlapScopeIsolation.CUBE && lScope == null) {
      return right;
    }
    if (left.getSolveOrder() == right.getSolveOrder()) {
      // Without a context the duplicate check is skipped and the tie is broken silently.
      if (context != null) {
        final OlapProperties properties = context.getRequestProperties();
        if (properties.isDuplicatedSolveOrderError()) {
          throw new OlapEvaluationException(context, OlapErrorCode.DUPLICATED_SOLVE_ORDER, ONames.name4Log(left), left.getSolveOrder(), ONames.name4Log(right), right.getSolveOrder());
        }
      }
      if (left.isMeasure()) {
        if (right.isMeasure()) {
          // order by declaration order
          if (left.getDeclarationOrder().evaluateBefore(right.getDeclarationOrder())) {
            return left;
          }
          return right;
        }
        // high priority to measure
        return left;
      }
      if (right.isMeasure()) {
        // high priority to measure
        return right;
      }
      // order by declaration order
      if (left.getDeclarationOrder().evaluateBefore(right.getDeclarationOrder())) {
        return left;
      }
      return right;
    }
    // Equality was handled above, so here the strictly larger solve order wins.
    if (left.getSolveOrder() > right.getSolveOrder()) {
      return left;
    }
    return right;
  }

  @Override
  protected boolean wantsAddToParent() {
    return false;
  }

  @Override
  public abstract boolean isDefinedAtSelectStatementLevel();

  @Override
  protected boolean useDataHandler() {
    return false;
  }

  @Override
  protected void setParent(final OlapMember member) {
    this.parent = member;
  }

  @Override
  @Nullable
  public OlapMember getParent() {
    return parent;
  }

  @Override
  public boolean canNotBeCompacted() {
    // Always reports true, regardless of any state.
    return true;
  }

  @Override
  @Nullable
  public OlapBitmap getBaseMemberBitmap4Exist() {
    // Existence checks use the parent's base bitmap; a root calculated member gets
    // OlapBitmap.getOne() instead.
    if (this.parent != null) {
      return this.parent.getBaseMemberBitmap();
    }
    return OlapBitmap.getOne();
  }

  @Override
  public boolean existAllways() {
    // A root always exists; otherwise the answer is the parent's, which recurses up any chain of
    // calculated parents.
    return this.parent == null || this.parent.existAllways();
  }

  @Override
  protected int getNextHierarchyMemberIndex() {
    // Members not defined at select-statement level keep the inherited numbering; select-level
    // members report -1.
    if (isDefinedAtSelectStatementLevel() == false) {
      return super.getNextHierarchyMemberIndex();
    }
    return -1;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

  @Override
  public void setLocalUniqueHierarchyMemberIndex(final int localUniqueHierarchyMemberIndex) {
    // Always throws, because calculated members do not accept a local unique hierarchy index.
    throw new RuntimeException("internal error: inconsistent usage of setLocalUniqueHierarchyMemberIndex");// NON-NLS
  }

  @Override
  public String getName(final OlapNameContext context) {
    return this.name;
  }

  @Override
  public OlapMemberKey getKey() {
    return OlapNoValueMemberKey.INSTANCE;
  }

  @Override
  public Comparable getKeyValue() {
    return OlapNoValueMemberKey.INSTANCE;
  }

  @Override
  public boolean hasPositionInAnchor() {
    return positionInAnchor != -1;
  }

  @Override
  public void setPositionInAnchor(final int position) {
    // The position is write-once; a second call throws.
    if (hasPositionInAnchor()) {
      throw new CdProgrammingException("Duplicated rank setup for calc. member : " + ONames.uname4Log(this));// NON-NLS
    }
    this.positionInAnchor = position;
  }

  @Override
  public OlapMemberRank getRank() {
    if (positionInAnchor == -1) {
      throw new RuntimeException("internal error: missing rank for calc. member : " + ONames.uname4Log(this));// NON-NLS
    }
    // The parent's getRank is called recursively, so every ancestor needs its position set first.
    final OlapMember parent = getParent();
    if (parent == null) {
      // it is a root member!
      if (getLevel().getDepth() != 0) {
        throw new RuntimeException("internal error: inconsistent level for calc. member : " + ONames.uname4Log(this));// NON-NLS
      }
      // For example, root position 4 gives the rank {4}.
      return new OlapMemberRank(new int[]{positionInAnchor});
    }
    final OlapMemberRank parentRank = parent.getRank();

    return new OlapMemberRank(parentRank, positionInAnchor);
  }

  @Override
  protected boolean needsBitmapAtOlapMemberLevel(final OlapLevel level) {
    // not needed
    return false;
  }

  @Override
  public OlapBitmap getBaseMemberBitmap() {
    // Whatever the parent, the member's own base bitmap is always OlapBitmap.getOne().
    return OlapBitmap.getOne();
  }

  public abstract OlapCalculatedMemberDeclarationOrder getDeclarationOrder();

  @Override
  @Nullable
  public String getDisplayFolder(final Locale locale, final OlapNameContext context) {
    // The folder stored in the cell properties is passed through the inherited locale-aware
    // helper.
    return getDisplayFolder(locale, context, this.cellProperties.getDisplayFolder());
  }

  @Override
  @Nullable
  public String getAssociatedMeasureGroup() {
    return this.cellProperties.getAssociatedMeasureGroup();
  }

  @Override
  public boolean isVisible() {
    // The stored visibility is an int; 0 means hidden and any other value, for example 1 or -1,
    // means visible.
    return this.cellProperties.getVisible() != 0;
  }

  @Nullable
  public Boolean isCached() {
    return this.cellProperties.isCached();
  }

  @SuppressWarnings("TypeMayBeWeakened")
  @Override
  @Nullable
  protected String doGetCaption(Locale locale) {
    final String myCaption = this.cellProperties.getCaption(locale);
    // A null or blank caption in the cell properties falls back to the inherited caption.
    if (CdStringUtils.isNotNullAndNotBlank(myCaption)) {
      return myCaption;
    }
    return super.doGetCaption(locale);
  }

  @Override
  @Nullable
  public String getDescription(final Locale locale) {
    // A null or blank description falls back to the inherited description.
    final String caption = this.cellProperties != null ? cellProperties.getDescription(locale) : null;
    if (CdStringUtils.isNotNullAndNotBlank(caption)) {
      return caption;
    }
    return super.getDescription(locale);
  }

  @Override
  public OlapMember getMeasureMember() {
    // Non-measure calculated members return null here.
    if (isMeasure()) {
      return this;
    }
    return null;
  }

  @Override
  public boolean isCalculated() {
    return true;
  }

  @Override
  public boolean isMeasureVector() {
    return false;
  }

  @Override
  public int getMeasureVectorSize() {
    return -1;
  }

  @Override
  public boolean isMeasure() {
    // Whether the member is a measure depends only on its dimension, so it cannot change after
    // construction.
    return getDimension().isMeasures();
  }

  // ////////////////////////////////////////////////////////////////////////////
  // OlapCalculatedMember specific properties and events ...
  // ////////////////////////////////////////////////////////////////////////////

  public OlapInstrLocationRange getIdRange() {
    return this.idRange;
  }

  public OlapInstr getFormula() {
    return this.formula;
  }

  public int getSolveOrder() {
    // Solve order, scope isolation and visibility are read from the cell properties on every call,
    // not copied into fields.
    return this.cellProperties.getSolveOrder();
  }

  @Nullable
  public OlapScopeIsolation getScopeIsolation() {
    return this.cellProperties.getScopeIsolation();
  }

  public int getVisible() {
    return this.cellProperties.getVisible();
  }

  @Override
  public OlapAggregationType getHierarchyAggregationType() {
    return OlapAggregationType.SUM;
  }

  public void setDefinedNonEmptyBehavior(final S_NonEmptyBehavior nonEmptyBehavior) {
    this.nonEmptyBehavior = nonEmptyBehavior;
  }

  @Override
  @Nullable
  public S_NonEmptyBehavior getDefinedNonEmptyBehavior() {
    return this.nonEmptyBehavior;
  }

  @Override
  public OlapCellProperties getCellProperties() {
    return this.cellProperties;
  }

  @Override
  @Nullable
  public OlapCellPropertyValue getCellPropertyValue(final OlapCellProperty property) {
    return this.cellProperties.getCellPropertyValue(property);
  }

  @Override
  public OlapMember addChild(final OlapBuilderContext context, final OlapMember child) {
    // not allowed
    throw new CdDoNotCallMeProgrammingException();
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Unique name ...
  // ////////////////////////////////////////////////////////////////////////////

  @Override
  public String getUniqueName(final OlapNameContext context) {
    // Resolves the naming type first, then builds the name in the private switch below.
    final OlapMemberUniqueNameType type = getUniqueNameType();
    return getUniqueName(context, type);
  }

  @Override
  public OlapMemberUniqueNameType getUniqueNameType() {
    // define to keep defined name for defined calculated members
    if (this.definedUniqueName != null) {
      return OlapMemberUniqueNameType.X_CALC_DEFINED;
    }
    // define for measure calculated members
    if (isMeasure()) {
      return OlapMemberUniqueNameType.X_CALC_MEASURE;
    }
    return super.getUniqueNameType();
  }

  private String getUniqueName(final OlapNameContext context, final OlapMemberUniqueNameType type) {
    switch (type) {
      case X_CALC_DEFINED:
        return this.definedUniqueName;
      case X_CALC_MEASURE:
        // Dimension unique name plus the escaped member name in brackets; for example, dimension
        // [Measures] and name Profit give [Measures].[Profit].
        return getDimension().getUniqueName(context) + ".[" + CdMdxUtils.escape(getName(context)) + "]";// NON-NLS
      default:
        return super.getUniqueName(context);
    }
  }

  @Override
  public String getUniqueNameWithoutKeys(final OlapNameContext context) {
    // define to keep defined name for defined calculated members
    if (this.definedUniqueName != null) {
      return this.definedUniqueName;
    }
    if (isMeasure()) {
      return getDimension().getUniqueName(context) + ".[" + CdMdxUtils.escape(getName(context)) + "]";// NON-NLS
    }
    return super.getUniqueNameWithoutKeys(context);
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Types ...
  // ////////////////////////////////////////////////////////////////////////////

  @Override
  public OlapEntityType getEntityType() {
    // Measures report the MEASURE entity type; other members keep the inherited type.
    return isMeasure() ? OlapEntityType.MEASURE : super.getEntityType();
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public String getMeasureGroupName() {
    if (isMeasure()) {
      // Every calculated measure reports this fixed group label, whatever associated group it has.
      return "Calculated Measure";// NON-NLS
    }
    return super.getMeasureGroupName();
  }

  @Override
  public String getMeasureGroupNameForPermissions() {
    if (isMeasure()) {
      // For permissions, measures use the associated measure group from the cell properties, which
      // may be null; non-measures fall back to the inherited measure group name.
      final String measureGroupName = getAssociatedMeasureGroup();
      return measureGroupName;
    }
    return super.getMeasureGroupName();
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Temporal
  // ////////////////////////////////////////////////////////////////////////////

  @Override
  @Nullable
  public OlapMember getPrevMember(@Nullable final OlapMemberFilter filter) {
    // There is no previous or next member, so both navigation methods return null.
    return null;
  }

  @Override
  @Nullable
  public OlapMember getNextMember(@Nullable final OlapMemberFilter filter) {
    return null;
  }

  @Override
  @Nullable
  public OlapMember lag(@Nullable final OlapMemberFilter filter, final int index) {
    // Only offset 0 resolves, to this member itself.
    if (index == 0) {
      return this;
    }
    return null;
  }

  @Override
  @Nullable
  public OlapMember lead(@Nullable final OlapMemberFilter filter, final int index) {
    if (index == 0) {
      return this;
    }
    return null;
  }

  @Override
  public OlapTupleSet<OlapMember> lastPeriods(@Nullable final OlapMemberFilter filter, final int index) {
    // 0 gives an empty set, 1 or -1 gives a set holding only this member, and any other count
    // gives an empty set.
    if (index == 0) {
      return OlapSetFactory.empty();
    }
    if (index == 1 || index == -1) {
      final List<OlapMember> l = new ArrayList<>();
      l.add(this);
      return OlapSetFactory.instance(l);
    }
    return OlapSetFactory.empty();
  }

  @Override
  public OlapTupleSet<OlapMember> periodsToDate(@Nullable final OlapMemberFilter filter, final OlapLevel level) {
    // Always returns an empty set, whatever the level.
    return OlapSetFactory.empty();
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Children
  // ////////////////////////////////////////////////////////////////////////////

  @Override
  public OlapIterator<OlapMember> getChildrenForMdxFunction(final OlapCalculatedMemberManager calcMemberManager, @Nullable final OlapMemberFilter filter) {
    // Empty and single-member results skip sorting; two or more children are sorted by
    // RANK_COMPARATOR before iteration.
    final List<OlapMember> l = getChildrenForMdxFunctionEx(calcMemberManager, filter);
    if (l.isEmpty()) {
      return OlapIteratorFactory.empty();
    }
    if (l.size() == 1) {
      final OlapMember single = l.get(0);
      return OlapIteratorFactory.singleton(single);
    }
    l.sort(RANK_COMPARATOR);
    return OlapIteratorFactory.instance(l);
  }

  // scans all calculated members for the ones whose parent is this member
  private List<OlapMember> getChildrenForMdxFunctionEx(final OlapCalculatedMemberManager calcMemberManager, @Nullable final OlapMemberFilter filter) {
    // The list is allocated only on the first match, so a member with no children returns the
    // shared empty list.
    List<OlapMember> l = null;
    final List<OlapMember> members = calcMemberManager.getAllCalculatedMembers(filter);
    for (final OlapMember member : members) {
      final OlapMember memberParent = member.getParent();
      // The parent is compared with equals, so only members whose recorded parent is this member
      // are kept; the scan covers every member the manager returns for the filter.
      if (memberParent != null && memberParent.equals(this)) {
        if (l == null) {
          l = new ArrayList<>();
        }
        l.add(member);
      }
    }
    if (l == null) {
      return Collections.emptyList();
    }
    return l;
  }

  @Override
  public int getChildrenCountForDrilldown(final OlapCalculatedMemberManager calcMemberManager, @Nullable final OlapMemberFilter filter) {
    // Reuses the same scan but skips sorting, because only the count is needed.
    final List<OlapMember> l = getChildrenForMdxFunctionEx(calcMemberManager, filter);
    return l.size();
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
