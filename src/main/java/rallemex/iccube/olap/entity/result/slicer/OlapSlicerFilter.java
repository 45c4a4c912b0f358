/*
 * Slicer filter that lazily builds and caches one exists filter per tuple dimensionality of the
 * tuples it tests. isAccepting reads the cache without locking; on a miss, the synchronized create
 * checks the map again and intersects the tested tuple's dimensions with the slicer's. It then
 * delegates to OlapSlicerExistsFilterFactory.createSlicer, which reads the slicer back from this
 * filter. Members are tested the same way, passed as tuples, and getDefinedMembers separately
 * caches the slicer members of each hierarchy.
 */
package rallemex.iccube.olap.entity.result.slicer;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.filter.dimension.IOlapSimpleExistsFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapSimpleEmptyExistsFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleSlicerFilter;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OlapSlicerFilter extends OlapTupleSlicerFilter {
  protected final OlapResSlicer slicer;
  protected final OlapTupleDimensionality slicerTupleDimensionality;
  private final OlapTupleDimensionalityCache statementCache;
  /**
   * Keyed by the tested tuple's dimensionality, so tuples of the same shape share one filter.
   */
  private final Map<OlapTupleDimensionality, IOlapSimpleExistsFilter> filters = new ConcurrentHashMap<>();
  private final Map<OlapHierarchy, List<OlapMember>> cachedDefinedMember = new ConcurrentHashMap<>();
  /**
   * Dimension indexes used by the slicer, filled once in the constructor from any slicer tuple and
   * only read afterwards.
   */
  private final OlapBitSet slicerDimDimensionality = new OlapBitSet();

  public OlapSlicerFilter(OlapTupleDimensionalityCache statementCache, OlapResSlicer slicer) {
    this.statementCache = statementCache;
    this.slicer = slicer;
    this.slicerTupleDimensionality = slicer.getAnyTuple()                                                               .getTupleDimensionality();
    slicer.getAnyTuple().setDimensionBitSet(slicerDimDimensionality);
  }

  @Override
  public String getName() {
    return "slicer-dimension";
  }

  @Override
  public boolean isFilteringHierarchy(OlapHierarchy hierarchy) {
    return slicerTupleDimensionality.isIn(hierarchy);
  }

  @Override
  public boolean isAccepting(final OlapMember member) {
    IOlapSimpleExistsFilter filter = getOrCreate(member);
    return filter.isAccepting(member);
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    IOlapSimpleExistsFilter filter = getOrCreate(tuple);
    return filter.isAccepting(tuple);
  }

  private IOlapSimpleExistsFilter getOrCreate(IOlapTuple tuple) {
    IOlapSimpleExistsFilter filter = filters.get(tuple.getTupleDimensionality());
    if (filter != null) {
      return filter;
    }
    return create(tuple);
  }

  /**
   * Synchronized, with a second lookup, so concurrent misses build each filter once; the map stays
   * concurrent so getOrCreate can read it without the lock.
   */
  private synchronized IOlapSimpleExistsFilter create(IOlapTuple tuple) {
    IOlapSimpleExistsFilter filter = filters.get(tuple.getTupleDimensionality());
    if (filter == null) {
      OlapBitSet tupleDim = new OlapBitSet();
      tuple.setDimensionBitSet(tupleDim);
      // With no shared dimension the slicer cannot restrict this tuple, so the shared empty filter
      // is cached for its dimensionality.
      if (!tupleDim.intersects(slicerDimDimensionality)) {
        filter = OlapSimpleEmptyExistsFilter.INSTANCE;
      } else {
        // tupleDim now holds only the shared dimensions and becomes the matchingDim that the
        // factory projects the slicer tuples onto.
        tupleDim.and(slicerDimDimensionality);
        filter = OlapSlicerExistsFilterFactory.createSlicer(statementCache, tuple, tupleDim, this);
      }
      filters.put(tuple.getTupleDimensionality(), filter);
    }
    return filter;
  }

  public OlapTupleFilter asAxisFilter(OlapAxisInstr axisInstr) {
    return new OlapAxisSlicerTupleFilter(axisInstr, this);
  }

  @Override
  public boolean hasHierarchy(OlapHierarchy hierarchy) {
    return slicerTupleDimensionality.isIn(hierarchy);
  }

  @Override
  public OlapSlicerInstr getSlicerInstr() {
    return slicer.getSlicerInstr();
  }

  /**
   * Caches, per hierarchy, the slicer members lying on it in the order forEachMember visits them;
   * the second argument accepts every member, and a hierarchy absent from the slicer caches an
   * empty list.
   */
  public List<OlapMember> getDefinedMembers(OlapHierarchy hierarchy) {
    return cachedDefinedMember.computeIfAbsent(hierarchy, olapHierarchy -> {
      List<OlapMember> list = new ArrayList<>();
      slicer.forEachMember(member -> {
        if (member.getHierarchy() == hierarchy) {
          list.add(member);
        }
      }, ignored -> true);
      return list;
    });
  }
}
