/*
 * Passes a given GFStaticTupleEvaluator to the GFAbstractTupleEvaluator constructor, adding no
 * behaviour.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFStaticSetTupleEvaluator extends GFAbstractTupleEvaluator<GFStaticTupleEvaluator> {

  public GFStaticSetTupleEvaluator(GFStaticTupleEvaluator other) {
    super(other);
  }
}
