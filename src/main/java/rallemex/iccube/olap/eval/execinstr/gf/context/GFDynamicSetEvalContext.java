/*
 * GF context for dynamically evaluated sets: it is marked on-demand, accepts parallel lambda
 * processing, and each fork wraps the forked evaluation context in a new instance of this class.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class GFDynamicSetEvalContext extends GFContext {
  
  public GFDynamicSetEvalContext(OlapEvaluationContext evalContext) {
    super(evalContext);
  }

  @Override
  public boolean isOnDemand() {
    return true;
  }

  @Override
  protected boolean isAcceptingParallelLambdaProcessing() {
    return true;
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // No cast is needed, since the constructor takes any evaluation context.
    return new GFDynamicSetEvalContext(evalContextF);
  }
}
