/*
 * Stores an empty value for a cell without evaluating it. For its one cell, the task writes the
 * shared empty entity and a one-slot property array into the shared result. The optional
 * listener's begin and end events wrap that write. It overrides the doExecute step of GFCellTask,
 * and GFOrdinalCellTaskFactory creates one such task per cell.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellScalarValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.context.OlapCellEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

public class GFOrdinalCellTask extends GFCellTask {

  public GFOrdinalCellTask(OlapCellsEvaluationContext cellsEvalContext, IOlapEvalResult result,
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

    // The value is always the shared empty entity, so no tuple evaluator or GF cell context is
    // built for this cell.
    OlapEvalResultCellValue cellRes = new OlapEvalResultCellScalarValue(cellSi, OlapEmptyEntity.INSTANCE);
    // The property array has a single slot that stays null; nothing here evaluates requested
    // properties, unlike the regular task.
    cellRes.setCellPropertyValues(new OlapScalarEntity[1]);

    OlapSelectStatementExecutionContext sContext = evalContext.getStatementContext();
    result.addCellValue(sContext.asExceptionContext(), rowIndex, cellTuples, cellRes);

    if (instrExecListener != null) {
      instrExecListener.endCellValueEval(cellSi, cellRes);
    }
  }

}
