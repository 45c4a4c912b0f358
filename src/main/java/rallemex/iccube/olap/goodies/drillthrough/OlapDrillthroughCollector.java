package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.Collections;
import java.util.List;

/**
 * A {@link OlapDrillthroughCollector} is in charge of collecting drillthrough rows from cell-evaluation.
 * <p>
 * Any {@link OlapDrillthroughCollector} transfers collected rows to specific collector logic depending cell evaluation (multi-cell and/or calc-member).
 */
public class OlapDrillthroughCollector
{
    /**
     * One lock guards the collector logic and both flags, so every public entry point that reads
     * or changes them synchronizes on it.
     */
    private final Object globalLOCK = new Object();

    private final OlapSelectStatementExecutionContext executionContext;
    private final int maxRowCount;
    private final List<OlapDrillthroughReturn> requestedReturns;

    private OlapDrillthroughCollectorLogic collectorLogic;

    /**
     * True if any called {@link #onMultiCellsEvaluationStarted()}
     * In that case, a {@link OlapMultiMeasuresDrillthroughCollectorLogic} instance is used
     * and rows are collected for all measures
     * <p>
     * False if no called {@link #onMultiCellsEvaluationStarted()}
     * In that case, unless a calc-member is evaluated, a {@link OlapSingleMeasureDrillthroughCollectorLogic} instance is used
     */
    private boolean multiCellEvaluation;
    /**
     * True until the first {@link #collectRange} call
     */
    private boolean firstCollection;

    /**
     * @param executionContext  The DRILLTHROUGH execution-context
     */
    public OlapDrillthroughCollector(final OlapSelectStatementExecutionContext executionContext, final int maxRowCount, final List<OlapDrillthroughReturn> requestedReturns)
    {
        this.executionContext = executionContext;
        this.maxRowCount = maxRowCount;
        this.requestedReturns = requestedReturns;

        multiCellEvaluation = false;
        firstCollection = true;
    }

    public OlapDrillthroughCollection getCollection()
    {
        synchronized (globalLOCK) {
            // Nothing was collected when no range reached collectRange, so an empty collection
            // with no columns and zero rows is returned instead of failing.
            if (collectorLogic == null) {
                OlapDrillthroughCollectionHeader header = new OlapDrillthroughCollectionHeader(List.of());
                return new OlapDrillthroughCollection(executionContext, maxRowCount, header, Collections.emptyList(), 0);
            }
            return collectorLogic.getCollection();
        }
    }
    /**
     * Intentionally empty: single-cell evaluation needs no state change, because the
     * single-measure logic is the default.
     */
    public void onCellsEvaluationStarted()
    {
    }
    public void onMultiCellsEvaluationStarted()
    {
        synchronized (globalLOCK) {
            // This must be set before the first collectRange call, because the logic type is
            // chosen only once, on first collection.
            multiCellEvaluation = true;
        }
    }
    public void onCellsEvaluationDone()
    {
        synchronized (globalLOCK) {
            if (collectorLogic != null) {
                collectorLogic.onCellsEvaluationDone();
            }
        }
    }

    /**
     * Called on evaluated cells during cell-evaluation.
     * <p>
     * The {@link #collectorLogic} is initialized with the first evaluated cell information
     *
     * @param context            The current {@link GFContext}.
     * @param partition          The current fact cube partition.
     * @param column             The column used to evaluate
     * @param startRowId         The start row id
     * @param endRowId           The end row id
     */
    public void collectRange(final GFContext context, final IOlapFactPartitionForDrillthrough partition, final OlapScalarEntityFactColumn column, final int startRowId, final int endRowId)
    {
        // Checked before taking the lock, so a call from outside cell-evaluation fails without
        // touching the collector state.
        if (!context.isCellEvaluation())
            throw new CdProgrammingException("internal error: drillthrough outside cell-evaluation!");

        synchronized (globalLOCK) {
            // The logic is created once, from the first collected cell, and later ranges reuse it
            // even if their context differs.
            if (firstCollection) {
                setupCollectorLogic(context, partition, column);
                firstCollection = false;
            }
            collectorLogic.collectRange(context, partition, column, startRowId, endRowId);
        }
    }
    private void setupCollectorLogic(final GFContext context, final IOlapFactPartitionForDrillthrough partition, final OlapScalarEntityFactColumn column)
    {
        boolean isCalcMember = context.getCurrentCalcMemberForDrillthrough() != null;

        // Single-measure logic only when no multi-cell evaluation was announced and the first cell
        // is not a calc-member; either of them switches to multi-measures logic.
        if (!multiCellEvaluation && ! isCalcMember) {
            collectorLogic = new OlapSingleMeasureDrillthroughCollectorLogic(executionContext, maxRowCount, requestedReturns);
        }
        else {
            collectorLogic = new OlapMultiMeasuresDrillthroughCollectorLogic(executionContext, maxRowCount, requestedReturns);
        }
        collectorLogic.onCellsEvaluationStarted(context, partition, column);
    }
}
