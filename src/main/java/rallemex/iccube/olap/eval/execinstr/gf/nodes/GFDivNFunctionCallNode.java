/*
 * Evaluates a two-argument division. The first argument, the second argument, or a numeric second
 * argument equal to zero can each end evaluation through asNull instead of producing a quotient.
 * Otherwise both scalar values go to OlapScalarOperators.divide. Non-empty behavior is delegated
 * to S_NonEmptyBehaviorOperator.divN with all argument nodes.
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

public class GFDivNFunctionCallNode extends GFMathFunctionCallNode {

    public GFDivNFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args) {
        super(
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                args);
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        // Every argument node is passed, not only the first two.
        return S_NonEmptyBehaviorOperator.divN(context, args);
    }

    @Override
    protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache) {
        // The first argument is read before the second, so when it is null the second argument is
        // never evaluated.
        OlapScalarEntity val1 = toValue(context, cache, 0);
        if (val1.isMdxNull()) {
            return asNull(context, cache, 2);
        }

        OlapScalarEntity val2 = toValue(context, cache, 1);
        if (val2.isMdxNull()) {
            return asNull(context, cache, 2);
        } else if ((val2 instanceof OlapNumericEntity) && (((OlapNumericEntity) val2).doubleValue() == 0d)) {
            return asNull(context, cache, 2);
        }
        // Reached only when neither value is null and the second is not a numeric zero.
        OlapScalarEntity res = OlapScalarOperators.divide(val1, val2);
        return res;
    }
}
