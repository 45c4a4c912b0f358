/*
 * Set evaluator that computes a value through the lambda tuple evaluator, using the lambda tuple
 * and empty-evaluation flag fixed at construction; it has nothing to release when evaluation ends.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors.lambda;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;

public class GFRawSetEvaluator
		extends GFSetEvaluator {
	private final GFLambdaTupleEvaluator evaluator;
	private final OlapTuple lambdaTuple;
	private final boolean noEmptyEvaluation;

	public GFRawSetEvaluator(
			GFContext context,
			GFLambdaTupleEvaluator evaluator,
			OlapTuple lambdaTuple,
			boolean noEmptyEvaluation) {
		super(context);
		this.evaluator = evaluator;
		this.lambdaTuple = lambdaTuple;
		this.noEmptyEvaluation = noEmptyEvaluation;
	} // GFRawSetEvaluator

	@Override
	public void onFinally() {
		// Nothing to do
	} // onFinally

	@Override
	public OlapScalarEntity getValue(OlapTuple iTuple) {
		// The value is computed from the stored lambda tuple, not from the tuple passed in, so the
		// result follows whatever that lambda tuple holds at call time.
		OlapScalarEntity value = evaluator.computeFactsTuple(context, lambdaTuple, noEmptyEvaluation);
		return value;
	} // getValue
} // GFRawSetEvaluator
