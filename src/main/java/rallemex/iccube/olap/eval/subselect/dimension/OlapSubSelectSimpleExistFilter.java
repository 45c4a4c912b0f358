/*
 * Exists filter for one sub-select axis. A tuple is accepted as soon as it exists together with
 * any tuple of the axis. The sub-select variant of the exists check is used when the axis holds
 * calculated members, and an empty axis accepts nothing.
 */
package rallemex.iccube.olap.eval.subselect.dimension;

import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.filter.dimension.IOlapSimpleExistsFilter;
import rallemex.iccube.olap.util.OlapExistHelper;

import java.util.List;

public class OlapSubSelectSimpleExistFilter implements IOlapSimpleExistsFilter {
  private final List<OlapTuple> subSelectAxis;
  private boolean hasCalcMember;

  public OlapSubSelectSimpleExistFilter(List<OlapTuple> subSelectAxis, boolean hasCalcMember) {
    this.subSelectAxis = subSelectAxis;
    this.hasCalcMember = hasCalcMember;
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    //TODO: check every single member of the tuple
    boolean exists = false;
    // Scans in axis order and stops at the first matching tuple.
    for (int i = 0; i < subSelectAxis.size(); i++) {
      OlapTuple olapTuple = subSelectAxis.get(i);
      // The flag is fixed at construction, so each call uses the same exists check for every tuple
      // of the axis.
      if (hasCalcMember) {
        // TODO check if compatible
        if (OlapExistHelper.existsForSubSelect(tuple, olapTuple)) {
          exists = true;
          break;
        }
      } else {
        // TODO check if compatible
        if (OlapExistHelper.exists(tuple, olapTuple)) {
          exists = true;
          break;
        }
      }
    }
    return exists;
  }
}
