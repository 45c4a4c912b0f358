/*
 * Passes a given GFStatementTupleEvaluator to the GFAbstractTupleEvaluator constructor, adding no
 * behaviour.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFSlicerTupleEvaluator extends GFAbstractTupleEvaluator<GFStatementTupleEvaluator> {

  public GFSlicerTupleEvaluator(GFStatementTupleEvaluator other) {
    super(other);
  }
}
