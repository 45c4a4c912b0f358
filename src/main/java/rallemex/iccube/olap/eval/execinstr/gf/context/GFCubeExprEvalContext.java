/*
 * Narrows the constructor argument to a cube-expression evaluation context and inherits all
 * behaviour from the expression context.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapCubeExpressionEvaluationContext;

public class GFCubeExprEvalContext extends GFExprEvalContext {
  
  public GFCubeExprEvalContext(OlapCubeExpressionEvaluationContext evalContext) {
    super(evalContext);
  }
}
