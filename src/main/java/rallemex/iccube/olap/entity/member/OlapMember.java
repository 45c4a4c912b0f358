/*
 * Abstract base for the members of an OLAP hierarchy, where each member also serves as a tuple of
 * exactly one member. An instance keeps only a reference to its level's data handler, its slot in
 * that handler and a unique index within the hierarchy. Key, name, level, hierarchy, parent,
 * properties and auto-exist bitmaps are all read back from the handler through the slot.
 * Construction reserves the unique index, registers the member in the handler and then attaches it
 * to its parent, and the overridable hooks it calls run before any subclass field is initialised.
 * On top of the parent chain and the abstract child accessors, the class builds MDX unique names,
 * ranks, ancestor and descendant sets, sibling and period navigation, and the one-member answers
 * to the tuple interface.
 */
package rallemex.iccube.olap.entity.member;

import com.google.common.collect.Lists;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdArrays;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.cluster.shared.schema.S_FactMemberDefIndices;
import rallemex.iccube.cluster.shared.schema.S_FactMemberInfo;
import rallemex.iccube.cluster.shared.schema.S_MemberDefType;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.OlapKeyIdentifiable;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.result.model.IResMember;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapRoaringBitmap;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Equality goes through equal(), which compares the handler instance and the slot, while hashCode
 * mixes the level hash with the unique index. Subclasses supply child storage, child lookups,
 * isAll and the size estimate.
 */
public abstract class OlapMember extends OlapTuple implements IOlapMember, IResMember, OlapNameIdentifiableEntity, OlapKeyIdentifiable, Comparable<OlapMemberKey> {
  public static final String FRIENDLY_NAME = "member";

  /**
   * Orders members by their OlapMemberRank, the list of positions from the root down that getRank
   * builds. Each comparison rebuilds both ranks by walking parents, so its cost grows with depth.
   */
  public static final Comparator<OlapMember> RANK_COMPARATOR = Comparator.comparing(OlapMember::getRank);

  /**
   * Orders members by the unique index reserved at construction or later set through
   * setUniqueHierarchyIndex.
   */
  public static final Comparator<OlapMember> INDEX_COMPARATOR = Comparator.comparingInt( o -> o.uniqueHierarchyMemberIndex );

  /**
   * Marker for "no index". The constructor uses the same value, -1, for the slot of members that
   * keep their own data and for the local bitmap index of members outside the base hierarchy.
   */
  protected static final int NO_INDEX = -1;

  /**
   * Shared storage for the member's level. Every read of key, name, level, hierarchy, dimension
   * and parent in this class goes through it.
   */
  protected final IOlapMemoryLevelMember dataHandler;
  /**
   * Slot of this member inside dataHandler, or -1 when useDataHandler() returned false at
   * construction. The pair of handler and slot is what equal() compares.
   */
  protected final int dataHandlerIdx;
  /**
   * Number of the member within its hierarchy, used as its bit position in member bitmaps and as
   * the key of INDEX_COMPARATOR. It is not final because setUniqueHierarchyIndex can replace it.
   */
  protected int uniqueHierarchyMemberIndex;

  /**
   * Wraps an existing handler slot without registering anything or touching the parent's children.
   * The caller must pass a slot and a unique index that already belong together.
   */
  protected OlapMember(IOlapMemoryLevelMember dataHandler, int dataHandlerIdx, int uniqueHierarchyMemberIndex) {
    this.dataHandler = dataHandler;
    this.dataHandlerIdx = dataHandlerIdx;
    this.uniqueHierarchyMemberIndex = uniqueHierarchyMemberIndex;
  }

