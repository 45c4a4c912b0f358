/*
 * Base for boolean operators: each operand is reduced to a truth value and the subclass combines
 * the two. MDX null operands become FALSE and then go through the normal entity path, so null
 * never reaches the scalar rule. Operands without a scalar form are a syntax error.
 */
package rallemex.iccube.olap.eval.operator.binary;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public abstract class OlapBinaryLogicalOperator extends OlapBaseBinaryOperator {
    protected OlapBinaryLogicalOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
        return onOperatorSyntaxError(context, left, right);
    }

    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // For example, null combined with a true value is evaluated as FALSE combined with TRUE.
        OlapEntity leftValue = left.isMdxNull() ? OlapBooleanEntity.FALSE : left;
        OlapEntity rightValue = right.isMdxNull() ? OlapBooleanEntity.FALSE : right;
        return executeForEntity(context, evaluator, leftValue, rightValue);
    }

    @Override
    public OlapScalarEntity executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        // Truth follows OlapScalarOperators.isTrue, so scalars of any type are accepted, not only
        // booleans.
        boolean leftIsTrue = OlapScalarOperators.isTrue(leftScalar);
        boolean rightIsTrue = OlapScalarOperators.isTrue(rightScalar);
        return asBoolean(executeBoolLogicalOperator(leftIsTrue, rightIsTrue));
    }

    protected abstract boolean executeBoolLogicalOperator(boolean left, boolean right);
}
