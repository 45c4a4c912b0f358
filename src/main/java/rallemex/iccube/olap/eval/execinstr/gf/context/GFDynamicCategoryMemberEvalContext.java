/*
 * GF context for dynamic category member formulas: it reports itself as on-demand and declines
 * parallel lambda processing.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapDynamicCategoryMemberFormulaEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class GFDynamicCategoryMemberEvalContext extends GFContext {
  public GFDynamicCategoryMemberEvalContext(OlapDynamicCategoryMemberFormulaEvaluationContext evalContext) {
    super(evalContext);
  }

  @Override
  public boolean isOnDemand() {
    return true;
  }

  /**
   * Returning false turns down parallel lambda processing for these formulas.
   */
  @Override
  protected boolean isAcceptingParallelLambdaProcessing() {
    return false;
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // The cast requires a dynamic category member formula context; any other type throws
    // ClassCastException.
    return new GFDynamicCategoryMemberEvalContext((OlapDynamicCategoryMemberFormulaEvaluationContext) evalContextF);
  }
}