  protected OlapMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key) {
    this(context, level, parent, name, key, null);
  }

  /**
   * Registering constructor. dataHandler is assigned first because getNextHierarchyMemberIndex
   * reaches the hierarchy through it.
   */
  protected OlapMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues memberProperties) {
    dataHandler = (level != null ? level.getDataHandler() : null);
    // The unique index is reserved before the slot so that the handler can record it. This call
    // and the other overridable calls below run before any subclass field initializer.
    uniqueHierarchyMemberIndex = getNextHierarchyMemberIndex();
    if (useDataHandler()) {
      // Only members of a base hierarchy pass their unique index as the local bitmap index; all
      // others pass -1. For example, a base-hierarchy member that reserved index 57 registers with
      // localIndex 57, and a member of another hierarchy registers with -1.
      final int localIndex = needsBitmapAtOlapMemberLevel( level ) ? uniqueHierarchyMemberIndex : (-1);
      dataHandlerIdx = dataHandler.addIndex(this, name, key, memberProperties, localIndex, parent);
      // Records the reserved unique index against the new slot in the handler.
      dataHandler.setupUniqueHierarchyMemberIndex(dataHandlerIdx, uniqueHierarchyMemberIndex);
    }
    else {
      // A member that keeps its own data has no slot, so its parent is linked through setParent,
      // which the base class rejects. Such a subclass must override setParent and must not be
      // given member properties, since there is no slot to hold them.
      dataHandlerIdx = (-1);
      setParent(parent);
      if (memberProperties != null && !memberProperties.isEmpty()) {
        throw new CdShouldNotBeHereProgrammingException();
      }
    }
    // The parent lists this member as a child only when the subclass allows it and both share the
    // same hierarchy instance (a reference comparison). A parent from another hierarchy is still
    // passed to the handler but does not add this member to its children.
    if ((parent != null) && wantsAddToParent() && (parent.getHierarchy() == getHierarchy())) {
      parent.addChild( context, this );
    }
  }

  /**
   * hashCode reads this index, so changing it while the member sits in a hash-based collection
   * leaves the member unreachable there.
   */
  protected void setUniqueHierarchyIndex(int index) {
    uniqueHierarchyMemberIndex = index;
  }

  /* NULL safe members comparison */
  public static boolean equal(@Nullable OlapMember m1, @Nullable OlapMember m2) {
    // The same instance always matches. Otherwise both members must be non-null, share the same
    // handler instance and slot, and the first one's level must be accepted by
    // OlapMemberFactory.canBeOnTheFly; for any other level only the same instance counts as equal.
    // Two nulls compare equal, and a null compares unequal to any member.
    return ((m1 == m2) ||
            ((m1 != null) && (m2 != null) && (m1.dataHandlerIdx == m2.dataHandlerIdx) && (m1.dataHandler == m2.dataHandler) && OlapMemberFactory.canBeOnTheFly(m1.getLevel())));
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.MEMBER;
  }

  @Nullable
  public S_NonEmptyBehavior getDefinedNonEmptyBehavior() {
    return null;
  }

  @Override
  public OlapTuple[] unroll(GFContext context) {
    // A plain member unrolls to itself, as a one-element tuple array.
    OlapTuple[] unrolled = new OlapTuple[] { this };
    return unrolled;
  }

  /**
   * Strict test: the walk starts at the descendant's parent, so no member is its own descendant.
   * It climbs until equal() matches or the root is passed, and once getParent returns null,
   * equal(null, ancestor) is false for any non-null ancestor.
   */
  private static boolean isDescendant(OlapMember ancestor, OlapMember descendant) {
    do {
      descendant = descendant.getParent();
      if (OlapMember.equal( descendant, ancestor )) {
        return true;
      }
    }
    while (descendant != null);
    return false;
  }

  /**
   * Descends from ancestor, at each step picking the child whose position is stored at the current
   * member's depth, until that depth reaches the array length. Example: with positions [0,2,1] and
   * an ancestor at depth 1, it takes the child at position 2 (depth 2), then the child at position
   * 1 (depth 3), and stops because 3 is not below 3. A position with no child under the filter
   * yields null.
   */
  @Nullable
  private static OlapMember applyRelativePositions(@Nullable OlapMemberFilter tupleFilter, OlapMember ancestor, int[] childPositions) {
    OlapMember cousin = ancestor;
    int pos;
    while ((pos = cousin.getLevel().getDepth()) < childPositions.length) {
      int levelDelta = childPositions[pos];
      cousin = cousin.getChildAtPosition( tupleFilter, levelDelta );
      if (cousin == null) {
        return null;
      }
    }
    return cousin;
  }

  /**
   * Deepest member shared by the ancestor chains of all the given members, compared depth by depth
   * from the top with equal(). An empty list gives null and a single member gives itself. Example:
   * chains [A,B,C] and [A,B,D] match at depths 0 and 1 and differ at depth 2, so B is returned;
   * chains that already differ at depth 0 give null.
   */
  @Nullable
  public static OlapMember getCommonRoot(List<OlapMember> others) {
    if (others.isEmpty()) {
      return null;
    }
    else {
      if (others.size() == 1) {
        return others.get( 0 );
      }
    }
    List<OlapMember[]> roots = others.stream().map( OlapMember::getAncestors ).collect( Collectors.toList() );
    int levelIdx = 0;
    OlapMember commonRoot = null;
    for (;;) {
      // The first member's chain drives the walk. Once it has no member at the current depth, the
      // deepest match found so far is returned.
      OlapMember current = CdArrays.getNullable( roots.get( 0 ), levelIdx );
      if (current != null) {
        for (int i = 1; i < roots.size(); i += 1) {
          OlapMember member = CdArrays.getNullable( roots.get( i ), levelIdx );
          if (!OlapMember.equal( current, member )) {
            return commonRoot;
          }
        }
        commonRoot = current;
        levelIdx += 1;
      }
      else {
        return commonRoot;
      }
    }
  }

  /**
   * Array indexed by level depth, holding this member and all its ancestors. Example: a depth-2
   * member yields [root, parent, this]. The array always has depth+1 entries, and a slot stays
   * null for any depth that the parent chain skips.
   */
  @NotNull
  public OlapMember[] getAncestors() {
    int memberLevel = getLevel().getDepth();
    OlapMember[] ancestors = new OlapMember[memberLevel + 1];
    OlapMember parent = this;
    do {
      ancestors[parent.getLevel().getDepth()] = parent;
    }
    while ((parent = parent.getParent()) != null);
    return ancestors;
  }

  /**
   * Members strictly below node down to and including descendant, ordered top-down; the result is
   * empty when node is not a strict ancestor. Example: a node at depth 1 and a descendant at depth
   * 3 give two entries, [the depth-2 member between them, descendant]. The array length is the
   * depth difference, and it is filled from the end while climbing until node is reached.
   */
  public static OlapMember[] getBranch(OlapMember node, OlapMember descendant) {
    if (!node.isAncestor( descendant )) {
      return new OlapMember[0];
    }
    int numBranchMembers = (descendant.getLevel().getDepth() - node.getLevel().getDepth());
    OlapMember[] branch = new OlapMember[numBranchMembers];
    OlapMember descendantParent = descendant;
    do {
      --numBranchMembers;
      branch[numBranchMembers] = descendantParent;
      descendantParent = descendantParent.getParent();
    }
    while ((descendantParent != null) && !OlapMember.equal( descendantParent, node ));
    return branch;
  }

  /**
   * Memory estimate for this instance alone; subclasses define it through shallowSizeOf.
   */
  public long sizeOf() {
    return shallowSizeOf();
  }

  protected abstract long shallowSizeOf();

  /**
   * Decides whether the registering constructor passes the unique index to the handler as the
   * local bitmap index; only members of a base hierarchy do.
   */
  protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
    OlapHierarchy olapHierarchy = level.getHierarchy();
    return olapHierarchy.isBase();
  }

  /* true if the data (key, name, property values, ...) of the member are stored in the dataHandler rather than with the member instance */
  protected boolean useDataHandler() {
    return true;
  }

  /**
   * Reserves the next unique member number from the hierarchy. The registering constructor calls
   * it once.
   */
  protected int getNextHierarchyMemberIndex() {
    return getHierarchy().getNextUniqueMemberIndex();
  }

  @Override
  public OlapMemberKey getKey() {
    return dataHandler.getKey( dataHandlerIdx );
  }

  @Override
  public Comparable getKeyValue() {
    return dataHandler.getSingleKeyValue( dataHandlerIdx );
  }

  /**
   * The raw name stored in the handler is handed to the name context, which returns the name to
   * use; the *X getters below use the default context.
   */
  @Override
  public String getName(OlapNameContext nameContext) {
    String name = dataHandler.getName( dataHandlerIdx );
    return nameContext.getMemberName( this, name );
  }

  @Override
  public String getNameX() {
    return getName( OlapNameContext.DEFAULT_VALUES );
  }

  @Override
  public String getUniqueNameX() {
    return getUniqueName( OlapNameContext.DEFAULT_VALUES );
  }

  @Override
  public String getLevelNameX() {
    return getLevel().getNameX();
  }

  @Override
  public String getHierarchyNameX() {
    return getHierarchy().getNameX();
  }

  @Override
  public String getDimensionNameX() {
    return getDimension().getNameX();
  }

  /**
   * The level, and through the handler also the hierarchy and the dimension, come from the handler
   * rather than from the member, so all members that share a handler share one level.
   */
  @Override
  public OlapLevel getLevel() {
    return dataHandler.getLevel();
  }

  public int getLevelDepth() {
    return getLevel().getDepth();
  }

  /**
   * A member of a terminal level is a one-bit bitmap at its own unique index; for example, index
   * 12 yields {12}. Any other member asks the handler for the auto-exist bitmap that
   * setBaseMemberBitmap calls have built up.
   */
  @Nullable("if the dimension has only one hierarchy (not for terminal members)")
  public OlapBitmap getBaseMemberBitmap() {
    OlapLevel level = getLevel();
    if (level.isTerminal()) {
      return OlapRoaringBitmap.bitmapOfOne( getUniqueHierarchyMemberIndex() );
    }
    else {
      return dataHandler.getAutoExist( this );
    }
  }

  /**
   * Records child against this member and then, through recursion, against every ancestor, so the
   * auto-exist data of each ancestor covers the child. It is only valid in a base hierarchy, and
   * it does nothing when the dimension has a single hierarchy, which is why getBaseMemberBitmap
   * can return null.
   */
  protected void setBaseMemberBitmap(OlapMember child) {
    if (!getHierarchy().isBase()) {
      throw new CdShouldNotBeHereProgrammingException();
    }
    if (getDimension().getHierarchyCount() == 1) {
      return;
    }
    dataHandler.addAutoExistRelation( this, child );
    OlapMember parent = getParent();
    if (parent != null) {
      parent.setBaseMemberBitmap( child );
    }
  }

  /**
   * For a base-hierarchy member whose parent exists and is not the All member, sets the bit of
   * this member and of each ancestor, up to but not including the All member. Example: a member
   * with index 9, whose parent has index 4 and whose grandparent (index 2) sits directly below
   * All, gives {9,4,2}. Every other member falls back to getBaseMemberBitmap.
   */
  @Nullable
  public OlapBitmap getFullMemberBitmap() {
    if (getHierarchy().isBase() && (getParent() != null) && !getParent().isAll()) {
      OlapBitmap bitmap = OlapBitmap.createBitmap();
      OlapMember member = this;
      do {
        bitmap.setBit( member.uniqueHierarchyMemberIndex );
        member = member.getParent();
      }
      while ((member != null) && !member.isAll());
      return bitmap;
    }
    else {
      return getBaseMemberBitmap();
    }
  }

  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return getHierarchy().getTupleDimensionality();
  }

  public final int getUniqueHierarchyMemberIndex() {
    return uniqueHierarchyMemberIndex;
  }

  /**
   * Any call on the base class throws; only subclasses that keep a local index may override it.
   */
  public void setLocalUniqueHierarchyMemberIndex(int localUniqueHierarchyMemberIndex) {
    throw new RuntimeException( "internal error: inconsistent usage of setLocalUniqueHierarchyMemberIndex" );
  }

  public final int getDataHandlerIdx() {
    return dataHandlerIdx;
  }

  /**
   * Hook read by the registering constructor; returning false keeps the new member out of its
   * parent's children.
   */
  protected boolean wantsAddToParent() {
    return true;
  }

  public boolean isDefinedAtSelectStatementLevel() { /* defined in the select statement */
    return false;
  }

  @Override
  public boolean isMdxNull() {
    return false;
  }

  /**
   * As a set expression a member yields a singleton set. The tuple and member conversions below
   * return the member itself and are always applicable.
   */
  @Override
  protected OlapTupleSet<OlapMember> toSet_(IOlapPrepareContext context) {
    return OlapSetFactory.singleton( this );
  }

  @Override
  public boolean isToSetApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public OlapTuple toTuple(IOlapPrepareContext context) {
    return this;
  }

  @Override
  public boolean isToTupleApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  @Nullable("possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member")
  public OlapMember toNullableMember(IOlapPrepareContext context) {
    return this;
  }

  @Override
  public boolean isToMemberApplicable(IOlapPrepareContext context) {
    return true;
  }

  /**
   * The order matters. A constrained context first gets its violation result, a KO member then
   * yields the empty entity, and only after that is the evaluator asked for the value of this
   * member on its own.
   */
  @Override
  public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator) {
    if (context.isConstrained()) {
      return (OlapScalarEntity)context.onConstrainedViolation();
    }
    if (isKO()) {
      return OlapEmptyEntity.INSTANCE;
    }
    return evaluator.getValue( context, this, false );
  }

  @Override
  public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator) {
    return true;
  }

  /**
   * A member scopes only a member that equals it, and only its own hierarchy.
   */
  @Override
  public boolean isScoping(OlapMember member) {
    return member.equals( this );
  }

  @Override
  public boolean isScoping(OlapHierarchy hierarchy) {
    return hierarchy.equals( getHierarchy() );
  }

  @Override
  public OlapEntityType getEntityType() {
    return OlapEntityType.MEMBER;
  }

  @Override
  public String getUniqueName(OlapNameContext nameContext) {
    StringBuilder builder = new StringBuilder();
    OlapMemberUniqueNameType uniqueNameType = getUniqueNameType();
    appendUniqueName( builder, nameContext, uniqueNameType );
    return builder.toString();
  }

  /**
   * Chooses how the unique name is spelled. The All member uses X_ALL. A member without a key
   * value is qualified by its parent (PARENT_NAME) or, for a root, by its level (LEVEL_NAME). A
   * keyed member uses LEVEL_KEY when keys are unique in the level, otherwise PARENT_KEY under a
   * parent, or X_OTHER for a root.
   */
  public OlapMemberUniqueNameType getUniqueNameType() {
    if (isAll()) {
      return OlapMemberUniqueNameType.X_ALL;
    }
    else {
      // Reference comparison against the shared no-value key instance.
      if (getKey() == OlapNoValueMemberKey.INSTANCE) {
        if (getParent() != null) {
          return OlapMemberUniqueNameType.PARENT_NAME;
        }
        else {
          return OlapMemberUniqueNameType.LEVEL_NAME;
        }
      }
      else {
        if (getLevel().isKeysUniqueFlag()) {
          return OlapMemberUniqueNameType.LEVEL_KEY;
        }
        else {
          if (getParent() != null) {
            return OlapMemberUniqueNameType.PARENT_KEY;
          }
          else {
            return OlapMemberUniqueNameType.X_OTHER;
          }
        }
      }
    }
  }

  /**
   * The parent-based forms recurse through the parent's own choice of form. A chain of members
   * with non-unique keys therefore starts the prefix at the first ancestor that can be named on
   * its own, then appends each key or name in turn. Example: a PARENT_KEY member under a LEVEL_KEY
   * parent appends the parent's level prefix and the parent's key, then its own key.
   */
  protected void appendUniqueName(StringBuilder builder, OlapNameContext nameContext, OlapMemberUniqueNameType uniqueNameType) {
    switch (uniqueNameType) {
      case LEVEL_KEY:
        OlapLevel level = getLevel();
        level.appendUniqueNameForMember( builder, nameContext );
        getKey().appendUniqueName( builder );
        break;

      case LEVEL_NAME:
        // Reuses the variable declared in the LEVEL_KEY case, since all switch cases share one
        // scope.
        level = getLevel();
        level.appendUniqueNameForMember( builder, nameContext );
        doAppendMemberName( nameContext, builder );
        break;

      case PARENT_KEY:
        OlapMember parent = getParent();
        OlapMemberUniqueNameType parentUniqueNameType = parent.getUniqueNameType();
        parent.appendUniqueName( builder, nameContext, parentUniqueNameType );
        getKey().appendUniqueName( builder );
        break;

      case PARENT_NAME:
        parent = getParent();
        parentUniqueNameType = parent.getUniqueNameType();
        parent.appendUniqueName( builder, nameContext, parentUniqueNameType );
        doAppendMemberName( nameContext, builder );
        break;

      case X_ALL:
        doAppendUniqueNameWithoutKeys( builder, nameContext );
        break;

      case X_OTHER:
        appendUniqueNameSpecial( builder, nameContext, getLevel() );
        break;

      default:
        throw new RuntimeException( "internal error : unexpected member unique name type [" + uniqueNameType + "]" );
    }
  }

  /**
   * Builds a unique name that prefers member names over keys, and falls back to keys only when the
   * names are not unique enough.
   */
  public String getUniqueNameWithoutKeys(OlapNameContext nameContext) {
    StringBuilder builder = new StringBuilder();
    doAppendUniqueNameWithoutKeys( builder, nameContext );
    return builder.toString();
  }

  /**
   * Used for a keyed root member whose keys are not unique: it gives level plus name when names
   * are unique in the level, and level plus key otherwise.
   */
  private void appendUniqueNameSpecial(StringBuilder builder, OlapNameContext nameContext, OlapLevel olapLevel) {
    if (olapLevel.isNamesUniqueFlag()) {
      olapLevel.appendUniqueNameForMember( builder, nameContext );
      doAppendMemberName( nameContext, builder );
    }
    else {
      olapLevel.appendUniqueNameForMember( builder, nameContext );
      getKey().appendUniqueName( builder );
    }
  }

  /**
   * The All member is named by name alone. For other members, when names are unique among siblings
   * and a parent exists, the result is the parent's name-based path plus this name. When neither
   * kind of name uniqueness holds, the regular keyed unique name is used.
   */
  private void doAppendUniqueNameWithoutKeys(StringBuilder builder, OlapNameContext nameContext) {
    OlapLevel level = getLevel();
    OlapMember parent = getParent();
    if (level.isAll()) {
      boolean collision = false;
      // The All member normally hangs off the hierarchy name. If any level of the hierarchy has
      // the same name (compared case-insensitively), the name is prefixed with the All level's
      // unique name instead.
      for (OlapLevel olapLevel : getHierarchy().getLevels()) {
        if (OlapCaseInsensitiveName.equals( olapLevel.getName( nameContext ), getName( nameContext ) )) {
          collision = true;
          break;
        }
      }
      if (!collision) {
        getHierarchy().doAppendUniqueNameForMember( builder, nameContext );
        doAppendMemberName( nameContext, builder );
      }
      else {
        level.appendUniqueNameForMember( builder, nameContext );
        doAppendMemberName( nameContext, builder );
      }
    }
    else {
      if (level.isNamesUniqueFlag()) { /* if member names are unique in the level, we can just add the unique level name and the member name */
        level.appendUniqueNameForMember( builder, nameContext );
        doAppendMemberName( nameContext, builder );
      }
      else if (level.isNameUniqueInParent() && (parent != null)) {
        parent.doAppendUniqueNameWithoutKeys( builder, nameContext );
        doAppendMemberName( nameContext, builder );
      }
      else {
        appendUniqueName( builder, nameContext, getUniqueNameType() );
      }
    }
  }

  /**
   * Appends a dot followed by the MDX-escaped name in square brackets; for example, a member named
   * North becomes .[North].
   */
  private void doAppendMemberName(OlapNameContext nameContext, StringBuilder builder) {
    builder.append( '.' ).append( '[' ).append( CdMdxUtils.escape( getName( nameContext ) ) ).append( ']' );
  }

  @Override
  public boolean isAllMember() {
    return isAll();
  }

  @Override
  public abstract boolean isAll();

  /**
   * Collects positions from this member up to the root, inserting each one at the front. Each
   * non-root member contributes its position among its parent's unfiltered children. The root
   * contributes 0 if it is an All member, and otherwise its position among its level's members.
   * Example: a root at level position 3, its child at position 1 and this member at position 0
   * give [3,1,0].
   */
  public OlapMemberRank getRank() {
    IntArrayList positions = new IntArrayList( getLevel().getDepth() + 1 );
    OlapMember member = this;
    for (;;) {
      OlapMember memberParent = member.getParent();
      if (memberParent != null) {
        positions.add( 0, memberParent.getChildPosition( null, member ) );
      }
      else {
        positions.add( 0, (member.isAll() ? 0 : member.getLevel().getMemberPosition( null, member )) );
        return new OlapMemberRank( positions );
      }
      member = memberParent;
    }
  }

  /**
   * Throws rather than returning null when the dimension has no cube.
   */
  public final OlapCube getCube() {
    OlapCube cube = getDimension().getCube();
    if (cube == null) {
      throw new RuntimeException( "internal error: missing cube for measure [" + getNameX() + "]" );
    }
    return cube;
  }

  public final OlapDimension getDimension() {
    return dataHandler.getDimension();
  }

  @Override
  public boolean isMember() {
    return true;
  }

  @Override
  public OlapHierarchy getHierarchy() {
    return dataHandler.getHierarchy();
  }

  public int getTupleDimensionalityIndex() {
    return getHierarchy().getTupleDimensionalityIndex();
  }

  public boolean aggrFactsOnAncestors() {
    return getHierarchy().aggrFactsOnAncestors();
  }

  /**
   * Maps a single-value key to a scalar by its runtime type. LocalDate and LocalDateTime become
   * date entities, integral boxes are widened to a long numeric, and Float and Double become a
   * double numeric. Example: an Integer key 42 gives the numeric 42L. Composite keys and any other
   * key type fall back to the member name as a string.
   */
  public OlapScalarEntity getValue(OlapNameContext nameContext) {
    OlapMemberKey key = getKey();
    if (key.isSingleValue()) {
      Comparable value = key.getValue();
      if (value instanceof LocalDate) {
        return new OlapDateEntity( (LocalDate)value );
      }
      if (value instanceof LocalDateTime) {
        return new OlapDateTimeEntity( (LocalDateTime)value );
      }
      if (((value instanceof Long) || (value instanceof Integer) || (value instanceof Short) || (value instanceof Byte))) {
        return new OlapNumericEntity( ((Number)value).longValue() );
      }
      if (((value instanceof Double) || (value instanceof Float))) {
        return new OlapNumericEntity( ((Number)value).doubleValue() );
      }
    }
    return new OlapStringEntity<>( getName( nameContext ) );
  }

  /**
   * Returns the localized caption, or the member name when that caption is null or blank.
   */
  @Override
  public String getCaption(Locale locale, OlapNameContext nameContext) {
    String caption = doGetCaption( locale );
    if (CdStringUtils.isNullOrBlank( caption )) {
      caption = getName( nameContext );
    }
    return caption;
  }

  /**
   * Same lookup, but it yields null instead of falling back to the name; nameContext is not read.
   */
  @Nullable
  public String getCaptionEx(Locale locale, OlapNameContext nameContext) {
    String caption = doGetCaption( locale );
    if (CdStringUtils.isNullOrBlank( caption )) {
      caption = null;
    }
    return caption;
  }

  /**
   * The All member takes its caption from the schema localization. Other members first try the
   * level's caption properties for the locale in list order and return the first non-blank value.
   * When such properties exist but are all empty, the result is null, not a localization lookup.
   * The localization supplies the caption only when no caption property is configured.
   */
  @Nullable
  protected String doGetCaption(Locale locale) {
    OlapLevel level = dataHandler.getLevel();
    OlapSchema schema = level.getDimension().getSchema();
    if (isAll()) {
      OlapSchemaLocalization localization = schema.getLocalization();
      return localization.getAllMemberCaption( locale, this );
    }
    else {
      OlapMemberPropertyManager memberPropertyManager = schema.getMemberPropertyManager();
      List<OlapUserDefinedMemberProperty> properties = memberPropertyManager.getMemberCaptionProperty( level, locale );
      if ((properties != null) && !properties.isEmpty()) {
        String caption = null;
        for (int ii = 0; ii < properties.size(); ii += 1) {
          OlapUserDefinedMemberProperty property = properties.get( ii );
          OlapScalarEntity value = getPropertyValue( (OlapMemberFilter)null, property );
          if (value != null) {
            String valueAsString = value.asString();
            if (!CdStringUtils.isNullOrBlank( valueAsString )) {
              caption = valueAsString;
              break;
            }
          }
        }
        return caption;
      }
      else {
        OlapSchemaLocalization localization = schema.getLocalization();
        return localization.getMemberCaption( locale, this );
      }
    }
  }

  /**
   * Both branches read the schema localization, which has separate entries for the All member and
   * for other members.
   */
  @Override
  @Nullable
  public String getDescription(Locale locale) {
    OlapLevel level = dataHandler.getLevel();
    OlapSchema schema = level.getDimension().getSchema();
    if (isAll()) {
      OlapSchemaLocalization localization = schema.getLocalization();
      return localization.getAllMemberDescription( locale, this );
    }
    else {
      OlapSchemaLocalization localization = schema.getLocalization();
      return localization.getMemberDescription( locale, this );
    }
  }

  /**
   * Value of the level's unary-operator property for this member, read without a member filter, or
   * null when the level defines no such property.
   */
  @Nullable
  public OlapScalarEntity getUnaryOperator() {
    OlapLevel level = dataHandler.getLevel();
    OlapSchema schema = level.getDimension().getSchema();
    OlapMemberPropertyManager memberPropertyManager = schema.getMemberPropertyManager();
    OlapUserDefinedMemberProperty property = memberPropertyManager.getUnaryOperatorProperty( level );
    if (property == null) {
      return null;
    }
    else {
      return getPropertyValue( (OlapMemberFilter)null, property );
    }
  }

  @Nullable
  public boolean isSamePropertyValue(OlapUserDefinedMemberProperty property, Object value) {
    return dataHandler.isSamePropertyValue( dataHandlerIdx, property, value );
  }

  /**
   * A filter that rejects the property for this level yields the empty entity instead of the
   * stored value.
   */
  public OlapScalarEntity getPropertyValue(@Nullable OlapMemberFilter memberFilter, OlapUserDefinedMemberProperty property) {
    if ((memberFilter != null) && !memberFilter.isAccepting( property, getLevel() )) {
      return OlapEmptyEntity.INSTANCE;
    }
    return doGetPropertyValue( memberFilter, property );
  }

  @Override
  public final OlapScalarEntity getPropertyValue(String name) {
    return getPropertyValue( (OlapMemberFilter)null, name );
  }

  @Override
  @Nullable
  public final OlapScalarEntity getPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName) {
    if ((memberFilter != null) && !memberFilter.isAccepting( propertyName, getLevel() )) {
      return OlapEmptyEntity.INSTANCE;
    }
    return doGetPropertyValue( memberFilter, propertyName );
  }

  /**
   * The property-object form resolves through the public name-based overload. The filter check
   * therefore runs a second time, and any subclass override of the name lookup also applies.
   */
  protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, OlapUserDefinedMemberProperty property) {
    return getPropertyValue( memberFilter, property.getName() );
  }

  /**
   * Default lookup in the handler slot; the member is passed along with its slot.
   */
  protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName) {
    return dataHandler.getPropertyValue( this, dataHandlerIdx, memberFilter, propertyName );
  }

  @Nullable
  public OlapCellProperties getCellProperties() {
    return null;
  }

  @Override
  @Nullable
  public OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property) {
    return null;
  }

  public OlapTuple asTuple() {
    return this;
  }

  /**
   * The parent comes from the handler slot and is null for a root.
   */
  @Override
  @Nullable
  public OlapMember getParent() {
    return dataHandler.getParent( dataHandlerIdx );
  }

  /**
   * Rejects every call on the base class. The registering constructor reaches it only when
   * useDataHandler() returns false, so such subclasses must override it.
   */
  protected void setParent(OlapMember parent) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  /**
   * Recursive climb that returns this member when it has no parent.
   */
  public OlapMember getRoot() {
    OlapMember parent = getParent();
    return (parent == null ? this : parent.getRoot());
  }

  @Override
  public boolean isCalculated() {
    return false;
  }

  @Override
  public boolean isMeasureVector() {
    return false;
  }

  @Override
  public int getMeasureVectorSize() {
    return (-1);
  }

  @Override
  public boolean isMeasure() {
    return false;
  }

  /**
   * Number of children under the filter, for XMLA metadata. Any runtime failure is logged and
   * reported as 0 children instead of propagating.
   */
  public int getXmlaChildrenCardinality(OlapMemberFilter tupleFilter) {
    try {
      return getXmlaChildrenCardinalityUnsafe( tupleFilter );
    }
    catch (RuntimeException ex) {
      OlapLoggers.MDX_EVALUATION.warn( "[xmla] could not retrieve children", ex );
      return 0;
    }
  }

  private int getXmlaChildrenCardinalityUnsafe(OlapMemberFilter tupleFilter) {
    int count = 0;
    OlapIterator<OlapMember> children = getChildren( tupleFilter );
    // The iterator is reset before the first next(), and a null from next() marks the end.
    for (children.reset(); children.next() != null; ) {
      count += 1;
    }
    return count;
  }

  public int getXmlaDescendantsCardinality(OlapMemberFilter tupleFilter) {
    try {
      return getXmlaDescendantsCardinalityUnsafe( tupleFilter );
    }
    catch (RuntimeException ex) {
      OlapLoggers.MDX_EVALUATION.warn( "[xmla] could not retrieve descendants", ex );
      return 0;
    }
  }

  /**
   * Each child adds one plus its own descendant count, which is taken through the guarded public
   * method, so a subtree that fails counts as 0. Example: a member with two children, one of which
   * has three leaf children, returns 2 + 3 = 5.
   */
  private int getXmlaDescendantsCardinalityUnsafe(OlapMemberFilter tupleFilter) {
    int count = 0;
    OlapIterator<OlapMember> children = getChildren( tupleFilter );
    for (children.reset(); ; ) {
      OlapMember member = children.next();
      if (member != null) {
        count = count + 1 + member.getXmlaDescendantsCardinality( tupleFilter );
      }
      else {
        break;
      }
    }
    return count;
  }

  /**
   * Structural test that ignores any filter.
   */
  public boolean isLeaf() {
    return (getChildrenCount() == 0);
  }

  /**
   * With a filter, a member is a leaf when its filtered child iterator yields nothing, even if it
   * has unfiltered children.
   */
  public boolean isMdxLeaf(@Nullable OlapMemberFilter tupleFilter) {
    if (tupleFilter == null) {
      return isLeaf();
    }
    OlapIterator<OlapMember> myChildren = getChildren( tupleFilter );
    myChildren.reset();
    return (myChildren.next() == null);
  }

  public abstract int getChildrenCount();

  public abstract int getChildrenCount(@Nullable OlapMemberFilter tupleFilter);

  @Override
  public abstract int getChildrenCountForDrilldown(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter tupleFilter);

  @Nullable
  public abstract OlapMember getFirstChild(@Nullable OlapMemberFilter tupleFilter);

  @Nullable
  public abstract OlapMember getLastChild(@Nullable OlapMemberFilter tupleFilter);

  @Nullable
  public abstract OlapMember getLastChildR(@Nullable OlapMemberFilter tupleFilter);

  public abstract OlapMember getChild(int index);

  public abstract int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember child);

  @Nullable
  public abstract OlapMember getChildAtPosition(@Nullable OlapMemberFilter tupleFilter, int position);

  public abstract OlapIterator<OlapMember> getChildren(@Nullable OlapMemberFilter tupleFilter);

  public abstract OlapIterator<OlapMember> getChildrenForMdxFunction(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter tupleFilter);

  public abstract OlapIterator<OlapMember> getChildrenR(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel level, boolean ordered);

  public abstract OlapMember addChild(OlapBuilderContext context, OlapMember child);

  public abstract OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember child);

  public void addLinkToMainMember(OlapMember mainHierChild) {
  }

  /**
   * Collects this member and then its neighbours in the level, forward when direction is true and
   * backward otherwise, for as long as the predicate accepts them. The first rejection or the edge
   * of the level stops the walk, and if this member itself is rejected the set is empty. Backward
   * results are reversed, so the set is always in level order.
   */
  public OlapTupleSet<OlapMember> navigateMembers(@Nullable OlapMemberFilter tupleFilter, Predicate<OlapMember> accepting, boolean direction) {
    ArrayList<OlapMember> memberList = new ArrayList<>();
    OlapLevelBaseNavigator navigator;
    if (direction) {
      navigator = new OlapLevelForwardNavigator( tupleFilter, this );
    }
    else {
      navigator = new OlapLevelBackwardNavigator( tupleFilter, this );
    }
    for (OlapMember nextMember = this; (nextMember != null) && accepting.test( nextMember ); nextMember = navigator.next()) {
      memberList.add( nextMember );
    }
    return OlapSetFactory.instance( direction ? memberList : Lists.reverse( memberList ) );
  }

  /**
   * A single step of the backward level navigator; null when there is no previous member.
   */
  @Nullable
  public OlapMember getPrevMember(@Nullable OlapMemberFilter tupleFilter) {
    OlapLevelBackwardNavigator backNavigator = new OlapLevelBackwardNavigator( tupleFilter, this );
    return backNavigator.next();
  }

  @Nullable
  public OlapMember getNextMember(@Nullable OlapMemberFilter tupleFilter) {
    OlapLevelForwardNavigator forwardNavigator = new OlapLevelForwardNavigator( tupleFilter, this );
    return forwardNavigator.next();
  }

  /**
   * Steps back index times: a negative index turns into lead with the opposite sign, and 0 returns
   * this member. Example: lag(2) from the fourth member of a level returns the second member, and
   * from the first member it returns null.
   */
  @Nullable
  public OlapMember lag(@Nullable OlapMemberFilter tupleFilter, int index) {
    if (index < 0) {
      return lead( tupleFilter, -index );
    }
    OlapLevelBackwardNavigator backwardNavigator = new OlapLevelBackwardNavigator( tupleFilter, this );
    OlapMember previousMember = this;
    for (int i = 0; i < index; i += 1) {
      previousMember = backwardNavigator.next();
      if (previousMember == null) {
        return null;
      }
    }
    return previousMember;
  }

  /**
   * Mirror of lag, stepping forward with the level navigator; a negative index turns into lag.
   */
  @Nullable
  public OlapMember lead(@Nullable OlapMemberFilter tupleFilter, int index) {
    if (index < 0) {
      return lag( tupleFilter, -index );
    }
    OlapLevelForwardNavigator forwardNavigator = new OlapLevelForwardNavigator( tupleFilter, this );
    OlapMember nextMember = this;
    for (int i = 0; i < index; i += 1) {
      nextMember = forwardNavigator.next();
      if (nextMember == null) {
        return null;
      }
    }
    return nextMember;
  }

  /**
   * A positive index gives this member and up to index-1 predecessors, oldest first; for example,
   * lastPeriods(3) on March gives January, February, March. A negative index gives this member and
   * up to -index-1 successors, and zero gives an empty set. Near either edge of the level the set
   * is shorter.
   */
  public OlapTupleSet<OlapMember> lastPeriods(@Nullable OlapMemberFilter tupleFilter, int index) {
    if (index == 0) {
      return OlapSetFactory.empty();
    }
    else if (index < 0) {
      List<OlapMember> memberList = new ArrayList<>();
      OlapLevelForwardNavigator forwardNavigator = new OlapLevelForwardNavigator( tupleFilter, this );
      OlapMember nextMember;
      int i = 0;
      for (nextMember = this; (i < -index) && (nextMember != null); nextMember = forwardNavigator.next(), i += 1) {
        memberList.add( nextMember );
      }
      return OlapSetFactory.instance( memberList );
    }
    else {
      // A linked list filled with addFirst keeps the predecessors in forward order while the walk
      // goes backwards.
      LinkedList<OlapMember> memberList = new LinkedList<>();
      OlapLevelBackwardNavigator backwardNavigator = new OlapLevelBackwardNavigator( tupleFilter, this );
      OlapMember nextMember;
      int i = 0;
      for (nextMember = this; (i < index) && (nextMember != null); nextMember = backwardNavigator.next(), i += 1) {
        memberList.addFirst( nextMember );
      }
      return OlapSetFactory.instance( memberList );
    }
  }

  /**
   * Starts from the first descendant, at this member's level, of this member's ancestor at the
   * given level, and walks forward to this member, which is added last. Example: a month and a
   * year level give January through this month. The set is empty when there is no ancestor at that
   * level or that ancestor has no descendant at this member's level.
   */
  public OlapTupleSet<OlapMember> periodsToDate(@Nullable OlapMemberFilter tupleFilter, OlapLevel level) {
    OlapMember ancestor = getAncestor( level );
    OlapMember begin = (ancestor == null ? null : ancestor.getFirstDescendant( tupleFilter, getLevel() ));
    if (begin == null) {
      return OlapSetFactory.empty();
    }
    List<OlapMember> memberList = new ArrayList<>();
    OlapLevelForwardNavigator forwardNavigator = new OlapLevelForwardNavigator( tupleFilter, begin );
    // If the walk leaves the level without meeting this member, everything walked is kept and this
    // member is still appended.
    for (OlapMember nextMember = begin; (nextMember != null) && !OlapMember.equal( nextMember, this ); nextMember = forwardNavigator.next()) {
      memberList.add( nextMember );
    }
    memberList.add( this );
    return OlapSetFactory.instance( memberList );
  }

  /**
   * Same level and, when this member has a parent, the same parent. A root counts as a sibling of
   * every member of its level.
   */
  public boolean isSibling(OlapMember member) {
    OlapMember parent = getParent();
    return (getLevel().equals( member.getLevel() ) && ((parent == null) || parent.equals( member.getParent() )));
  }

  /**
   * First child of the parent, or for a root the first root member of the hierarchy. It throws
   * when that lookup finds nothing, for example when the filter rejects every candidate.
   */
  public OlapMember getFirstSibling(@Nullable OlapMemberFilter tupleFilter) {
    OlapMember parent = getParent();
    OlapMember firstSibling;
    if (parent != null) {
      firstSibling = parent.getFirstChild( tupleFilter );
    }
    else {
      firstSibling = getHierarchy().getFirstRootMember( tupleFilter );
    }
    if (firstSibling == null) {
      throw new CdProgrammingException( "Inconsistent getFirstSibling usage!" );
    }
    return firstSibling;
  }

  public OlapMember getLastSibling(@Nullable OlapMemberFilter tupleFilter) {
    OlapMember parent = getParent();
    OlapMember lastSibling;
    if (parent != null) {
      lastSibling = parent.getLastChild( tupleFilter );
    }
    else {
      lastSibling = getHierarchy().getLastRootMember( tupleFilter );
    }
    if (lastSibling == null) {
      throw new CdProgrammingException( "Inconsistent getLastSibling usage!" );
    }
    return lastSibling;
  }

  /**
   * The result includes this member. For a root it is the filtered set of this member's level.
   */
  public OlapTupleSet<OlapMember> getSiblings(@Nullable OlapMemberFilter tupleFilter) {
    OlapMember parent = getParent();
    if (parent != null) {
      return OlapSetFactory.instance( parent.getChildren( tupleFilter ) );
    }
    else {
      return getLevel().getMembers( tupleFilter );
    }
  }

  /**
   * Deepest member shared by the ancestor chains of this member and member. Each hierarchy level
   * is checked in the order getLevels returns them, stopping at the first mismatch or at a level
   * where this member has no ancestor. Example: two months in the same quarter give that quarter.
   * member must belong to this hierarchy, or its getAncestor call throws.
   */
  @Nullable
  public OlapMember getBranchingMember(OlapMember member) {
    OlapMember lastMatchingMember = null;
    for (OlapLevel olapLevel : getHierarchy().getLevels()) {
      OlapMember thisAtLevel = getAncestor( olapLevel );
      OlapMember thatAtLevel = member.getAncestor( olapLevel );
      if (OlapMember.equal( thisAtLevel, thatAtLevel ) && (thisAtLevel != null)) {
        lastMatchingMember = thisAtLevel;
      }
      else {
        break;
      }
    }
    return lastMatchingMember;
  }

  /**
   * True when both members are in the same hierarchy and one is the other or lies on the other's
   * parent chain. Two different members at the same depth are never on the same branch.
   */
  public boolean isSameBranch(OlapMember member) {
    if (!getHierarchy().equals( member.getHierarchy() )) {
      return false;
    }
    if (equal( this, member )) {
      return true;
    }
    int comp = Integer.compare( getLevel().getDepth(), member.getLevel().getDepth() );
    if (comp == 0) {
      return false;
    }
    else {
      if (comp > 0) { /* target is "above" */
        return isDescendant( member, this );
      }
      else { /* target is "below" */
        return isDescendant( this, member );
      }
    }
  }

  /**
   * Strict test: this member must differ from ancestor and have it among its parents.
   */
  public boolean isDescendant(OlapMember ancestor) {
    if (!getHierarchy().equals( ancestor.getHierarchy() )) { /* for performances! */
      return false;
    }
    return ((!equal( this, ancestor )) && isDescendant( ancestor, this ));
  }

  /**
   * Casts to OlapMember, so callers must pass one.
   */
  @Override
  public boolean isAncestor(IResMember descendant) {
    return isAncestor( (OlapMember)descendant );
  }

  /**
   * Strict ancestor test, so equal members are not ancestors of each other; isAncestorOrSame also
   * accepts equality.
   */
  public boolean isAncestor(OlapMember descendant) {
    if (!getHierarchy().equals( descendant.getHierarchy() )) { /* for performances! */
      return false;
    }
    return isDescendant( this, descendant );
  }

  public boolean isAncestorOrSame(OlapMember descendant) {
    if (equal( this, descendant )) {
      return true;
    }
    else {
      return isAncestor( descendant );
    }
  }

  /**
   * Walks up until it finds a member on the given level, and stops once the current member is
   * above that level. A ragged chain that skips the level, or a target level below this member,
   * therefore gives null. Example: a depth-3 member asked for depth 1 checks depths 3, 2 and 1 and
   * returns the depth-1 ancestor. A level from another hierarchy throws.
   */
  @Nullable
  public OlapMember getAncestor(OlapLevel level) {
    if (getLevel() == level) {
      return this;
    }
    if (!level.getHierarchy().equals( getHierarchy() )) {
      throw new CdProgrammingException( "Unexpected ancestor level '" + level + "' for member '" + this + "' of hierarchy '" + getHierarchy() + "'" );
    }
    OlapMember parent = this;
    do {
      if (parent.getLevel().equals( level )) {
        return parent;
      }
    }
    while ((parent.getLevel().getDepth() >= level.getDepth()) && ((parent = parent.getParent()) != null));
    return null;
  }

  /**
   * Climbs distance parents: 0 returns this member, going past the root returns null, and a
   * negative distance throws.
   */
  @Nullable
  public OlapMember getAncestor(int distance) {
    if (distance < 0) {
      throw new CdProgrammingException( "Unexpected ancestor distance '" + distance + "' for member '" + this + "' of hierarchy '" + getHierarchy() + "'" );
    }
    OlapMember ancestor = this;
    for (; (ancestor != null) && (distance > 0); ancestor = ancestor.getParent(), distance -= 1) {
    }
    return ancestor;
  }

  /**
   * This member first, then each parent up to the root.
   */
  public OlapTupleSet<OlapMember> getAscendants() {
    List<OlapMember> ascendants = new ArrayList<>();
    for (OlapMember parent = this; parent != null; parent = parent.getParent()) {
      ascendants.add( parent );
    }
    return OlapSetFactory.instance( ascendants );
  }

  /**
   * Turns a level into a depth distance from this member. No level with LEAVES means leaves at any
   * depth, passed as Integer.MAX_VALUE and clamped by the other overload. No level with any other
   * option means this member's own level, distance 0. A level above this one yields an empty set,
   * and a level from another hierarchy throws.
   */
  public OlapTupleSet<OlapMember> getDescendants(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel level, OlapOption descFlag) {
    if ((level == null) && (descFlag == OlapOption.LEAVES)) {
      return getDescendants( tupleFilter, Integer.MAX_VALUE, descFlag );
    }
    else if (level == null) {
      level = getLevel();
    }
    if (level.getDepth() < getLevel().getDepth()) {
      return OlapSetFactory.empty();
    }
    if (!level.getHierarchy().equals( getHierarchy() )) {
      throw new CdProgrammingException( "Unexpected descendants level '" + level + "' for member '" + this + "' of hierarchy '" + getHierarchy() + "'" );
    }
    int distance = (level.getDepth() - getLevel().getDepth());
    return getDescendants( tupleFilter, distance, descFlag );
  }

  /**
   * Clamps the distance to the hierarchy's last level before adding it to the depth, so
   * Integer.MAX_VALUE cannot overflow. Example: a depth-1 member, a last level at depth 3 and a
   * distance of 5 give distance 2 and a maxLevel at depth 3. Each option takes the ordered
   * recursive children, bounded by a level for SELF, BEFORE and SELF_AND_BEFORE, and keeps members
   * by their depth distance from this member: equal, greater, smaller, not equal, greater or
   * equal, or smaller or equal; SELF_BEFORE_AFTER keeps all of them.
   */
  public OlapTupleSet<OlapMember> getDescendants(@Nullable OlapMemberFilter tupleFilter, int reqDistance, OlapOption descFlag) {
    if (reqDistance < 0) {
      return OlapSetFactory.empty();
    }
    OlapLevel lookupLevel = getLevel();
    final int levelDepth = lookupLevel.getDepth();
    final int distance = Math.min( reqDistance, (getHierarchy().getLastLevel().getDepth() - lookupLevel.getDepth()) );
    OlapLevel maxLevel = getHierarchy().getLevelForDistance( (levelDepth + distance) );
    OlapIterator<OlapMember> children;
    OlapAbstractIteratorFilter<OlapMember> descendantFilter;
    OlapIterator<OlapMember> xchildren;
    if (OlapOption.SELF == descFlag) {
      children = getChildrenR( tupleFilter, maxLevel, true );
      descendantFilter = new DistanceEqualIteratorFilter( levelDepth, distance );
      xchildren = OlapIteratorFactory.filter( children, descendantFilter );
      return OlapSetFactory.instance( xchildren );
    }
    else if (OlapOption.AFTER == descFlag) {
      children = getChildrenR( tupleFilter, null, true );
      descendantFilter = new DistanceGreaterIteratorFilter( levelDepth, distance );
      xchildren = OlapIteratorFactory.filter( children, descendantFilter );
      return OlapSetFactory.instance( xchildren );
    }
    else if (OlapOption.BEFORE == descFlag) {
      // BEFORE stops one level above maxLevel, because the smaller-distance filter would reject
      // members at maxLevel anyway.
      children = getChildrenR( tupleFilter, (maxLevel == null ? null : maxLevel.getPreviousLevel()), true );
      descendantFilter = new DistanceSmallerIteratorFilter( levelDepth, distance );
      xchildren = OlapIteratorFactory.filter( children, descendantFilter );
      return OlapSetFactory.instance( xchildren );
    }
    else if (OlapOption.BEFORE_AND_AFTER == descFlag) {
      children = getChildrenR( tupleFilter, null, true );
      descendantFilter = new DistanceNotEqualIteratorFilter( levelDepth, distance );
      xchildren = OlapIteratorFactory.filter( children, descendantFilter );
      return OlapSetFactory.instance( xchildren );
    }
    else if (OlapOption.SELF_AND_AFTER == descFlag) {
      children = getChildrenR( tupleFilter, null, true );
      descendantFilter = new DistanceGreaterEqualIteratorFilter( levelDepth, distance );
      xchildren = OlapIteratorFactory.filter( children, descendantFilter );
      return OlapSetFactory.instance( xchildren );
    }
    else if (OlapOption.SELF_AND_BEFORE == descFlag) {
      children = getChildrenR( tupleFilter, maxLevel, true );
      descendantFilter = new DistanceSmallerEqualIteratorFilter( levelDepth, distance );
      xchildren = OlapIteratorFactory.filter( children, descendantFilter );
      return OlapSetFactory.instance( xchildren );
    }
    else if (OlapOption.SELF_BEFORE_AFTER == descFlag) {
      children = getChildrenR( tupleFilter, null, true );
      return OlapSetFactory.instance( children );
    }
    else if (OlapOption.LEAVES == descFlag) {
      children = getChildrenR( tupleFilter, null, true );
      descendantFilter = new OlapMemberOlapAbstractIteratorFilter( levelDepth, distance, tupleFilter );
      xchildren = OlapIteratorFactory.filter( children, descendantFilter );
      return OlapSetFactory.instance( xchildren );
    }
    else {
      // Reached by any option not handled above.
      throw new CdProgrammingException( "Inconsistent code!" );
    }
  }

  /**
   * Member at this member's depth that sits below ancestor at the same child positions at which
   * this member sits below its own ancestors. An ancestor at the same depth is returned as is, a
   * deeper ancestor gives null, and a position missing under the filter gives null. Example: if
   * this member is the second child of the third child of its grandparent, the result is the
   * second child of the third child of ancestor.
   */
  @Nullable
  public OlapMember cousin(@Nullable OlapMemberFilter tupleFilter, OlapMember ancestor) {
    final int memberDepth = getLevel().getDepth();
    final int ancestorDepth = ancestor.getLevel().getDepth();
    if (ancestorDepth == memberDepth) {
      return ancestor;
    }
    if (ancestorDepth > memberDepth) {
      return null;
    }
    int[] memberLevels = getRelativeChildPositions( tupleFilter );
    OlapMember cousin = applyRelativePositions( tupleFilter, ancestor, memberLevels );
    return cousin;
  }

  /**
   * Entry d holds the position, among the filtered children of this member's ancestor at depth d,
   * of the next member down the chain. A root gives an empty array.
   */
  private int[] getRelativeChildPositions(@Nullable OlapMemberFilter tupleFilter) {
    OlapMember parent = getParent();
    if (parent == null) {
      return new int[0];
    }
    int[] levels = new int[parent.getLevel().getDepth() + 1];
    OlapMember member = this, memberParent;
    while ((memberParent = member.getParent()) != null) {
      int posInLevel = memberParent.getChildPosition( tupleFilter, member );
      levels[memberParent.getLevel().getDepth()] = posInLevel;
      member = memberParent;
    }
    return levels;
  }

  public abstract boolean isMdxGeneration(@Nullable OlapMemberFilter tupleFilter, int generation);

  /**
   * As a one-member tuple, the member is kept when the collection is empty or contains its
   * hierarchy; otherwise nothing (null) remains.
   */
  @Override
  @Nullable
  public OlapTuple extract(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter, Collection<OlapHierarchy> hierarchies) {
    if (hierarchies.isEmpty()) {
      return this;
    }
    if (hierarchies.contains( getHierarchy() )) {
      return this;
    }
    else {
      return null;
    }
  }

  /**
   * Complement of extract: the member is kept only when its hierarchy is not in the set.
   */
  @Override
  @Nullable
  public OlapTuple extractOthers(IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, OlapTupleFilter tupleFilter, Set<OlapHierarchy> hierarchies) {
    if (!hierarchies.contains( getHierarchy() )) {
      return this;
    }
    return null;
  }

  @Nullable
  public OlapMember openingPeriod(@Nullable OlapMemberFilter tupleFilter, OlapLevel level) {
    return openingClosingPeriod( tupleFilter, level, true );
  }

  @Nullable
  public OlapMember closingPeriod(@Nullable OlapMemberFilter tupleFilter, OlapLevel level) {
    return openingClosingPeriod( tupleFilter, level, false );
  }

  /**
   * A level above this member yields null. For a level below it, getAncestor returns null and the
   * first or last descendant at that level is returned. For this member's own level, the ancestor
   * is this member, and the descendant lookup at its own level returns it unchanged.
   */
  @Nullable
  private OlapMember openingClosingPeriod(@Nullable OlapMemberFilter tupleFilter, OlapLevel level, boolean isOpening) {
    if (level.getDepth() < getLevel().getDepth()) {
      return null;
    }
    OlapMember ancestor = getAncestor( level );
    OlapMember period;
    if (ancestor == null) {
      if (isOpening) {
        period = getFirstDescendant( tupleFilter, level );
      }
      else {
        period = getLastDescendant( tupleFilter, level );
      }
    }
    else {
      if (isOpening) {
        period = ancestor.getFirstDescendant( tupleFilter, getLevel() );
      }
      else {
        period = ancestor.getLastDescendant( tupleFilter, getLevel() );
      }
    }
    return period;
  }

  /**
   * Depth-first search over the unfiltered children in order, testing the filter on each child
   * before descending into it; the first child subtree that yields a member wins. A member on the
   * target level returns itself without any filter check. A childless member returns itself only
   * when no level is given, so a null level finds the first accepted leaf.
   */
  @Nullable
  public OlapMember getFirstDescendant(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel level) {
    if (level == getLevel()) {
      return this;
    }
    int childrenCount = getChildrenCount();
    if (childrenCount == 0) {
      if (level == null) {
        return this;
      }
      else {
        if (level.getDepth() < getLevel().getDepth()) {
          return null;
        }
      }
    }
    for (int idx = 0; idx < childrenCount; idx += 1) {
      OlapMember child = getChild( idx );
      if ((tupleFilter == null) || tupleFilter.isAccepting( child )) {
        OlapMember firstDescendant = child.getFirstDescendant( tupleFilter, level );
        if (firstDescendant != null) {
          return firstDescendant;
        }
      }
    }
    return null;
  }

  /**
   * Mirror of getFirstDescendant that scans children from last to first.
   */
  @Nullable
  public OlapMember getLastDescendant(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel level) {
    if (level == getLevel()) {
      return this;
    }
    int childrenCount = getChildrenCount();
    if (childrenCount == 0) {
      if (level == null) {
        return this;
      }
      else {
        if (level.getDepth() < getLevel().getDepth()) {
          return null;
        }
      }
    }
    for (int idx = childrenCount - 1; idx >= 0; idx -= 1) {
      OlapMember child = getChild( idx );
      if ((tupleFilter == null) || tupleFilter.isAccepting( child )) {
        OlapMember lastDescendant = child.getLastDescendant( tupleFilter, level );
        if (lastDescendant != null) {
          return lastDescendant;
        }
      }
    }
    return null;
  }

  /**
   * The same hierarchy returns this member. Otherwise the key is turned into an MDX identifier and
   * looked up in the target hierarchy under the given permissions, and a member without a key
   * value maps to the null entity.
   */
  public OlapNonScalarEntity linkMember(OlapNameContext nameContext, IOlapDimensionsPermission permissions, OlapHierarchy hierarchy) {
    if (getHierarchy().equals( hierarchy )) {
      return this;
    }
    else {
      OlapMemberKey key = getKey();
      if (key == OlapNoValueMemberKey.INSTANCE) {
        return OlapNullEntity.INSTANCE;
      }
      else {
        OlapEntityIdentifier memberKeyIdentifier = key.asIdentifier();
        OlapNonScalarEntity link = hierarchy.lookupEntityByMdxIdentifier( nameContext, permissions, memberKeyIdentifier );
        return link;
      }
    }
  }

  /**
   * Any call on the base class throws.
   */
  public OlapAggregationType getHierarchyAggregationType() {
    throw new CdProgrammingException( "Inconsistent getHierarchyAggregationType usage." );
  }

  /**
   * A member is a tuple of exactly one member, at position 0; the position-based accessors below
   * reject or return null for any other position.
   */
  @Override
  public int getMemberCount() {
    return 1;
  }

  @Override
  public OlapMember getMember(int idx) {
    if (idx != 0) {
      throw new CdProgrammingException( "Inconsistent getMember(" + idx + ") usage '" + this + "'" );
    }
    return this;
  }

  /**
   * Returns this member when it belongs to the given dimension, and null otherwise.
   */
  @Override
  @Nullable
  public OlapMember getTuple(OlapEvaluationContext context, OlapDimension dimension) {
    return (getDimension().equals( dimension ) ? this : null);
  }

  @Override
  public boolean hasMember(OlapDimension dimension) {
    return getDimension().equals( dimension );
  }

  @Override
  public boolean hasMember(OlapHierarchy hierarchy) {
    return getHierarchy().equals( hierarchy );
  }

  @Override
  public boolean hasMember(OlapMember member) {
    return equal( this, member );
  }

  @Override
  @Nullable
  public OlapMember getMember(OlapHierarchy hierarchy) {
    return (getHierarchy().equals( hierarchy ) ? this : null);
  }

  @Override
  @Nullable
  public OlapMember getMember(OlapHierarchy hierarchy, int idx) {
    return (idx == 0 ? getMember( hierarchy ) : null);
  }

  @Override
  public int getMemberPos(OlapHierarchy hierarchy) {
    return (getHierarchy().equals( hierarchy ) ? 0 : -1);
  }

  @Override
  @Nullable
  public OlapMember getMeasureMember() {
    return null;
  }

  /**
   * Replacing position 0 returns the given member itself, which must belong to the same hierarchy.
   */
  @Override
  public OlapTuple replace(int pos, OlapMember member) {
    if (pos != 0) {
      throw new RuntimeException( "internal error: inconsistent member pos [" + pos + "]!" );
    }
    if (!getHierarchy().equals( member.getHierarchy() )) {
      throw new RuntimeException( "internal error: inconsistent member hierarchy [" + ONames.uname4Log( member.getHierarchy() ) + "]!" );
    }
    return member;
  }

  /**
   * Drilldown of a one-member tuple is the set of its children under the member filter.
   */
  @Override
  public final OlapTupleSet<? extends OlapMember> drilldown(@Nullable OlapMemberFilter memberFilter, @Nullable OlapTupleFilter tupleFilter, int pos) {
    if (pos != 0) {
      throw new CdProgrammingException( "Inconsistent member pos [" + pos + "]!" );
    }
    OlapIterator<OlapMember> children = getChildren( memberFilter );
    return OlapSetFactory.instance( children );
  }

  /**
   * Without a filter, every member exists.
   */
  @Override
  public boolean exists(@Nullable OlapTupleFilter filter) {
    if (filter != null) {
      return filter.isAccepting( this );
    }
    return true;
  }

  @Override
  public List<OlapDimension> getDimensions() {
    ArrayList<OlapDimension> dimensions = new ArrayList<>( 1 );
    dimensions.add( getDimension() );
    return dimensions;
  }

  @Override
  public List<OlapHierarchy> getTupleHierarchies() {
    List<OlapHierarchy> hierarchies = new ArrayList<>( 1 );
    hierarchies.add( getHierarchy() );
    return hierarchies;
  }

  @Override
  public boolean hasCalcMember() {
    return isCalculated();
  }

  /**
   * A calculated member is removed entirely (null), and a regular one is kept.
   */
  @Override
  public OlapTuple removeCalcMembers(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache) {
    if (isCalculated()) {
      return null;
    }
    return this;
  }

  /**
   * True for this member itself or any strict descendant of it; tuples that are not members are
   * never contained.
   */
  @Override
  public boolean contains(OlapTuple tuple) {
    return (tuple instanceof OlapMember) && (equal( this, (OlapMember)tuple ) || isAncestor( (OlapMember)tuple ));
  }

  @Nullable
  public abstract OlapMember unfilteredLookupMemberByName(OlapNameContext nameContext, String name);

  /**
   * Only a one-member lookup equal to this member matches.
   */
  @Override
  public boolean inSubTuple(OlapTuple lookup, OlapBitSet bitSet) {
    return ((lookup.getMemberCount() == 1) && equal( this, lookup.getMember( 0 ) ));
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  public boolean isDefault(@Nullable OlapMemberFilter tupleFilter) {
    return getHierarchy().isDefaultMember( tupleFilter, this );
  }

  /**
   * final, so every subclass keeps the handler-and-slot rule of equal().
   */
  @Override
  public final boolean equals(Object obj) {
    return ((obj instanceof OlapMember) && equal( this, (OlapMember)obj ));
  }

  /**
   * Mixes the level hash with the unique index; for example, a level hash h and index 7 give 31*h
   * + 7.
   */
  @Override
  public int hashCode() {
    return ((31 * getLevel().hashCode()) + Integer.hashCode( uniqueHierarchyMemberIndex ));
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
    return ONames.uname4Log( this );
  }

  /**
   * Compares this member's key with the given key, following OlapMemberKey.compareTo.
   */
  @Override
  public int compareTo(OlapMemberKey keyValue) {
    return getKey().compareTo( keyValue );
  }

  /**
   * Default name plus the tuple dimensionality index of the hierarchy.
   */
  @Override
  public String toString() {
    return (getNameX() + " [H:" + getTupleDimensionalityIndex() + "]");
  }

  /**
   * Marks this member's dimension in the given bitset.
   */
  @Override
  public void setDimensionBitSet(OlapBitSet tupleDim) {
    tupleDim.set( getDimension().getDimensionalityIndex() );
  }

  @Override
  @Nullable
  public OlapMember getMemberByDimensionality(int tupleDimensionality) {
    if (getHierarchy().getTupleDimensionalityIndex() == tupleDimensionality) {
      return this;
    }
    return null;
  }

  @Override
  public OlapDimensionality createDimensionality() {
    OlapDimensionality dimensionality = new OlapDimensionality();
    dimensionality.add( getDimension() );
    return dimensionality;
  }

  /**
   * A single member fills only the given slot.
   */
  @Override
  public void addMembersInArray(OlapMember[] array, int position) {
    array[position] = this;
  }

  @Nullable
  public abstract OlapMember lookupMemberByRange(Object range, @Nullable OlapLevel level);

  public abstract int validateIndexingByRange(OlapBuilderErrorManager errorManager, int lineCount, OlapMemberKey lowKey, OlapMemberKey highKey);

  public void onFinishLoad() {
  }

  public String getMeasureGroupName() {
    return "";
  }

  public String getMeasureGroupNameForPermissions() {
    return "";
  }

  /**
   * The base class has no such members, so it reports false without calling the action.
   */
  public boolean forEachNoBaseTerminalMember(OlapMember baseMember, CdAction<OlapMember> action) {
    return false;
  }

  public boolean isCategoryMember() {
    return false;
  }

  public boolean isIn4Facts(OlapDimensionality dimensionality) {
    return dimensionality.isIn( getDimension() );
  }

  public boolean canNotBeCompacted() {
    return false;
  }

  public abstract void removeChildren();

  @Nullable
  public abstract OlapMember lookupChildByNameIgnoreCase(String name);

  @Nullable
  public abstract OlapMember lookupChildByKeyValue(OlapLevel level, Object keyValue);

  /**
   * False for the level's created unknown member and for members without a handler slot. Other
   * members compare their stored key naturally and match on 0.
   */
  public boolean equalsWithKeyForCompare(Object keyForCompare) {
    if (!isCreatedUnknownMember() && useDataHandler()) {
      return (compareWithKeyForCompare( keyForCompare ) == 0);
    }
    else {
      return false;
    }
  }

  /**
   * On a runtime failure, logs one line for each item: dimension, hierarchy, level, name, class,
   * slot, key types, key, and the compared value with its class. Each line is wrapped in safeLog,
   * so a failure while describing the member cannot replace the original exception, which is then
   * rethrown.
   */
  public int compareWithKeyForCompare(Object keyForCompare) {
    try {
      return dataHandler.naturalCompareWithKeyForCompare( dataHandlerIdx, keyForCompare );
    }
    catch (RuntimeException npe) {
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare  D: " + getDimension().getNameX() ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare  H: " + getHierarchy().getNameX() ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare  L: " + getLevel().getNameX() ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare  N: " + getName( OlapNameContext.DEFAULT_VALUES ) ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare  C: " + getClass().getSimpleName() ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare  I: " + dataHandlerIdx ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare  T: " + Arrays.toString( dataHandler.getKeyType() ) ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare  K: " + getKey() ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare PC: " + (keyForCompare != null ? keyForCompare.getClass() : "") ) );
      safeLog( () -> OlapLoggers.BUILDER.error( "internal error: compareWithKeyForCompare PV: " + keyForCompare ) );
      throw npe;
    }
  }

  /**
   * Runs a logging action and discards anything it throws, Errors included.
   */
  private static void safeLog(Runnable runnable) {
    try {
      runnable.run();
    }
    catch (Throwable t) {
      // nop
    }
  }

  public boolean nameEqualsIgnoreCase(String name) {
    return dataHandler.nameEqualsIgnoreCase( dataHandlerIdx, name );
  }

  /**
   * Bitmap used for existence checks, which is the base member bitmap unless a subclass overrides
   * it.
   */
  public OlapBitmap getBaseMemberBitmap4Exist() {
    return getBaseMemberBitmap();
  }

  /**
   * Compares with the level's created unknown member through equal().
   */
  public boolean isCreatedUnknownMember() {
    return OlapMember.equal( getLevel().getCreatedUnkownMember(), this );
  }

  public boolean isVisible() {
    return true;
  }

  /**
   * Both anchor-position methods throw on the base class.
   */
  public boolean hasPositionInAnchor() {
    throw new RuntimeException( "internal error: inconsistent usage of hasPositionInAnchor" );
  }

  public void setPositionInAnchor(int position) {
    throw new RuntimeException( "internal error: inconsistent usage of setPositionInAnchor" );
  }

  @Nullable
  public String getAssociatedMeasureGroup() {
    return null;
  }

  @Nullable
  public String getDisplayFolder(Locale locale, OlapNameContext context) {
    return null;
  }

  /**
   * A blank configured folder gives null. Otherwise a non-blank localized folder for the locale
   * takes the place of the configured one.
   */
  @Nullable
  protected String getDisplayFolder(Locale locale, OlapNameContext context, @Nullable String displayFolder) {
    if (CdStringUtils.isNullOrBlank( displayFolder )) {
      return null;
    }
    OlapSchema schema = getDimension().getSchema();
    OlapSchemaLocalization localization = schema.getLocalization();
    String df = localization.getMeasureDisplayFolder( locale, this );
    if (CdStringUtils.isNullOrBlank( df )) {
      return displayFolder;
    }
    return df;
  }

  public boolean isOtherCategory() {
    return false;
  }

  public void resetCategory() {
  }

  /**
   * True when this member's hierarchy dimensionality intersects the tuple's.
   */
  @Override
  public boolean isInTupleDim(OlapTuple tuple) {
    return getTupleDimensionality().intersects( tuple.getTupleDimensionality() );
  }

  /**
   * Visits this member only, and only when the predicate accepts it.
   */
  @Override
  public void forEach(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {
    if (filter.test( this )) {
      consumer.accept( this );
    }
  }

  @Override
  public S_TupleDimensionality getClusterTupleDimensionality() {
    OlapTupleDimensionality dimensionality = getTupleDimensionality();
    return dimensionality;
  }

  /**
   * Reports the fact indexing member (this member in the base class) to indices: its member type,
   * this member's hierarchy index, its own hierarchy index and unique index, and its info. A
   * failure is logged with this member's dimension, hierarchy and name, and then rethrown.
   */
  @Override
  public void forEach(S_FactMemberDefIndices indices) {
    OlapMember fMember = getFactIndexingMember();
    S_MemberDefType fMemberType = S_MemberDefType.memberType( fMember );
    int iHierarchyIndex = getHierarchy().getTupleDimensionalityIndex();
    int hierarchyIndex = fMember.getHierarchy().getTupleDimensionalityIndex();
    int memberIndex = fMember.getUniqueHierarchyMemberIndex();
    S_FactMemberInfo info = S_FactMemberInfo.setup( fMemberType, fMember );
    try {
      indices.apply( fMemberType, iHierarchyIndex, hierarchyIndex, memberIndex, info );
    }
    catch (RuntimeException ex) {
      OlapLoggers.MDX_EVALUATION.error( "[mdx] unexpected member.forEach() error [" + getDimensionNameX() + "][" + getHierarchyNameX() + "][" + getNameX() + "]", ex );
      throw ex;
    }
  }

  public void touch() {
  }

  /**
   * True when there is no exist bitmap or the bitmap's isOne check holds.
   */
  @Override
  public boolean existAllways() {
    OlapBitmap bitmap4Exist = getBaseMemberBitmap4Exist();
    return ((bitmap4Exist == null) || bitmap4Exist.isOne());
  }

  /**
   * Both the defined and the effective fact indexing member are this member in the base class.
   */
  @Nullable
  public OlapMember getDefinedFactIndexingMember() {
    return this;
  }

  @NotNull
  public OlapMember getFactIndexingMember() {
    return this;
  }

  public boolean isFactHollow() {
    return false;
  }

  public boolean isStructuralFactHollow() {
    return false;
  }

  public abstract long getDescendantsCount();

  public OlapMember getMemberForSecurity() {
    return this;
  }

  /* returns null when the child does not exist or does not fulfill the tuple filter / accepting predicate */
  @Nullable
  public abstract OlapMember lookupChildByMdxIdentifier(OlapNameContext nameContext, OlapMemberFilter tupleFilter, Predicate<OlapMember> accepting);

  /**
   * Only a base-hierarchy member can record an attribute member; the handler stores it in this
   * member's slot and returns an int.
   */
  public final int addAttributeMember(OlapMember noBaseMember) {
    if (!getHierarchy().isBase()) {
      throw new CdShouldNotBeHereProgrammingException();
    }
    return dataHandler.addAttributeMember( dataHandlerIdx, noBaseMember );
  }

  /**
   * Looks up the attribute member recorded in this member's slot for the given hierarchy.
   */
  @Nullable
  public final OlapMember getAttributeMember(OlapHierarchy hierarchy) {
    return dataHandler.getAttributeMember( dataHandlerIdx, hierarchy );
  }

  public boolean hasUserDefinedProperty(String propName) {
    return dataHandler.hasUserDefinedProperty( propName );
  }

  /**
   * Applies the action to this member and each ancestor, bottom-up, then to every descendant in
   * depth-first pre-order. This member is visited once, as the first ancestor, and children are
   * read unfiltered.
   */
  public void forEachFamilyMember(CdAction<OlapMember> action) {
    // ascendants //
    for (OlapMember p = this; p != null; p = p.getParent()) {
      action.apply( p );
    }
    // descendants //
    int count = getChildrenCount();
    for (int i = 0; i < count; i += 1) {
      OlapMember child = getChild( i );
      child.forEachAndDescendants( action );
    }
  }

  /**
   * Pre-order recursion over unfiltered children: this member first, then each child subtree in
   * child order; the recursion depth equals the height of the subtree.
   */
  public void forEachAndDescendants(CdAction<OlapMember> action) {
    action.apply( this );
    int count = getChildrenCount();
    for (int i = 0; i < count; i += 1) {
      OlapMember child = getChild( i );
      child.forEachAndDescendants( action );
    }
  }

  /**
   * Same bottom-up order as getAscendants, with the action applied directly.
   */
  public void forEachAndAncestor(CdAction<OlapMember> action) {
    for (OlapMember member = this; member != null; member = member.getParent()) {
      action.apply( member );
    }
  }

  public void setDefinedIndexingMember(@Nullable OlapMember factMember) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  /**
   * Compares the lists pairwise, in order, with the null-tolerant equal(); lists of different
   * sizes never match.
   */
  public static boolean equals(List<OlapMember> members, List<OlapMember> other) {
    if (members.size() != other.size()) {
      return false;
    }
    for (int i = 0; i < members.size(); i += 1) {
      OlapMember este = members.get( i );
      OlapMember elotro = other.get( i );
      if (!OlapMember.equal( este, elotro )) {
        return false;
      }
    }
    return true;
  }

  /**
   * Feeds the filtered children to the consumer in iterator order, stopping at the first null from
   * next().
   */
  public void forEachChild(@Nullable OlapMemberFilter tupleFilter, Consumer<OlapMember> consumer) {
    OlapIterator<OlapMember> children = getChildren( tupleFilter );
    for (children.reset(); ; ) {
      OlapMember child = children.next();
      if (child == null) {
        break;
      }
      consumer.accept( child );
    }
  }

  /**
   * Base of the descendant filters, which compare a member's depth minus the starting depth with a
   * fixed distance. They hold only final values, so newInstance returns the same instance.
   */
  private static abstract class LevelDepthIteratorFilter implements OlapAbstractIteratorFilter<OlapMember> {
    protected final int levelDepth;
    protected final int distance;

    public LevelDepthIteratorFilter(int levelDepth, int distance) {
      this.levelDepth = levelDepth;
      this.distance = distance;
    }

    @Override
    public IOlapIteratorFilter<OlapMember> newInstance() {
      return this;
    }
  }

  private static class DistanceEqualIteratorFilter extends LevelDepthIteratorFilter {
    public DistanceEqualIteratorFilter(int levelDepth, int distance) {
      super( levelDepth, distance );
    }

    @Override
    public boolean accept(OlapMember olapMember) {
      // childDistance is how many levels below the starting member the candidate sits; for
      // example, a start depth of 1 and a member at depth 3 give 2.
      final int childDistance = (olapMember.getLevel().getDepth() - levelDepth);
      return (childDistance == distance);
    }
  }

  private static class DistanceGreaterIteratorFilter extends LevelDepthIteratorFilter {
    public DistanceGreaterIteratorFilter(int levelDepth, int distance) {
      super( levelDepth, distance );
    }

    @Override
    public boolean accept(OlapMember olapMember) {
      final int childDistance = (olapMember.getLevel().getDepth() - levelDepth);
      return (childDistance > distance);
    }
  }

  private static class DistanceSmallerIteratorFilter extends LevelDepthIteratorFilter {
    public DistanceSmallerIteratorFilter(int levelDepth, int distance) {
      super( levelDepth, distance );
    }

    @Override
    public boolean accept(OlapMember olapMember) {
      final int childDistance = (olapMember.getLevel().getDepth() - levelDepth);
      return (childDistance < distance);
    }
  }

  private static class DistanceNotEqualIteratorFilter extends LevelDepthIteratorFilter {
    public DistanceNotEqualIteratorFilter(int levelDepth, int distance) {
      super( levelDepth, distance );
    }

    @Override
    public boolean accept(OlapMember olapMember) {
      final int childDistance = (olapMember.getLevel().getDepth() - levelDepth);
      return (childDistance != distance);
    }
  }

  private static class DistanceGreaterEqualIteratorFilter extends LevelDepthIteratorFilter {
    public DistanceGreaterEqualIteratorFilter(int levelDepth, int distance) {
      super( levelDepth, distance );
    }

    @Override
    public boolean accept(OlapMember olapMember) {
      final int childDistance = (olapMember.getLevel().getDepth() - levelDepth);
      return (childDistance >= distance);
    }
  }

  private static class DistanceSmallerEqualIteratorFilter extends LevelDepthIteratorFilter {
    public DistanceSmallerEqualIteratorFilter(int levelDepth, int distance) {
      super( levelDepth, distance );
    }

    @Override
    public boolean accept(OlapMember olapMember) {
      final int childDistance = (olapMember.getLevel().getDepth() - levelDepth);
      return (childDistance <= distance);
    }
  }

  /**
   * LEAVES filter: keeps members exactly at the distance, plus shallower members that have no
   * children under the member filter. Example: distance 2 keeps every depth-2 descendant, and
   * keeps a depth-1 descendant only when it has no accepted child.
   */
  private static class OlapMemberOlapAbstractIteratorFilter implements OlapAbstractIteratorFilter<OlapMember> {
    private final int levelDepth;
    private final int distance;
    private final OlapMemberFilter tupleFilter;

    public OlapMemberOlapAbstractIteratorFilter(int levelDepth, int distance, OlapMemberFilter tupleFilter) {
      this.levelDepth = levelDepth;
      this.distance = distance;
      this.tupleFilter = tupleFilter;
    }

    @Override
    public boolean accept(OlapMember olapMember) {
      final int childDistance = (olapMember.getLevel().getDepth() - levelDepth);
      return ((childDistance == distance) || ((childDistance < distance) && olapMember.isMdxLeaf( tupleFilter )));
    }

    @Override
    public IOlapIteratorFilter<OlapMember> newInstance() {
      return this;
    }
  }

  @Override
  public boolean isLastLevel() {
    return getLevel().isLast();
  }
}
