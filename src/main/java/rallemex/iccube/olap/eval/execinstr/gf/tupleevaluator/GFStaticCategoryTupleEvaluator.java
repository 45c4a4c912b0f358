/*
 * Passes a given GFStaticTupleEvaluator to the GFAbstractTupleEvaluator constructor, adding no
 * behaviour of its own.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFStaticCategoryTupleEvaluator extends GFAbstractTupleEvaluator<GFStaticTupleEvaluator> {

  public GFStaticCategoryTupleEvaluator(GFStaticTupleEvaluator other) {
    super(other);
  }
}
