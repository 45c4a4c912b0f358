/*
 * GF context for static function evaluation: it declines parallel lambda processing and forks by
 * wrapping the forked context in a new instance of this class.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapStaticFunctionEvaluationContext;

public class GFStaticFunctionEvalContext extends GFContext {
  
  public GFStaticFunctionEvalContext(OlapStaticFunctionEvaluationContext evalContext) {
    super(evalContext);
  }

  @Override
  protected boolean isAcceptingParallelLambdaProcessing() {
    return false;
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // The cast fails unless the forked context is a static function evaluation context.
    return new GFStaticFunctionEvalContext((OlapStaticFunctionEvaluationContext) evalContextF);
  }
}
