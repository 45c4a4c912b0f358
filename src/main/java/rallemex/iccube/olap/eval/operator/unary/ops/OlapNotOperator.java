/*
 * Logical NOT as a singleton unary operator. A scalar operand is converted to a value, tested with
 * OlapScalarOperators.isTrue, and negated into a boolean entity, while an MDX null operand yields
 * true. Operands that cannot become a value, or whose conversion or test throws the
 * missing-operator exception, end on the operator syntax error path.
 */
package rallemex.iccube.olap.eval.operator.unary.ops;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.operator.unary.OlapUnaryOperator;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapNotOperator extends OlapUnaryOperator {

    /**
     * The single shared instance; the private constructor keeps any other instance from being
     * made.
     */
    public static final OlapNotOperator INSTANCE = new OlapNotOperator();

    private OlapNotOperator() {
        super(OlapOperatorName.NOT);
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode operand) throws OlapNonEmptyBehaviorException {
        // Ignores the operand node and always returns S_NonEmptyBehavior.one(), which fits a null
        // operand giving true rather than empty.
        return S_NonEmptyBehavior.one();
    }

    @Override
    protected OlapEntity executeForEntity(GFContext context, GFTupleEvaluator evaluator, OlapEntity operand) {
        if (operand.isToValueApplicable(context, evaluator)) {
            try {
                OlapScalarEntity value = operand.toValue(context, evaluator);
                return asBoolean(!OlapScalarOperators.isTrue(value));
            } catch (OlapScalarMissingOperatorException e) {
                // falls through to the syntax error below
            }
        }
        // Reached when the operand is not convertible to a value, or when toValue or isTrue throws
        // the missing-operator exception.
        return onOperatorSyntaxError(context, operand);
    }

    @Override
    protected OlapEntity executeForNull() {
        return asTrue();
    }

}
