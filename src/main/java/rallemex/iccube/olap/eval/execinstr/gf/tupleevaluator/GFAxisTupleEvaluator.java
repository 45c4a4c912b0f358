/*
 * Uses the inherited tuple evaluation unchanged, built on a statement-level tuple evaluator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFAxisTupleEvaluator extends GFAbstractTupleEvaluator<GFStatementTupleEvaluator> {
    public GFAxisTupleEvaluator(final GFStatementTupleEvaluator other) {
        super(other);
    }
}
