/*
 * Fallback exists filter that accepts a tuple when at least one stored tuple exists with it
 * according to OlapExistHelper.
 */
package rallemex.iccube.olap.entity.result.slicer;

import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.filter.dimension.IOlapSimpleExistsFilter;
import rallemex.iccube.olap.util.OlapExistHelper;

public class OlapSlicerSimpleExistsFilter implements IOlapSimpleExistsFilter {
  private final Iterable<OlapTuple> tupleList;

  public OlapSlicerSimpleExistsFilter(Iterable<OlapTuple> tupleList) {
    this.tupleList = tupleList;
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    // Stops at the first match; an empty list accepts nothing.
    for (OlapTuple slicerTuple : tupleList) {
      if (OlapExistHelper.exists(slicerTuple, tuple)) {
        return true;
      }
    }
    return false;
  }
}
