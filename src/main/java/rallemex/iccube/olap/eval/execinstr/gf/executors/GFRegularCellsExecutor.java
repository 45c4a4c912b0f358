/*
 * Prepares the cell combinations for a select's regular cell evaluation. OlapCellProcessorFactory
 * builds a processor from the statement context and the inherited flags and axis sets, and the
 * processor turns the result into a combination iterator. For tidy evaluation the iterator is
 * returned as is. Otherwise the first combination is checked. The method returns null when there
 * is no combination or when its cell indexes mark it as empty; in the empty case it first copies
 * the axis tuples into the result.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.facts.cells.processor.IOlapCellProcessor;
import rallemex.iccube.olap.eval.facts.cells.processor.OlapCellMeasureVectorsPositions;
import rallemex.iccube.olap.eval.facts.cells.processor.OlapCellProcessorFactory;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.select.OlapSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFRegularCellsExecutor extends GFCellsExecutor {

    public GFRegularCellsExecutor(OlapSelectStatementExecutionContext sContext, OlapMdxExecutionPermit permit,
                                  OlapSelectInstr selectInstr, boolean isEvalOrdinalOnly, boolean[] hasNonEmpties,
                                  OlapTupleSet<OlapTuple>[] axesAsSets, List<OlapCellProperty> requestedCellProperties) {
        super(sContext, permit, selectInstr, isEvalOrdinalOnly, hasNonEmpties, axesAsSets, requestedCellProperties);
    }

    @Override
    @Nullable
    protected IOlapCombinationIterator<OlapTuple> setupCellsIterator(IOlapEvalResult result) {
        boolean forTidyEvaluation = result.isForTidyEvaluation();
        OlapLoggers.MDX_EVALUATION.debug("[mdx] setup cells iterator [tidy:" + forTidyEvaluation + "]");

        // Tidy mode, ordinal-only evaluation, per-axis non-empty flags and the active non-empty
        // state all select the processor that is built.
        IOlapCellProcessor processor = OlapCellProcessorFactory.create(sContext, forTidyEvaluation, isEvalOrdinalOnly, axesAsSets,
            hasNonEmpties, isNonEmptyActive);
        IOlapCombinationIterator<OlapTuple> cellTuples = processor.process(result);

        if (result.isForTidyEvaluation()) {
            return cellTuples;
        }

        // Resetting makes next() return the first combination, which is inspected below.
        cellTuples.reset();
        OlapTuple[] cellTuple = cellTuples.next();
        if (cellTuple == null) {
            return null;
        }
        int[] cellSis = cellTuples.Si();
        // An empty combination means no cell is evaluated, yet each axis's tuples still reach the
        // result.
        if (isEmptyCombinations(cellSis)) {
            // No cell to evaluate: only the axes tuples are added to the result.
            OlapCellMeasureVectorsPositions measureVectorsPositions = sContext.getMeasureVectorsPositions();
            int axisCount = cellTuples.axisCount();
            for (int axis = 0; axis < axisCount; axis++) {
                List<OlapTuple> axisTuples = cellTuples.extractAxis(axis);
                if (measureVectorsPositions != null) {
                    // With measure-vector positions, axis tuples are adjusted the same way cell
                    // coordinates are in GFRegularCellTask.
                    axisTuples = measureVectorsPositions.adjustAxisTuples(axisTuples);
                }
                result.addAxisTuples(axis, axisTuples);
            }
            return null;
        }

        // The hierarchy-usage check runs once, on the first combination only.
        selectInstr.assertHierarchyUsage(sContext, cellTuple);

        return cellTuples;
    }

    /**
     * Returns true as soon as any index is -1; for example {3, -1} gives true, while {0, 5} and an
     * empty array give false.
     */
    public static boolean isEmptyCombinations(int[] cellSis) {
        for (int si : cellSis) {
            if (si == -1) {
                return true;
            }
        }
        return false;
    }

}
