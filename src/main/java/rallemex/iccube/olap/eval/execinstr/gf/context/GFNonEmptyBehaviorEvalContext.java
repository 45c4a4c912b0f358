/*
 * Binds the GF context to a non-empty-behavior evaluation context and otherwise relies entirely on
 * the superclass.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorEvaluationContext;

public class GFNonEmptyBehaviorEvalContext extends GFContext {
  
  public GFNonEmptyBehaviorEvalContext(OlapNonEmptyBehaviorEvaluationContext evalContext) {
    super(evalContext);
  }
}
