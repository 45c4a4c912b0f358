/*
 * GF context for static category member formulas: it declines parallel lambda processing and, when
 * asked to fork, wraps the forked context in a new instance of this class.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapStaticCategoryMemberFormulaEvaluationContext;

public class GFStaticCategoryMemberEvalContext extends GFContext {
  
  public GFStaticCategoryMemberEvalContext(OlapStaticCategoryMemberFormulaEvaluationContext evalContext) {
    super(evalContext);
  }

  @Override
  protected boolean isAcceptingParallelLambdaProcessing() {
    return false;
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // The cast fails unless the forked context is a static category member formula context.
    return new GFStaticCategoryMemberEvalContext((OlapStaticCategoryMemberFormulaEvaluationContext) evalContextF);
  }
}
