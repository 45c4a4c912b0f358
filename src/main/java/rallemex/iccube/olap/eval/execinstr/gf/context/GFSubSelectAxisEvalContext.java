/*
 * Axis context for sub-select axes: it reports itself as a sub-select, accepts parallel lambda
 * processing and offers no dimension filter for axis filtering. Forks create a new instance of
 * this class from the forked evaluation context.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSubSelectAxisEvaluationContext;

import org.jetbrains.annotations.Nullable;

public class GFSubSelectAxisEvalContext extends GFAxisEvalContext {

  public GFSubSelectAxisEvalContext(OlapSubSelectAxisEvaluationContext evalContext, @Nullable OlapResSlicer slicer) {
    super(evalContext);
  }

  @Override
  public boolean isSubSelect() {
    return true;
  }

  @Override
  @Nullable
  public OlapTupleFilter createDimensionFilterForAxisFiltering() {
    // Null here means a sub-select axis gets no slicer-derived tuple filter, in contrast to the
    // top-level axis context, which derives one from the slicer.
    return null;
  }

  @Override
  protected boolean isAcceptingParallelLambdaProcessing() {
    return true;
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // The forked context must be a sub-select axis evaluation context or the cast throws; null is
    // passed for the slicer.
    return new GFSubSelectAxisEvalContext((OlapSubSelectAxisEvaluationContext) evalContextF, null);
  }
}
