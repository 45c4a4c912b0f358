/*
 * Built with no other evaluator, it answers getStaticEvaluator with itself and offers an empty
 * onSchemaUpdated hook.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

public class GFStaticTupleEvaluator extends GFAbstractTupleEvaluator<GFTupleEvaluator> {

  public GFStaticTupleEvaluator() {
    super(null);
  }

  @Override
  public GFStaticTupleEvaluator getStaticEvaluator() {
    return this;
  }

  // to override
  public void onSchemaUpdated() {
  }
}
