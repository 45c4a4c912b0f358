/*
 * Evaluation context for computing a single cell. Most cell-wide state (statement context, cube,
 * non-empty flag, requested properties, first-cell initialization) is read from the shared cells
 * context. The one per-cell value is the tuple used for drillthrough, which callers set
 * explicitly.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapCellEvaluationContext extends OlapEvaluationContext {
  private final OlapCellsEvaluationContext cellsEvalContext;
  /**
   * Mutable and null until setCellTupleForDrillthrough is called; getCellTupleForDrillthrough
   * returns it as-is.
   */
  private OlapTuple cellTupleForDrillthrough;

  public OlapCellEvaluationContext(OlapCellsEvaluationContext cellsEvalContext) {
    // Built from the cells context's statement and never marked as being inside a sub-query.
    super(cellsEvalContext.getStatementContext(), false);

    this.cellsEvalContext = cellsEvalContext;
  }

  @Override
  public OlapEvaluationContextKind getKind() {
    return OlapEvaluationContextKind.CELL;
  }

  @Override
  public String getUsage() {
    return "cell";
  }

  @Override
  public boolean isDimensionalityCheck() {
    OlapProperties props = getRequestProperties();

    return props.isDimensionalityCheck();
  }

  @Override
  public boolean isCellEvaluation() {
    return true;
  }

  @Override
  public OlapTuple getCellTupleForDrillthrough() {
    return cellTupleForDrillthrough;
  }

  public void setCellTupleForDrillthrough(OlapTuple cellTupleForDrillthrough) {
    this.cellTupleForDrillthrough = cellTupleForDrillthrough;
  }

  public boolean isNonEmptyActive() {
    return cellsEvalContext.isNonEmptyActive();
  }

  @Override
  public OlapCube getCube() {
    return cellsEvalContext.getCube();
  }

  /**
   * Forwards to the shared cells context, where only the first cell seen triggers tuple evaluator
   * initialization.
   */
  public void onNewCell(OlapTuple[] cell, int[] si) {
    cellsEvalContext.onNewCell(cell, si);
  }

  public OlapSelectStatementExecutionContext getStatementContext() {
    return cellsEvalContext.getStatementContext();
  }

  public List<OlapCellProperty> getRequestedCellProperties() {
    return cellsEvalContext.getRequestedCellProperties();
  }

  @Override
  public boolean isCellPropertyRequested(OlapCellProperty property) {
    return cellsEvalContext.isCellPropertyRequested(property);
  }

  /**
   * The fork shares the same cells context but starts with a null drillthrough tuple, since that
   * field is not copied.
   */
  @Override
  protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
    return new OlapCellEvaluationContext(cellsEvalContext);
  }
}
