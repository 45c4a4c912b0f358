/*
 * Unary minus as a singleton operator with two meanings. A scalar operand is negated through
 * OlapScalarOperators.unaryMinus, and an operand usable as a set becomes its complement through
 * OlapSetComplementFunction. The value test runs first, so an operand that passes
 * isToValueApplicable is never complemented, even if it could also be a set. An MDX null operand
 * yields an empty entity.
 */
package rallemex.iccube.olap.eval.operator.unary.ops;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.set.OlapSetComplementFunction;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.operator.unary.OlapUnaryOperator;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapUnaryMinusOperator extends OlapUnaryOperator {

    public static final OlapUnaryMinusOperator INSTANCE = new OlapUnaryMinusOperator();

    private OlapUnaryMinusOperator() {
        super(OlapOperatorName.UNARY_MINUS);
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode operand) throws OlapNonEmptyBehaviorException {
        // Passes through the operand node's own non-empty behavior, which matches executeForNull
        // turning an empty operand into an empty result.
        return operand.nonEmptyBehavior(context);
    }

    @Override
    protected OlapEntity executeForEntity(GFContext context, GFTupleEvaluator evaluator, OlapEntity operand) {
        if (operand.isToValueApplicable(context, evaluator)) {
            try {
                OlapScalarEntity value = operand.toValue(context, evaluator);
                return OlapScalarOperators.unaryMinus(value);
            } catch (OlapScalarMissingOperatorException e) {
                // falls through to the syntax error below
            }
        } else if (operand.isToSetApplicable(context.getPrepareContext())) {
            return OlapSetComplementFunction.INSTANCE.complement(context.getPrepareContext(), operand);
        }
        // Reached when the operand is neither a value nor a set, or when toValue or unaryMinus
        // throws the missing-operator exception. The set branch is not tried after such an
        // exception.
        return onOperatorSyntaxError(context, operand);
    }

    @Override
    protected OlapEntity executeForNull() {
        return asEmpty();
    }

}
