/*
 * Computes the relative change of a value against a base as value / base minus one. For example,
 * 150 against 100 gives 1.5 + (-1) = 0.5. A null value, or a base that is null or numerically
 * zero, short-circuits to the null result built from argument index 2 instead of dividing.
 * Non-empty behavior is delegated to the percN operator helper over the same argument nodes.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class GFPercNFunctionCallNode extends GFMathFunctionCallNode
	{
	/**
	 * Added to the quotient rather than subtracted, so the final step goes through the scalar sum
	 * operator.
	 */
	private static final OlapNumericEntity MINUS_ONE = new OlapNumericEntity(-1.0D, true);

	public GFPercNFunctionCallNode(boolean markedForValueEvaluation,
									OlapFunctionCallInstr functionCallInstr,
									OlapInstr[] functionCallArgInstrs,
									OlapFunction function,
									GFNode[] args)
		{
		super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
		}

	@Override
	public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException
		{
		return S_NonEmptyBehaviorOperator.percN(context, args);
		}

	@Override
	protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache)
		{
		OlapScalarEntity val1 = toValue(context, cache, 0);
		// The first value is checked before the base is evaluated, so a null first argument skips
		// evaluating the base entirely.
		if( val1.isMdxNull() )
			return asNull(context, cache, 2);

		OlapScalarEntity val2 = toValue(context, cache, 1);
		// Only numeric bases are tested for zero; a base of another scalar type goes straight to
		// the divide operator.
		if( val2.isMdxNull() || (val2 instanceof OlapNumericEntity && ((OlapNumericEntity) val2).doubleValue() == 0) )
			return asNull(context, cache, 2);

		OlapScalarEntity res = OlapScalarOperators.sum(OlapScalarOperators.divide(val1, val2), MINUS_ONE);
		return res;
		}

	}
