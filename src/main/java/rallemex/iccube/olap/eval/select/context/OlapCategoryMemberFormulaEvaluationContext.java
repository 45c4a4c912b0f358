/*
 * Abstract base context for category member formulas, created for a statement and never marked as
 * being inside a sub-query.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapCategoryMemberFormulaEvaluationContext extends OlapEvaluationContext {
  public OlapCategoryMemberFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext) {
    super(scontext, false);
  }
}
