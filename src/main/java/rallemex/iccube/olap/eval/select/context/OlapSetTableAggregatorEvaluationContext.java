/*
 * Evaluation context for table-aggregator setup, tied to a regular cube passed in rather than one
 * taken from the statement context.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapSetTableAggregatorEvaluationContext extends OlapEvaluationContext {
  /**
   * Narrowed to OlapRegularCube, so only a regular cube can be used here.
   */
  private final OlapRegularCube cube;

  public OlapSetTableAggregatorEvaluationContext(OlapSetTableAggregatorStatementExecutionContext sContext, OlapRegularCube cube) {
    super(sContext, false);
    this.cube = cube;
  }

  @Override
  public String getUsage() {
    return "table_aggregator setup";
  }

  @Override
  public OlapCube getCube() {
    return cube;
  }
}
