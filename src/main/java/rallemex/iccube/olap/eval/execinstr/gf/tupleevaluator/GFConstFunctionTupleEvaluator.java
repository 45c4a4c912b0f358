/*
 * Uses the inherited tuple evaluation unchanged, built on a static tuple evaluator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFConstFunctionTupleEvaluator extends GFAbstractTupleEvaluator<GFStaticTupleEvaluator> {
    public GFConstFunctionTupleEvaluator(final GFStaticTupleEvaluator other) {
        super(other);
    }
}
