/*
 * Evaluates one query cell: the factory hands it the cell's axis tuples, row index and cell Si,
 * and execute turns them into a per-cell evaluation context before delegating. That method builds
 * the combined cell tuple from the axis tuples, registers it for drillthrough, tells the context a
 * new cell starts, then passes everything to the subclass's doExecute, which writes into the
 * shared result.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.context.OlapCellEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

public abstract class GFCellTask implements IOlapFactsCellEvaluationTask {
  protected final OlapCellsEvaluationContext cellsEvalContext;

  private final IOlapEvalResult result;
  private final IOlapCombinationIterator<OlapTuple> cells;

  private final int rowIndex;
  private final OlapEvalResultSi cellSi;

  private final OlapTuple[] cellTuples;

  public GFCellTask(OlapCellsEvaluationContext cellsEvalContext, IOlapEvalResult result,
                    IOlapCombinationIterator<OlapTuple> cells,
                    int rowIndex, OlapEvalResultSi cellSi, OlapTuple[] cellTuples) {
    this.cellsEvalContext = cellsEvalContext;
    this.result = result;
    this.cells = cells;
    this.rowIndex = rowIndex;
    this.cellSi = cellSi;
    this.cellTuples = cellTuples;
  }

  @Override
  public void execute() {
    OlapSelectStatementExecutionContext sContext = cellsEvalContext.getStatementContext();

    // Each execute builds its own cell context from the shared cells context, so per-cell settings
    // such as the drillthrough tuple belong to this call only.
    OlapCellEvaluationContext evalContext = new OlapCellEvaluationContext(cellsEvalContext);
    // The context's tuple filter is applied while merging the per-axis tuples into the single
    // tuple identifying this cell.
    OlapTuple cellTuple = OlapTupleFactory.instance(sContext, sContext.getTupleDimensionalityCache(), evalContext.getTupleFilter(),
        cellTuples);
    evalContext.setCellTupleForDrillthrough(cellTuple);
    // onNewCell gets the raw per-axis tuples and the cell's Si int array, not the merged tuple.
    evalContext.onNewCell(cellTuples, cellSi.getSi());

    doExecute(evalContext, rowIndex, cellTuple, cellSi, cellTuples, result);
  }

  /**
   * Subclasses compute the cell's value here; evalContext is already set up for this cell.
   */
  protected abstract void doExecute(OlapCellEvaluationContext evalContext, int rowIndex,
                                    OlapTuple cellTuple,
                                    OlapEvalResultSi cellSi, OlapTuple[] cellTuples,
                                    IOlapEvalResult result);
}
