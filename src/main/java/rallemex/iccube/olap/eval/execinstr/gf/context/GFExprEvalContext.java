/*
 * Base GF context for expression evaluation; it keeps the superclass choice on parallel lambda
 * processing and forks by rewrapping the forked context.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapExpressionEvaluationContext;

public class GFExprEvalContext extends GFContext {
  public GFExprEvalContext(OlapExpressionEvaluationContext evalContext) {
    super(evalContext);
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // The forked context must be an expression evaluation context or the cast throws; subclasses
    // that do not override this fork into a plain GFExprEvalContext.
    return new GFExprEvalContext((OlapExpressionEvaluationContext) evalContextF);
  }
}
