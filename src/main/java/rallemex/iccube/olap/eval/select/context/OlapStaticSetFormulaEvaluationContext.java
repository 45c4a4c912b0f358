/*
 * Static variant of the named-set formula context: it marks evaluation as static, non-dynamic,
 * with static tuple visibility, and creates a static-set GF context. The cube and forbidden
 * functions come from OlapSetFormulaEvaluationContext.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFStaticSetEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapStaticSetFormulaEvaluationContext extends OlapSetFormulaEvaluationContext {
  public OlapStaticSetFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
    super(scontext, cube);
  }

  @Override
  public boolean isDynamicSetEvaluation() {
    // A fixed false marks this as static set evaluation.
    return false;
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  @Override
  public GFEvalTupleVisibility getEvalTupleVisibility() {
    return GFEvalTupleVisibility.STATIC;
  }

  @Override
  public GFStaticSetEvalContext createGFContext() {
    return new GFStaticSetEvalContext(this);
  }

  @Override
  protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
    // The fork passes the same cube, so the base class's null-cube check passes again.
    return new OlapStaticSetFormulaEvaluationContext(statementExecutionContext, cube);
  }
}
