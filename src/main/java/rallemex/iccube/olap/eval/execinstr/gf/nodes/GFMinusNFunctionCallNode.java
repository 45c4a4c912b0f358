/*
 * Node for a subtraction with an optional fallback: the first two arguments are converted to
 * scalars and subtracted. When either operand is MDX null, the result is the third argument's
 * value instead, or empty when there is no third argument. Its non-empty behavior is derived from
 * its argument nodes by S_NonEmptyBehaviorOperator.minusN.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

/**
 * <code>GFMinusNFunctionCallNode</code>
 */
public class GFMinusNFunctionCallNode extends GFMathFunctionCallNode {

    public GFMinusNFunctionCallNode( boolean markedForValueEvaluation,
                                     OlapFunctionCallInstr functionCallInstr,
                                     OlapInstr[] functionCallArgInstrs,
                                     OlapFunction function,
                                     GFNode[] args ) {
        super( markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args );
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior( S_NonEmptyBehaviorFactoryContext context )
            throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.minusN( context, args );
    }

    @Override
    protected OlapEntity doEvalX( GFContext context, GFTupleEvaluator cache ) {
        // when either operand is empty, the optional third argument is the result
        OlapScalarEntity val1 = toValue( context, cache, 0 );
        // The second operand is not evaluated when the first is already empty. Example: arguments
        // (empty, 4, 0) give 0, while (empty, 4) gives empty.
        if( val1.isMdxNull() ) {
            return asNull( context, cache, 2 );
        }
        OlapScalarEntity val2 = toValue( context, cache, 1 );
        if( val2.isMdxNull() ) {
            return asNull( context, cache, 2 );
        }
        // Reached only when both operands are non-null scalars; the arithmetic itself is done by
        // OlapScalarOperators.minus.
        OlapScalarEntity res = OlapScalarOperators.minus( val1, val2 );
        return res;
    }

}
