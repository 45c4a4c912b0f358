/*
 * Passes a given GFStaticTupleEvaluator to the GFAbstractTupleEvaluator constructor, adding no
 * behaviour.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFStatementTupleEvaluator extends GFAbstractTupleEvaluator<GFStaticTupleEvaluator> {

  public GFStatementTupleEvaluator(GFStaticTupleEvaluator other) {
    super(other);
  }
}
