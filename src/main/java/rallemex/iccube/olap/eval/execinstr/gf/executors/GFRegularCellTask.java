/*
 * Evaluates one cell and records it in the shared result. A GFCellTupleEvaluator, built on a
 * per-cell GFCellEvalContext, computes the value, and an OlapException becomes an error value
 * rather than escaping. When the statement has measure-vector positions, a measure-vector tuple
 * fans out into one result cell per vector position. Each cell passes through
 * computeCellProperties, which sets the context's vector position, evaluates the requested cell
 * properties, attaches the cell measure and adds the cell to the result. The position is then
 * reset to -1. The optional listener's begin and end events wrap the whole evaluation.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.scalar.OlapCellMeasureVectorScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFCellTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFCellsTupleEvaluator;
import rallemex.iccube.olap.eval.facts.cells.processor.OlapCellMeasureVectorsPositions;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellErrorValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellScalarValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.context.OlapCellEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFRegularCellTask extends GFCellTask {

  public GFRegularCellTask(OlapCellsEvaluationContext cellsEvalContext, IOlapEvalResult result,
                           IOlapCombinationIterator<OlapTuple> cells, int rowIndex, OlapEvalResultSi cellSi,
                           OlapTuple[] cellTuples) {
    super(cellsEvalContext, result, cells, rowIndex, cellSi, cellTuples);
  }

  @Override
  protected void doExecute(OlapCellEvaluationContext evalContext, int rowIndex, OlapTuple cellTuple,
                           OlapEvalResultSi cellSi, OlapTuple[] cellTuples, IOlapEvalResult result) {
    OlapInstrExecListener instrExecListener = evalContext.getInstrExecListener();
    if (instrExecListener != null) {
      instrExecListener.beginCellValueEval(cellTuple, cellSi, cellTuples);
    }

    // The cells-level tuple evaluator is shared, while the GF context and the cell evaluator are
    // created anew for every cell.
    GFCellsTupleEvaluator cellsTupleEvaluator = cellsEvalContext.getTupleEvaluator();

    GFCellEvalContext context = new GFCellEvalContext(cellsTupleEvaluator, evalContext, cellTuple);
    GFCellTupleEvaluator tupleEvaluator = new GFCellTupleEvaluator(context);

    // computeCellValue does not throw on an OlapException; the returned holder carries either a
    // scalar or the error.
    CellValue cellValue = computeCellValue(context, tupleEvaluator, cellTuple);

    OlapEvalResultCellValue cellRes;
    OlapSelectStatementExecutionContext sContext = evalContext.getStatementContext();
    // Whether positions exist decides the path; on the measure-vector path cellRes is always null,
    // so the listener's end event receives null.
    boolean hasMeasureVectorEvaluation = sContext.getMeasureVectorsPositions() != null;
    if (hasMeasureVectorEvaluation) {
      cellRes = computeCellPropertiesForMeasureVectors(context, rowIndex, cellTuple, cellSi, cellTuples, cellValue, result);
    } else {
      // -1 marks a cell that belongs to no measure-vector position.
      cellRes = computeCellProperties(context, rowIndex, cellTuple, cellSi, cellTuples, cellValue, result, -1);
    }

    if (instrExecListener != null) {
      instrExecListener.endCellValueEval(cellSi, cellRes);
    }
  }

  /**
   * Normally exactly one field is set; if getCellValue returned null without throwing, both stay
   * null and the later consistency checks throw a RuntimeException.
   */
  private CellValue computeCellValue(GFCellEvalContext context, GFCellTupleEvaluator evaluator, OlapTuple cellTuple) {
    CellValue value = new CellValue();
    try {
      value.cellValueAsScalar = evaluator.getCellValue(context, cellTuple);
    } catch (OlapException err) {
      value.cellValueAsError = err;
    }
    return value;
  }

  /**
   * Always returns null, because every branch adds its cells to the result itself through
   * computeCellProperties.
   */
  @Nullable
  private OlapEvalResultCellValue computeCellPropertiesForMeasureVectors(GFCellEvalContext context, int rowIndex,
                                                                         OlapTuple cellTuple, OlapEvalResultSi cellSi,
                                                                         OlapTuple[] cellTuples, CellValue cellValue,
                                                                         IOlapEvalResult result) {
    OlapScalarEntity cellValueAsScalar = cellValue.cellValueAsScalar;
    OlapException cellValueAsError = cellValue.cellValueAsError;
    if (cellValueAsScalar == null && cellValueAsError == null) {
      throw new RuntimeException("internal error: inconsistent cell evaluation");
    }

    boolean isMeasureVector = cellTuple.isMeasureVector();

    // A measure-vector tuple is handled in one of three ways, depending on whether the value is an
    // error, an MDX null, or a vector entity.
    if (isMeasureVector) {
      // The single error is copied to every position; for a vector of size 3, three cells are
      // added with positions 0, 1 and 2, each carrying the same error.
      if (cellValueAsError != null) {
        OlapCellMeasureVectorsPositions measureVectorPositions = context.getStatementExecutionContext().getMeasureVectorsPositions();
        for (int ii = 0; ii < cellTuple.getMeasureVectorSize(); ii++) {
          OlapCellMeasureVectorsPositions.CellInfo cellInfo = measureVectorPositions.adjustCellInformation(cellSi, cellTuples, cellTuple, ii);
          computeCellProperties(context, rowIndex, cellInfo.cellTuple, cellInfo.cellSi, cellInfo.cellTuples,
              new CellValue(cellValueAsError), result, ii);
        }
        return null;
      }

      // The scalar cannot be null here, because the error is null and the both-null case has
      // already thrown; an MDX null becomes one empty cell per position.
      if (cellValueAsScalar.isMdxNull()) {
        OlapCellMeasureVectorsPositions measureVectorPositions = context.getStatementExecutionContext().getMeasureVectorsPositions();
        for (int ii = 0; ii < cellTuple.getMeasureVectorSize(); ii++) {
          OlapCellMeasureVectorsPositions.CellInfo cellInfo = measureVectorPositions.adjustCellInformation(cellSi, cellTuples, cellTuple, ii);
          computeCellProperties(context, rowIndex, cellInfo.cellTuple, cellInfo.cellSi, cellInfo.cellTuples,
              new CellValue(OlapEmptyEntity.INSTANCE), result, ii);
        }
        return null;
      }

      // The loop length comes from the entity array, not from getMeasureVectorSize; errors are
      // optional, and index ii pairs each entity with its error when an error array exists.
      if (cellValueAsScalar instanceof OlapCellMeasureVectorScalarEntity) {
        OlapCellMeasureVectorsPositions measureVectorPositions = context.getStatementExecutionContext().getMeasureVectorsPositions();
        OlapScalarEntity[] cellValueAsScalars = ((OlapCellMeasureVectorScalarEntity) cellValueAsScalar).getEntities();
        OlapException[] cellValueAsErrors = ((OlapCellMeasureVectorScalarEntity) cellValueAsScalar).getErrors();
        for (int ii = 0; ii < cellValueAsScalars.length; ii++) {
          OlapScalarEntity cellValueAsScalar_ = cellValueAsScalars[ii];
          OlapException cellValueAsError_ = cellValueAsErrors != null ? cellValueAsErrors[ii] : null;
          OlapCellMeasureVectorsPositions.CellInfo cellInfo = measureVectorPositions.adjustCellInformation(cellSi, cellTuples, cellTuple, ii);
          computeCellProperties(context, rowIndex, cellInfo.cellTuple, cellInfo.cellSi, cellInfo.cellTuples,
              new CellValue(cellValueAsScalar_, cellValueAsError_), result, ii);
        }
        return null;
      }

      // Any other scalar type for a measure-vector tuple is treated as an internal inconsistency.
      throw new RuntimeException("internal error: inconsistent measures-vector cell evaluation");
    }

    // A non-vector tuple that is not KO still has its coordinates adjusted, using index 0, but it
    // is evaluated with position -1.
    if (!cellTuple.isKO()) {
      OlapCellMeasureVectorsPositions measureVectorPositions = context.getStatementExecutionContext().getMeasureVectorsPositions();
      OlapCellMeasureVectorsPositions.CellInfo cellInfo = measureVectorPositions.adjustCellInformation(cellSi, cellTuples, cellTuple, 0);
      computeCellProperties(context, rowIndex, cellInfo.cellTuple, cellInfo.cellSi, cellInfo.cellTuples,
          new CellValue(cellValueAsScalar, cellValueAsError), result, -1);
      return null;
    }

    // KO tuples are added with their original tuple, cell index and tuples, without adjustment.
    computeCellProperties(context, rowIndex, cellTuple, cellSi, cellTuples,
        new CellValue(cellValueAsScalar, cellValueAsError), result, -1);
    return null;
  }

  /**
   * The try/finally restores position -1 even if property evaluation or addCellValue throws, so a
   * later cell never inherits a stale position.
   */
  private OlapEvalResultCellValue computeCellProperties(GFCellEvalContext context, int rowIndex, OlapTuple cellTuple,
                                                        OlapEvalResultSi cellSi, OlapTuple[] cellTuples,
                                                        CellValue cellValue, IOlapEvalResult result, int measureVectorPos) {
    context.setupCellMeasureVectorPos(measureVectorPos);
    try {
      OlapEvalResultCellValue cellRes = evalCellProperties(context, cellSi, cellValue);
      OlapSelectStatementExecutionContext sContext = context.getStatementContext();
      result.addCellValue(sContext.asExceptionContext(), rowIndex, cellTuples, cellRes);
      return cellRes;
    } finally {
      context.setupCellMeasureVectorPos(-1);
    }
  }

  /**
   * If both fields are set, as can happen with a vector entity, the scalar wins and the error is
   * ignored.
   */
  private OlapEvalResultCellValue evalCellProperties(GFCellEvalContext context, OlapEvalResultSi cellSi,
                                                     CellValue cellValue) {
    OlapScalarEntity cellValueAsScalar = cellValue.cellValueAsScalar;
    OlapException cellValueAsError = cellValue.cellValueAsError;
    if (cellValueAsScalar == null && cellValueAsError == null) {
      throw new RuntimeException("internal error: inconsistent cell evaluation");
    }

    OlapEvalResultCellValue resCellValue;

    if (cellValueAsScalar != null) {
      resCellValue = new OlapEvalResultCellScalarValue(cellSi, cellValueAsScalar);
    } else {
      resCellValue = new OlapEvalResultCellErrorValue(cellSi, cellValueAsError);
    }

    // With non-empty active, empty cells skip property evaluation, so their property values are
    // never set here.
    if (context.isNonEmptyActive()) {
      if (!resCellValue.isEmpty()) {
        evalCellProperties(context, resCellValue);
      }
    } else {
      evalCellProperties(context, resCellValue);
    }

    // The cell measure is attached in every case, after any property evaluation.
    OlapMember cellMeasure = context.getCellMeasure();
    resCellValue.attachCellMeasure(cellMeasure);

    return resCellValue;
  }

  /**
   * Evaluates the requested properties through GFCellPropertiesHelper against the built cell value
   * and stores the resulting array on it.
   */
  private void evalCellProperties(GFCellEvalContext context, OlapEvalResultCellValue cellValue) {
    List<OlapCellProperty> requestedCellProperties = context.getRequestedCellProperties();
    GFCellPropertyEvalContext propEvalContext = new GFCellPropertyEvalContext(context, requestedCellProperties, cellValue);
    OlapScalarEntity[] pValues = GFCellPropertiesHelper.evalRequestedCellProperties(propEvalContext);

    cellValue.setCellPropertyValues(pValues);
  }

  /**
   * Holds a cell's outcome as a scalar or an OlapException; the no-argument constructor leaves
   * both fields null for computeCellValue to fill.
   */
  private static class CellValue {

    @Nullable
    OlapScalarEntity cellValueAsScalar;
    @Nullable
    OlapException cellValueAsError;

    CellValue() {
    }

    CellValue(OlapScalarEntity cellValueAsScalar) {
      this.cellValueAsScalar = cellValueAsScalar;
    }

    CellValue(OlapException cellValueAsError) {
      this.cellValueAsError = cellValueAsError;
    }

    CellValue(@Nullable OlapScalarEntity cellValueAsScalar, @Nullable OlapException cellValueAsError) {
      this.cellValueAsScalar = cellValueAsScalar;
      this.cellValueAsError = cellValueAsError;
    }

  }
}
