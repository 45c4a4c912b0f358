/*
 * Drives cell evaluation for a select statement once its axes are known. evaluateCellValues asks
 * the subclass for a cell iterator, signals the end of axis processing, and if an iterator exists
 * brackets evaluation with started/done notifications. The cells are run by the statement's MDX
 * executors through a task factory chosen from the ordinal-only flag and whether any non-empty
 * filter is set; afterwards the result and the cells context are told evaluation finished.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.select.OlapSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class GFCellsExecutor {

	protected final OlapSelectStatementExecutionContext sContext;
  	protected final OlapSelectInstr selectInstr;
  
  	protected final boolean isEvalOrdinalOnly;
  	/**
  	 * Flags scanned by hasNonEmpty; any true entry makes non-empty processing active.
  	 */
  	protected final boolean[] hasNonEmpties;
  
  	protected final boolean isNonEmptyActive;
  	protected final OlapTupleSet<OlapTuple>[] axesAsSets;
  	protected final List<OlapCellProperty> requestedCellProperties;
  
  	private final OlapMdxExecutionPermit permit;

  	public GFCellsExecutor(OlapSelectStatementExecutionContext sContext,
         	OlapMdxExecutionPermit permit, OlapSelectInstr selectInstr,
         	boolean isEvalOrdinalOnly, boolean[] hasNonEmpties, 
         	OlapTupleSet<OlapTuple>[] axesAsSets,
         	List<OlapCellProperty> requestedCellProperties) {
    this.sContext = sContext;
    this.permit = permit;
    this.selectInstr = selectInstr;
    this.isEvalOrdinalOnly = isEvalOrdinalOnly;
    this.hasNonEmpties = hasNonEmpties;

    // Computed once in the constructor; an empty hasNonEmpties array gives false.
    isNonEmptyActive = hasNonEmpty();
    this.axesAsSets = axesAsSets;
    this.requestedCellProperties = requestedCellProperties;
  	}

  	public void evaluateCellValues(IOlapEvalResult result) {
    	IOlapCombinationIterator<OlapTuple> cellTuples = setupCellsIterator(result);
    	// onAxisEnd is signalled even when there are no cells to evaluate.
    	sContext.onAxisEnd();

    	if (cellTuples != null) {
      		sContext.onCellsEvaluationStarted(isEvalOrdinalOnly);
      		try {
        		evaluateCellValues(cellTuples, result);
      		} finally {
        		sContext.onCellsEvaluationDone();
      		}
    	}
  	}

  	/**
  	 * Returning null skips cell evaluation entirely; only onAxisEnd is signalled.
  	 */
  	@Nullable
  	protected abstract IOlapCombinationIterator<OlapTuple> setupCellsIterator(IOlapEvalResult result);

	/** Evalue les cellules. */
  	private void evaluateCellValues(IOlapCombinationIterator<OlapTuple> cells, IOlapEvalResult result) {
    	boolean forTidyEvaluation = result.isForTidyEvaluation();

    	OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell values [tidy:" + forTidyEvaluation + "]");

    	// One cells context is shared by every task the factory creates.
    	OlapCellsEvaluationContext cellsEvalContext = new OlapCellsEvaluationContext(sContext, isNonEmptyActive, requestedCellProperties);
    	OlapMdxExecutors executors = sContext.getMdxExecutors();

    	// The ordinal factory is used only when ordinals alone are requested and no non-empty
    	// filter applies; e.g. isEvalOrdinalOnly true with hasNonEmpties {false, true} still takes
    	// the regular factory.
    	if (isEvalOrdinalOnly && !isNonEmptyActive) {
      		executors.executeForCellsProcessing(sContext, new GFOrdinalCellTaskFactory(cellsEvalContext, result, cells), permit);
    	} else {
      		executors.executeForCellsProcessing(sContext, new GFRegularCellTaskFactory(cellsEvalContext, result, cells), permit);
    	}

    	// Runs after executeForCellsProcessing returns; the iterator's final row index and tidy
    	// row-limit flag are passed to the result.
    	result.onEvaluateCellValuesDone(cells.isTidyMaxRowCountReached(), cells.rowIndex());
    	cellsEvalContext.onCellValuesProcessed();
  	}

  	private boolean hasNonEmpty() {
    	for (boolean hasNonEmpty : hasNonEmpties) {
      		if (hasNonEmpty) {
        		return true;
      		}
    	}
    	return false;
  	}
}
