/*
 * Axis context for top-level query axes. It captures the axis instruction from its evaluation
 * context at construction and uses it both to report the axis number and to adapt the slicer tuple
 * filter to this axis. It accepts parallel lambda processing, and each fork builds a new instance
 * that reads the instruction from the forked context.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapTopLevelAxisEvaluationContext;

import org.jetbrains.annotations.Nullable;

public class GFTopLevelAxisEvalContext extends GFAxisEvalContext {
  
  /**
   * Final and read once in the constructor, so a forked instance takes its instruction from its
   * own evaluation context.
   */
  private final OlapAxisInstr axisInstr;

  public GFTopLevelAxisEvalContext(OlapTopLevelAxisEvaluationContext evalContext) {
    super(evalContext);
    axisInstr = evalContext.getAxisInstr();
  }

  public long getAxisNumber() {
    // The number is read from the name of the axis instruction.
    return axisInstr.getName().getNumber();
  }

  @Override
  protected boolean isAcceptingParallelLambdaProcessing() {
    return true;
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    return new GFTopLevelAxisEvalContext((OlapTopLevelAxisEvaluationContext) evalContextF);
  }

  @Override
  @Nullable
  public OlapTupleFilter createDimensionFilterForAxisFiltering() {
    OlapSlicerFilter slicerFilter = getSlicerTupleFilter();
    // With no slicer filter the result is null; otherwise the slicer filter is converted into a
    // filter for this particular axis instruction.
    return slicerFilter == null ? null : slicerFilter.asAxisFilter(axisInstr);
  }
}
