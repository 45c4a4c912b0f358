/*
 * Cells executor for a query without axes: its combination iterator yields a single combination,
 * made only of the blank tuple, so the evaluation covers exactly one cell. The iterator reports
 * zero axes, and any attempt to extract an axis throws.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.select.OlapSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFNoAxisCellsExecutor extends GFCellsExecutor {

    /**
     * No axis result.
     */
    public GFNoAxisCellsExecutor(OlapSelectStatementExecutionContext sContext, OlapMdxExecutionPermit permit,
                                 OlapSelectInstr selectInstr, boolean isEvalOrdinalOnly, boolean[] hasNonEmpties,
                                 OlapTupleSet<OlapTuple>[] axesAsSets, List<OlapCellProperty> requestedCellProperties) {
        super(sContext, permit, selectInstr, isEvalOrdinalOnly, hasNonEmpties, axesAsSets, requestedCellProperties);
    }

    @Nullable
    @Override
    protected IOlapCombinationIterator<OlapTuple> setupCellsIterator(IOlapEvalResult result) {
        // A new single-cell iterator per call, whatever the result holds.
        return new SingleCellCombinationIterator();
    }

    /**
     * Iterator iterating exactly once.
     */
    static class SingleCellCombinationIterator implements IOlapCombinationIterator<OlapTuple> {
        /**
         * One shared array, returned by every next() call on every instance, so callers must not
         * change it.
         */
        final static OlapTuple[] INSTANCE = new OlapTuple[] {
                OlapBlankTuple.INSTANCE
        };
        /**
         * Set once next() has produced the combination; reset clears it.
         */
        boolean done;

        SingleCellCombinationIterator() {
            // Starting in the reset state makes the first next() return the combination.
            reset();
        }

        @Override
        public void reset() {
            done = false;
        }

        @Nullable
        @Override
        public OlapTuple[] next() {
            // After the first call, next() returns null until reset is called again.
            if (done) {
                return null;
            } else {
                done = true;

                return INSTANCE;
            }
        }

        @Nullable
        @Override
        public int[] Si() {
            // Each call allocates a new one-element array holding zero.
            return new int[] {
                    0
            };
        }

        @Override
        public int axisCount() {
            // Zero axes, matching a query that has none.
            return 0;
        }

        @Override
        public List<OlapTuple> extractAxis(int axis) {
            // There is no axis to extract, so every call throws and includes the requested axis in
            // the message.
            throw new RuntimeException("internal error: inconsistent usage of no-axis cell iterator (" + axis + ")");
        }

        @Override
        public boolean isCombination() {
            return false;
        }
    }
}
