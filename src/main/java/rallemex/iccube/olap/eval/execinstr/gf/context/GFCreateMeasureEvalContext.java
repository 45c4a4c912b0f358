/*
 * Binds the GF context to a create-measure evaluation context and adds no behaviour of its own.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapCreateMeasureEvaluationContext;

public class GFCreateMeasureEvalContext extends GFContext {
  
  public GFCreateMeasureEvalContext(OlapCreateMeasureEvaluationContext evalContext) {
    super(evalContext);
  }
}
