package rallemex.iccube.olap.eval.subselect.dimension;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.filter.dimension.OlapAbstractTupleFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilterAsIteratorFilter;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * {@code OlapSubSelectTupleFilter} is an abstract base for filters that represent
 * sub-selects.
 * <p>
 * This class extends {@link OlapAbstractTupleFilter} and implements
 * {@link OlapMemberFilter}.
 * </p>
 *
 * @see OlapAbstractTupleFilter
 * @see OlapMemberFilter
 */
public abstract class OlapSubSelectTupleFilter extends OlapAbstractTupleFilter
  implements OlapMemberFilter
{
  /**
   * Sub-select filters always allow the fast crossjoin path during non-empty processing;
   * subclasses may override this.
   */
  @Override
  public boolean canFastCrossjoinForNonEmptyProcessing ()
  {
    return true;
  }

  /**
   * Final, so every sub-select filter is seen as an iterator filter through the same member-filter
   * adapter.
   */
  @Override
  public final IOlapIteratorFilter<OlapMember> asOlapMemberIteratorFilter ()
  {
    return new OlapMemberFilterAsIteratorFilter(this);
  }

  /**
   * Returns true for any level, so level never excludes a member here; any restriction comes from
   * the concrete definition.
   */
  @Override
  public boolean isAccepting (OlapLevel level)
  {
    return true;
  }

  /**
   * Returns null, meaning a sub-select leaves each hierarchy's default member unchanged.
   */
  @Override
  public OlapMember getRedefinedDefaultMember (OlapHierarchy hierarchy)
  {
    return null;
  }

  /**
   * The filter appends only itself; the caller owns the list and its order.
   */
  @Override
  public void addToMemberChain (List<OlapMemberFilter> chain)
  {
    chain.add(this);
  }
  
  /**
   * Returns the definition as a list of tuple lists, one inner list per group of tuples.
   */
  public abstract List<List<OlapTuple>> getDefinition ();

  /**
   * Returns the tuple dimensionality of this sub-select.
   * May return <tt>null</tt>; in that case {@link #getAxisForMdxFunction(int)} can be used.
   *
   * @return The tuple dimensionality or <tt>null</tt>
   */
  @Nullable
  public abstract OlapTupleDimensionality getTupleDimensionality ();

  /**
   * Axis data of this sub-select as {@link OlapTupleSet}.
   *
   * @param axisIndex The axis index
   * @return The axis or <tt>null</tt>.
   */
  @Nullable
  public abstract OlapTupleSet<OlapTuple> getAxisForMdxFunction (int axisIndex);
  
  /**
   * Passes to the consumer the members of this filter that are not rejected by the given predicate.
   * 
   * @param consumer the consumer of all accepted members
   * @param rejected the filter to check for each seen member
   */
  public abstract void forEachNoCollidingMember (Consumer<OlapMember> consumer, Predicate<OlapMember> rejected);
  
  /**
   * Gets the members explicitly defined for the given hierarchy.
   *
   * @param hierarchy The hierarchy
   * @return The defined members for that hierarchy
   */
  public abstract List<OlapMember> getDefinedMembers (OlapHierarchy hierarchy);
}
