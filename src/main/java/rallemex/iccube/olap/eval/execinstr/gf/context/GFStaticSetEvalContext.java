/*
 * GF context for static sets: unlike the dynamic set context it does not report itself as
 * on-demand, it accepts parallel lambda processing, and it forks without a cast.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class GFStaticSetEvalContext extends GFContext {
  
  public GFStaticSetEvalContext(OlapEvaluationContext evalContext) {
    super(evalContext);
  }

  @Override
  protected boolean isAcceptingParallelLambdaProcessing() {
    return true;
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    return new GFStaticSetEvalContext(evalContextF);
  }
}
