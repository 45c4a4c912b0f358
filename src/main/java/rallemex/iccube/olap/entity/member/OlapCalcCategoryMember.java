/*
 * Represents a calculated member created under an anchor member, one level below the anchor's
 * level, and identified only by its given name. Its parent, its position among the anchor's
 * children and its unique hierarchy index start unset and are filled in after construction; the
 * position and the index can each be set only once. getRank depends on the position and walks up
 * the parent chain. Keys carry no value, hashing uses object identity, and navigation to
 * neighbouring members or time periods treats the member as standing alone.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCalcCategoryMember extends OlapCategoryMember {

  /**
   * Shallow size cache shared by all instances; -1 means it has not been measured yet.
   */
  private static long SHALLOW_SIZE_OF = -1;

  private final String                               name;
  /**
   * Stays -1 until setPositionInAnchor is called; getRank throws while it is still -1.
   */
  private int                                        positionInAnchor = -1;
  /**
   * Set through setParent rather than in the constructor; null means the member is treated as a
   * root by getRank.
   */
  private OlapMember                                 parent;

  public OlapCalcCategoryMember(final OlapMdxStatementExecutionContext context, final OlapInstr id, final OlapHierarchyScope hierarchyScope, final OlapEntityIdentifier entityIdentifier, final boolean timeDependent, final OlapInstr captionFormula, final OlapCategoryMemberProperties properties, final OlapMember anchor, final String name) {
    // The anchor is dereferenced here, so it must be non-null, and the member's level becomes the
    // level just below the anchor's.
    super(context, id, hierarchyScope, entityIdentifier, timeDependent, captionFormula, properties, anchor, anchor.getLevel().getNextLevel());
    this.name = name;
  }

  @Override
  protected long shallowSizeOf() {
    // Measures this object on the first call and stores the result in the static field, so later
    // calls on any instance return the stored value.
    return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  protected boolean wantsAddToParent() {
    return false;
  }

  @Override
  public boolean isDefinedAtSelectStatementLevel() {
    return true;
  }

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
    return super.canNotBeCompacted();
  }

  @Override
  @Nullable
  public OlapBitmap getBaseMemberBitmap4Exist() {
    return super.getBaseMemberBitmap4Exist();
  }

  @Override
  protected int getNextHierarchyMemberIndex() {
    return -1;
  }

  @Override
  public int hashCode() {
    // Identity hash, so two distinct instances with the same name and anchor hash differently.
    return System.identityHashCode(this);
  }

  @Override
  public void setLocalUniqueHierarchyMemberIndex(final int localUniqueHierarchyMemberIndex) {
    // The inherited index must still be -1, so a second assignment fails even when it repeats the
    // same value.
    if (-1 != uniqueHierarchyMemberIndex) {
      throw new RuntimeException("internal error: calc. category member : duplicated unique hierarchy index!");// NON-NLS
    }
    setUniqueHierarchyIndex(localUniqueHierarchyMemberIndex);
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
    // The position is write-once; a second call throws even if it passes the same position.
    if (hasPositionInAnchor()) {
      throw new CdProgrammingException("Duplicated rank setup for calc. category member : " + ONames.uname4Log(this));// NON-NLS
    }
    this.positionInAnchor = position;
  }

  @Override
  public OlapMemberRank getRank() {
    if (positionInAnchor == -1) {
      throw new RuntimeException("internal error: missing rank for calc. category member : " + ONames.uname4Log(this));// NON-NLS
    }
    // The rank is built recursively, so every parent up to the root must have its position set;
    // otherwise the parent's getRank throws.
    final OlapMember parent = getParent();
    if (parent == null) {
      // it is a root member!
      if (getLevel().getDepth() != 0) {
        throw new RuntimeException("internal error: inconsistent level for calc. category member : " + ONames.uname4Log(this));// NON-NLS
      }
      // A root rank holds only this position; for example, position 2 gives the rank {2}.
      return new OlapMemberRank(new int[]{positionInAnchor});
    }
    final OlapMemberRank parentRank = parent.getRank();
    // A child's rank combines the parent's full rank with this member's own position, so ordering
    // by rank follows the hierarchy path.
    return new OlapMemberRank(parentRank, positionInAnchor);
  }

  @Override
  @Nullable
  public OlapMember getPrevMember(@Nullable final OlapMemberFilter filter) {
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
    // Only a zero offset resolves, to the member itself; any other offset yields null because
    // there are no siblings to move to.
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
    // Zero periods give an empty set, and 1 or -1 gives a one-member set holding this member. Any
    // other count, for example 3, gives an empty set, not a single member.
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
  public String toString() {
    return super.toString() + " [calc-category]";// NON-NLS
  }
}
