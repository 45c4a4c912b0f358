/*
 * Builds a cell processor without the fast NON EMPTY path. Each axis keeps its own iterator and
 * tuple dimensionality, and each axis NON EMPTY flag is passed through unchanged. The class cannot
 * be instantiated.
 */
package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

public abstract class OlapCellProcessorRegularFactory {
    private OlapCellProcessorRegularFactory() {
    }

    /**
     * The axis dimensionality is passed as the iterator returns it, which may be null. The global
     * hasNonEmpty flag goes unchanged to the processor.
     */
    public static IOlapCellProcessor create(OlapSelectStatementExecutionContext context, boolean forTidyEvaluation, boolean isEvalOrdinalOnly, OlapTupleSet<OlapTuple>[] axisSets, boolean[] hasNonEmpties, boolean hasNonEmpty) {
        var axes = new OlapCellAxis[axisSets.length];
        for (int axis = 0 ; axis < axes.length ; axis++) {
            var axisHasNonEmpty = hasNonEmpties[axis];
            OlapTupleSet<OlapTuple> axisSet = axisSets[axis];
            var axisIterator = axisSet.getIterator(false);
            var axisTupleDimensionality = axisIterator.getTupleDimensionality();

            // no fast NON EMPTY optimization here
            //----------------------------------------------------------------------
            axes[axis] = new OlapCellAxis(axis, axisHasNonEmpty, axisIterator, false, axisTupleDimensionality);
        }
        return IOlapCellProcessor.create(context, forTidyEvaluation, isEvalOrdinalOnly, axes, hasNonEmpty);
    }
}
