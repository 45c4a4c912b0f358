/*
 * Set evaluator that answers the empty entity for every tuple and has nothing to release when
 * evaluation ends.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors.lambda;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;

public class GFEmptySetEvaluator
		extends GFSetEvaluator {
	public GFEmptySetEvaluator(GFContext context, GFLambdaTupleEvaluator evaluator) {
		super(context);
	} // GFEmptySetEvaluator

	@Override
	public void onFinally() {
		// Nothing to do
	} // onFinally

	@Override
	public OlapScalarEntity getValue(OlapTuple iTuple) {
		// The tuple is ignored; every call returns the same shared empty instance.
		return OlapEmptyEntity.INSTANCE;
	} // getValue
} // GFEmptySetEvaluator
