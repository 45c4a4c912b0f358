/*
 * Evaluates a coalesce-empty call by running the argument nodes in order and returning the first
 * one whose value is not MDX null, or the shared empty entity when every argument is null. Each
 * argument is turned into a scalar before the test. A non-scalar argument goes to the inherited
 * type-mismatch handler. The non-empty behaviour used when planning is built from the same
 * argument nodes by the coalesce-empty operator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class GFCoalesceEmptyFunctionCallNode extends GFMathFunctionCallNode {

    public GFCoalesceEmptyFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.coalesceEmpty(context, args);
    }

    @Override
    protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache) {
        // Arguments are evaluated lazily, left to right. For args yielding null, 5, 7 the loop
        // returns 5 at i = 1, and the third node is never executed.
        for (int i = 0; i < args.length; i++) {
            OlapEntity value = asValue(context, cache, i);
            // The null test is repeated here because a scalar from toValue can itself be MDX null,
            // so such an argument is skipped as well.
            if (!value.isMdxNull()) {
                return value;
            }
        }
        // This is reached when there are no arguments or all of them are null.
        return OlapEmptyEntity.INSTANCE;
    }

    /**
     * Executes argument argNb and returns either the null entity unchanged, its scalar value, or
     * whatever the mismatch handler returns.
     */
    private OlapEntity asValue(GFContext context, GFTupleEvaluator cache, int argNb) {
        GFNode arg = args[argNb];
        OlapEntity entity = arg.execute(context, cache);
        if (entity.isMdxNull()) {
            return entity;
        } else if (entity.isToValueApplicable(context, cache)) {
            OlapScalarEntity value = entity.toValue(context, cache);
            return value;
        } else {
            // The argument index is passed as text and "scalar" is the expected type name, so the
            // error names the offending position and its actual friendly type.
            return onFunctionArgTypeMismatchError(context.getPrepareContext(), String.valueOf(argNb), "scalar", entity.getFriendlyTypeName());
        }
    }

}
