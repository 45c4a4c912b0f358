/*
 * Holds the state for evaluating one cell: its tuple, the tuple evaluator for cells, and the
 * underlying cell evaluation context. Statement, non-empty and requested-property queries are
 * delegated to that context. The cell's measure is recorded during evaluation through
 * setCellMeasure. A position inside a measure vector may be set to narrow that measure to one
 * element.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFCellsTupleEvaluator;
import rallemex.iccube.olap.eval.select.context.OlapCellEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An evaluation context to evaluate a cell.
 */
public class GFCellEvalContext extends GFContext {

  private final GFCellsTupleEvaluator cellsTupleEvaluator;
  private final OlapCellEvaluationContext evalContext;
  private final OlapTuple cellTuple;

  /**
   * Starts null and stays so until setCellMeasure is called. The vector position starts at -1,
   * meaning no element of a measure vector has been chosen.
   */
  @Nullable private OlapMember cellMeasure;
  private int cellMeasureVectorPos;

  public GFCellEvalContext(
      GFCellsTupleEvaluator cellsTupleEvaluator,
      OlapCellEvaluationContext evalContext,
      OlapTuple cellTuple) {
    super(evalContext);

    this.cellsTupleEvaluator = cellsTupleEvaluator;
    this.evalContext = evalContext;
    this.cellTuple = cellTuple;

    cellMeasure = null;
    cellMeasureVectorPos = -1;
  }

  public OlapSelectStatementExecutionContext getStatementContext() {
    return evalContext.getStatementContext();
  }

  public GFCellsTupleEvaluator getCellsTupleEvaluator() {
    return cellsTupleEvaluator;
  }

  public boolean isNonEmptyActive() {
    return evalContext.isNonEmptyActive();
  }

  public List<OlapCellProperty> getRequestedCellProperties() {
    return evalContext.getRequestedCellProperties();
  }

  public OlapTuple getCellTuple() {
    return cellTuple;
  }

  @Nullable
  public OlapMember getCellMeasure() {
    // With a vector measure and position 2, for example, the third measure of the vector is
    // returned; with position -1 the whole vector is returned. Non-vector measures ignore the
    // position.
    if (cellMeasure instanceof OlapMeasureVectorMember) {
      if (cellMeasureVectorPos == -1) return cellMeasure;

      final OlapMeasureVectorMember vector = (OlapMeasureVectorMember) cellMeasure;
      final List<OlapMeasureMember> measures = vector.getMeasures();
      return measures.get(cellMeasureVectorPos);
    }

    return cellMeasure;
  }

  @Override
  public void setCellMeasure(OlapMember cellMeasure) {
    final OlapMember cm = this.cellMeasure;
    // The first call always succeeds. A later call is accepted only if it names an equal member
    // that is calculated, so a different measure, or setting a non-calculated measure again,
    // raises an internal error.
    if (cm != null && (!OlapMember.equal(cm, cellMeasure) || !cm.isCalculated()))
      throw new RuntimeException(
          "internal error : inconsistent cell-measure setup (new : "
              + cellMeasure
              + ") (was : "
              + cm
              + ")");

    this.cellMeasure = cellMeasure;
  }

  public void setupCellMeasureVectorPos(int pos) {
    cellMeasureVectorPos = pos;
  }

  public int getCellMeasureVectorPos() {
    return cellMeasureVectorPos;
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    // The fork reuses the tuple and evaluator but starts with no measure and position -1, because
    // the constructor resets both.
    return new GFCellEvalContext(cellsTupleEvaluator, (OlapCellEvaluationContext) evalContextF, cellTuple);
  }
}
