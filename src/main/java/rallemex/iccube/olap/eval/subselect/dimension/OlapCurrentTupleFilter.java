/*
 * Filters members and tuples against a single tuple. The constructor wraps the tuple as a
 * sub-select with one axis holding that one tuple, and every membership check is delegated to a
 * regular sub-select filter built from it.
 */
package rallemex.iccube.olap.eval.subselect.dimension;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.filter.dimension.OlapAbstractTupleFilter;

import java.util.ArrayList;
import java.util.List;

public class OlapCurrentTupleFilter extends OlapAbstractTupleFilter {

  private final OlapSubSelectTupleFilter actualFilter;

  /**
   * The tuple becomes axes = [[tuple]], so the delegate takes its filtered hierarchies and
   * dimensions from this tuple alone.
   */
  public OlapCurrentTupleFilter(OlapTupleDimensionalityCache cache, OlapTuple tuple) {
    List<List<OlapTuple>> axes = new ArrayList<>();
    List<OlapTuple> axis = new ArrayList<>();
    axis.add(tuple);
    axes.add(axis);

    actualFilter = new OlapRegularSubSelectTupleFilter(cache, axes);
  }

  @Override
  public String getName() {
    return "current-tuple-dimension";
  }

  @Override
  public boolean canFastCrossjoinForNonEmptyProcessing() {
    return false;
  }

  @Override
  public boolean isFilteringHierarchy(OlapHierarchy hierarchy) {
    return actualFilter.isFilteringHierarchy(hierarchy);
  }

  @Override
  public boolean isAccepting(OlapMember member) {
    return actualFilter.isAccepting(member);
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    return actualFilter.isAccepting(tuple);
  }
}
