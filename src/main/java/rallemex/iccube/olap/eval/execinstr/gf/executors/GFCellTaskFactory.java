/*
 * Turns a combination iterator into a stream of cell tasks, one per combination, using a one-step
 * look-ahead. init must run first: it resets the iterator and reads the first combination. Each
 * nextTask call snapshots the current row index, Si and tuples, advances the iterator, and returns
 * a subclass-built task, or null once no combination is left. The statement context is told that
 * multi-cell evaluation started only when a second combination exists.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

public abstract class GFCellTaskFactory extends OlapFactsCellEvaluationTaskFactory {
  private final OlapCellsEvaluationContext cellsEvalContext;

  private final IOlapEvalResult result;
  private final IOlapCombinationIterator<OlapTuple> cells;

  /**
   * Look-ahead: the combination the next task will use; null means the iterator is exhausted and
   * nextTask returns null.
   */
  private OlapTuple[] nextCellTuples;

  private boolean first;

  protected GFCellTaskFactory(OlapCellsEvaluationContext cellsEvalContext, IOlapEvalResult result,
                              IOlapCombinationIterator<OlapTuple> cells) {
    super(cellsEvalContext.getStatementContext());
    this.cellsEvalContext = cellsEvalContext;
    this.result = result;
    this.cells = cells;
  }

  @Override
  public void init() {
    super.init();
    cells.reset();
    nextCellTuples = cells.next();
    first = true;
  }

  @Nullable
  @Override
  protected IOlapFactsCellEvaluationTask nextTask() {
    // Also covers an empty iterator: init leaves this null, so the first call already returns
    // null.
    if (nextCellTuples == null) {
      return null;
    }
    // Row index and Si are read before cells.next() because they describe the combination being
    // turned into a task, not the following one.
    int rowIndex = cells.rowIndex();
    OlapEvalResultSi cellSi = cloneCellSi(cells.Si());

    // The task gets its own array copy rather than the array held in nextCellTuples.
    OlapTuple[] cellTuples = cloneCellTuple(nextCellTuples);

    // Advancing now lets the first call see whether a second cell follows.
    nextCellTuples = cells.next();

    // Example: with a single combination nextCellTuples is null here and no notification is sent;
    // with three combinations onMultiCellsEvaluationStarted fires once, on the first call only.
    if (first) {
      if (nextCellTuples != null) {
        OlapSelectStatementExecutionContext sContext = cellsEvalContext.getStatementContext();
        sContext.onMultiCellsEvaluationStarted();
      }
      first = false;
    }

    IOlapFactsCellEvaluationTask task = createNextTask(cellsEvalContext, result, cells, rowIndex, cellSi,
        cellTuples);
    return task;
  }

  protected abstract IOlapFactsCellEvaluationTask createNextTask(OlapCellsEvaluationContext cellsEvalContext,
                                                                 IOlapEvalResult result,
                                                                 IOlapCombinationIterator<OlapTuple> cells,
                                                                 int rowIndex, OlapEvalResultSi cellSi, OlapTuple[] cellTuples);

  /**
   * int[].clone gives a separate Si array per task.
   */
  private static OlapEvalResultSi cloneCellSi(int[] si) {
    return new OlapEvalResultSi(si.clone());
  }

  /**
   * Shallow copy: the array is new but the OlapTuple elements are shared.
   */
  private static OlapTuple[] cloneCellTuple(OlapTuple[] cellTuples) {
    OlapTuple[] clone = new OlapTuple[cellTuples.length];
    System.arraycopy(cellTuples, 0, clone, 0, cellTuples.length);
    return clone;
  }
}
