/*
 * Grouping node made by fixOnDemandNodes to hold the on-demand evaluations moved out of the tree,
 * with a fixed title.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugOnDemandNodes extends OlapMdxDebugNode {

  public OlapMdxDebugOnDemandNodes(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "On Demand Evaluation";
  }

  /**
   * Its own timestamps mark when the grouping node was built rather than the evaluations
   * themselves, so only the moved children are counted.
   */
  @Override
  public long getExecTimeMillis() {
    // sum of the children times
    return getExecTimeMillisFromChildren();
  }
}
