/*
 * Sums all argument values with the scalar sum operator, but gives an MDX null result as soon as
 * any argument is MDX null. Arguments are read in order, and those after the first null are not
 * evaluated. Non-empty behavior is built by the addN operator over the same argument nodes.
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
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class GFAddNFunctionCallNode extends GFMathFunctionCallNode {
    public GFAddNFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context)
            throws OlapNonEmptyBehaviorException {
        // Built by the addN operator over every argument node.
        return S_NonEmptyBehaviorOperator.addN(context, this.args);
    }

    @Override
    protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache) {
        // Starting from the empty entity means the first sum yields the first argument's value.
        OlapScalarEntity current = OlapEmptyEntity.INSTANCE;
        for (int ii = 0; ii < this.args.length; ++ii) {
            OlapScalarEntity val = this.toValue(context, cache, ii);
            // Example with arguments 2, null and 5: the second read returns null at once, so the
            // third argument is never evaluated and the result is null, not 7.
            if (val.isMdxNull()) {
                return asNull();
            }
            current = OlapScalarOperators.sum(current, val);
        }

        // A total that is itself MDX null is returned through asNull() rather than as is.
        return !current.isMdxNull() ? current : asNull();
    }
}
