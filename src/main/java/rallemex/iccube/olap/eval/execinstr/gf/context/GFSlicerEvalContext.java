/*
 * GF context for slicer evaluation; it inherits the parallel-processing choice and forks by
 * rewrapping the forked evaluation context.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSlicerEvaluationContext;

public class GFSlicerEvalContext extends GFContext {
  
  public GFSlicerEvalContext(OlapSlicerEvaluationContext evalContext) {
    super(evalContext);
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // The forked context must be a slicer evaluation context for this cast to succeed.
    return new GFSlicerEvalContext((OlapSlicerEvaluationContext) evalContextF);
  }
}
