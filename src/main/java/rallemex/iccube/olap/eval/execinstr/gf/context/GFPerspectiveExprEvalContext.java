/*
 * Expression context for perspective expressions; it overrides the fork so that a parallel copy
 * stays a perspective context instead of a plain expression context.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapPerspectiveExpressionEvaluationContext;

public class GFPerspectiveExprEvalContext extends GFExprEvalContext {
  public GFPerspectiveExprEvalContext(OlapPerspectiveExpressionEvaluationContext evalContext) {
    super(evalContext);
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // The cast throws unless the forked context is a perspective expression context.
    return new GFPerspectiveExprEvalContext((OlapPerspectiveExpressionEvaluationContext) evalContextF);
  }
}
