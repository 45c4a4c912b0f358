/*
 * Inherits all tuple evaluation unchanged, wraps a statement evaluator, and refuses parallel
 * lambda processing.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFCellPropertiesTupleEvaluator extends GFAbstractTupleEvaluator<GFStatementTupleEvaluator> {
    public GFCellPropertiesTupleEvaluator(final GFStatementTupleEvaluator other) {
        super(other);
    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        return false;
    }
}
