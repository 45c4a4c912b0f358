/*
 * Decides whether members and tuples fall inside a sub-select given as a list of axes, each a list
 * of tuples. Each axis is described by its first tuple: the constructor derives one dimension
 * bitset per axis, their union, and the union of their tuple dimensionalities. A checked tuple is
 * matched by its own dimensionality against a cache of exists filters. On a miss, an exists filter
 * is built from the axes that share dimensions with the tuple, and it is stored under a lock.
 * Defined members and colliding dimensions are computed lazily and kept for the life of the
 * filter.
 */
package rallemex.iccube.olap.eval.subselect.dimension;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerExistsFilterFactory;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.filter.dimension.IOlapSimpleExistsFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainedSimpleExistsFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapSimpleEmptyExistsFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapRegularSubSelectTupleFilter extends OlapSubSelectTupleFilter {

  private final OlapTupleDimensionalityCache cache;
  private final List<List<OlapTuple>> subSelectAxes;
  private final boolean hasCalcMember;
  /**
   * Exists filters keyed by the tuple-dimensionality bitset of the checked tuples, so tuples of
   * the same shape reuse one filter.
   */
  private final Map<OlapBitSet, IOlapSimpleExistsFilter> filters = new ConcurrentHashMap<>();
  private final Map<OlapHierarchy, List<OlapMember>> cachedDefinedMember = new ConcurrentHashMap<>();
  /**
   * Entry i holds the dimension bitset of axis i; createFilter and
   * calculateCollidingDimensionality rely on this index alignment with subSelectAxes.
   */
  private final List<OlapBitSet> dimDimensionalities = new ArrayList<>();
  private final OlapBitSet dimDimensionality;
  private final OlapTupleDimensionality tupleDimensionality;
  /**
   * Filled on the first call to forEachNoCollidingMember and reused afterwards.
   */
  private OlapBitSet collidingDimensionality;

  public OlapRegularSubSelectTupleFilter(OlapTupleDimensionalityCache cache, List<List<OlapTuple>> axes) {

    this.cache = cache;
    this.subSelectAxes = axes;

    // The axes must be assigned before these three calls, because each of them reads
    // subSelectAxes; fillDimDimensionality also fills dimDimensionalities, which field
    // initialization has already created.
    hasCalcMember = hasCalcMember();
    dimDimensionality = fillDimDimensionality();
    tupleDimensionality = setupTupleDimensionality();
  }

  @Override
  public String getName() {
    return "sub-select-dimension";
  }

  @Override
  public boolean isFilteringHierarchy(OlapHierarchy hierarchy) {
    // True only for hierarchies in the union of the axes' tuple dimensionalities.
    return tupleDimensionality.isIn(hierarchy);
  }

  @Override
  public boolean isAccepting(OlapMember member) {
    return accept(member);
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    return accept(tuple);
  }

  /**
   * Reads the cache without locking first and takes the synchronized path only on a miss.
   */
  private boolean accept(IOlapTuple tuple) {

    IOlapSimpleExistsFilter filter = this.filters.get(tuple.getTupleDimensionality().asBitSet());
    if (filter == null) {
      filter = getOrCreateFilter(tuple);
    }
    return filter.isAccepting(tuple);
  }

  /**
   * The lookup is repeated under the lock, so concurrent misses for the same dimensionality build
   * and store only one filter.
   */
  private synchronized IOlapSimpleExistsFilter getOrCreateFilter(IOlapTuple tuple) {

    OlapTupleDimensionality tupleDimensionality = tuple.getTupleDimensionality();

    IOlapSimpleExistsFilter filter = this.filters.get(tupleDimensionality.asBitSet());
    if (filter == null) {

      long start = System.currentTimeMillis();
      filter = createFilter(tuple);
      filters.put(tupleDimensionality.asBitSet(), filter);
      String readable = CdTimeUtils.formatMillisEx(start);
      int i = 0;
    }

    return filter;
  }

  private IOlapSimpleExistsFilter createFilter(IOlapTuple tuple) {

    // Tuples with no dimension in common with any axis get the shared empty exists filter at once.
    OlapBitSet tupleDimDimensionality = createDimDimensionality(tuple);

    if (!tupleDimDimensionality.intersects(this.dimDimensionality)) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }

    if (!this.filters.isEmpty()) {
      // try to improve by finding if part of existing filter is suitable for this case
      OlapBitSet interTupleDimensionality = new OlapBitSet();
      // Key = union of the axes' tuple dimensionalities AND the tuple's; when an earlier filter
      // was stored under exactly that intersection, it is reused.
      this.subSelectAxes.forEach(axis -> interTupleDimensionality.or(axis.get(0).getTupleDimensionality().asBitSet()));
      interTupleDimensionality.and(tuple.getTupleDimensionality().asBitSet());
      IOlapSimpleExistsFilter filter = this.filters.get(interTupleDimensionality);
      if (filter != null) {
        return filter;
      }
    }

    OlapChainedSimpleExistsFilter chainFilter = new OlapChainedSimpleExistsFilter();

    // TODO store something in cache?

    for (int dimIndex = tupleDimDimensionality.nextSetBit(0); dimIndex >= 0; dimIndex = tupleDimDimensionality.nextSetBit(dimIndex + 1)) {
      for (int i = 0; i < this.dimDimensionalities.size(); i++) {
        OlapBitSet subDimDim = this.dimDimensionalities.get(i);
        // Only axes that share a dimension with the tuple contribute. Each contributed filter is
        // limited to the shared dimensions; for example, axis dims {1,3} and tuple dims {3,5} give
        // matchinDim {3}.
        if (tupleDimDimensionality.intersects(subDimDim)) {
          OlapBitSet matchinDim = new OlapBitSet(subDimDim);
          matchinDim.and(tupleDimDimensionality);
          IOlapSimpleExistsFilter filter = OlapSlicerExistsFilterFactory.createSubSelect(IOlapEvaluationExceptionContext.NULL_NO_CHECK, this.cache, tuple, matchinDim, this.subSelectAxes.get(i), false, this.hasCalcMember);
          chainFilter.addFilter(filter);
        }
      }
    }

    return chainFilter.simplify();
  }

  /**
   * The tuple dimensionalities of the axes' first tuples are OR-folded, starting from null. A list
   * with no axes therefore yields null, and an empty axis makes get(0) throw.
   */
  private OlapTupleDimensionality setupTupleDimensionality() {
    OlapTupleDimensionality dim = null;
    for (int i = 0; i < this.subSelectAxes.size(); i++) {
      List<OlapTuple> olapTuples = this.subSelectAxes.get(i);
      OlapTuple firstTuple = olapTuples.get(0);
      dim = firstTuple.getTupleDimensionality().or(dim);
    }
    return dim;
  }

  /**
   * Stops at the first tuple holding a calculated member; the flag then selects the sub-select
   * exists check in the filters built later.
   */
  private boolean hasCalcMember() {
    for (int idx = 0; idx < this.subSelectAxes.size(); idx++) {
      List<OlapTuple> axe = this.subSelectAxes.get(idx);
      for (int i = 0; i < axe.size(); i++) {
        if (axe.get(i).hasCalcMember()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Each axis's first tuple adds its dimensions to the shared union bitset, and its own dimension
   * bitset is appended to dimDimensionalities at the same index as the axis.
   */
  private OlapBitSet fillDimDimensionality() {
    OlapBitSet dimDimensionality = new OlapBitSet();
    for (int i = 0; i < this.subSelectAxes.size(); i++) {
      List<OlapTuple> olapTuples = this.subSelectAxes.get(i);
      OlapTuple firstTuple = olapTuples.get(0);
      firstTuple.setDimensionBitSet(dimDimensionality);
      OlapBitSet listDimDimensionality = createDimDimensionality(firstTuple);
      this.dimDimensionalities.add(listDimDimensionality);
    }
    return dimDimensionality;
  }

  @Override
  public List<List<OlapTuple>> getDefinition() {
    return this.subSelectAxes;
  }

  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return this.tupleDimensionality;
  }

  /**
   * Number is a zero-based axis index; with two axes, 0 and 1 return a set and 2 or -1 return
   * null.
   */
  @Nullable
  @Override
  public OlapTupleSet<OlapTuple> getAxisForMdxFunction(int number) {
    if (number >= 0 && number < this.subSelectAxes.size()) {
      List<OlapTuple> axis = this.subSelectAxes.get(number);
      return OlapSetFactory.instance(axis);
    }

    return null;
  }

  /**
   * Visits the members of every tuple on every axis that pass the caller's predicate and whose
   * getTupleDimensionalityIndex bit is not set in the colliding bitset.
   */
  @Override
  public void forEachNoCollidingMember(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {

    if (collidingDimensionality == null) {
      collidingDimensionality = calculateCollidingDimensionality();
    }

    for (int idx = 0; idx < this.subSelectAxes.size(); idx++) {

      List<OlapTuple> axe = this.subSelectAxes.get(idx);
      for (int i = 0; i < axe.size(); i++) {

        OlapTuple olapTuple = axe.get(i);
        olapTuple.forEach(consumer,
                          member -> filter.test(member) && !collidingDimensionality.get(member.getTupleDimensionalityIndex()));
      }
    }
  }

  /**
   * Lists, per hierarchy, the member each tuple holds on it, in axis then tuple order, skipping
   * tuples with none and keeping duplicates; the list is built once and cached.
   */
  @Override
  public List<OlapMember> getDefinedMembers(OlapHierarchy hierarchy) {
    return this.cachedDefinedMember.computeIfAbsent(hierarchy, hier -> {
      List<OlapMember> list = new ArrayList<>();

      for (List<OlapTuple> axe: this.subSelectAxes) {
        for (OlapTuple olapTuple: axe) {
          @Nullable OlapMember m = olapTuple.getMember(hierarchy);
          if (m != null) {
            list.add(m);
          }
        }
      }

      return list;
    });
  }

  /**
   * Unions the pairwise overlaps of the axes' dimension bitsets; for axes {1,2}, {2,3} and {4} the
   * result is {2}.
   */
  private OlapBitSet calculateCollidingDimensionality() {
    OlapBitSet res = new OlapBitSet();
    for (int i = 0; i < this.dimDimensionalities.size(); i++) {
      OlapBitSet bitSet = this.dimDimensionalities.get(i);
      for (int j = i + 1; j < this.dimDimensionalities.size(); j++) {
        OlapBitSet bitSet2 = this.dimDimensionalities.get(j);
        if (bitSet.intersects(bitSet2)) {
          OlapBitSet and = OlapBitSet.and(bitSet, bitSet2);
          res.or(and);
        }
      }
    }
    return res;
  }
}
