/*
 * Supplies GFOrdinalCellTask instances to the GFCellTaskFactory base. createNextTask receives the
 * shared context, result and cell iterator plus one cell's row index, cell index and tuples, and
 * wraps them unchanged in a new task.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;

public class GFOrdinalCellTaskFactory extends GFCellTaskFactory {

  /**
   * The constructor is protected, so only this package or subclasses can create this factory,
   * while GFRegularCellTaskFactory's is public.
   */
  protected GFOrdinalCellTaskFactory(OlapCellsEvaluationContext cellsEvalContext, IOlapEvalResult result,
                                     IOlapCombinationIterator<OlapTuple> cells) {
    super(cellsEvalContext, result, cells);
  }

  @Override
  protected IOlapFactsCellEvaluationTask createNextTask(OlapCellsEvaluationContext cellsEvalContext,
                                                        IOlapEvalResult result, IOlapCombinationIterator<OlapTuple> cells,
                                                        int rowIndex, OlapEvalResultSi cellSi, OlapTuple[] cellTuples) {
    // Each call builds a fresh task and keeps no state between calls.
    return new GFOrdinalCellTask(cellsEvalContext, result, cells, rowIndex, cellSi, cellTuples);
  }

}
