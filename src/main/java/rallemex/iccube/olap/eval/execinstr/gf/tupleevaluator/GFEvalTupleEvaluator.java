/*
 * Uses the inherited tuple evaluation with no delegate evaluator at all.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFEvalTupleEvaluator extends GFAbstractTupleEvaluator<GFTupleEvaluator> {
    public GFEvalTupleEvaluator() {
        super(null);
    }
}
