/*
 * Base for comparison operators. Operands are compared as scalars with the schema's localized
 * string comparator, and the subclass maps the integer result to a boolean. MDX null operands are
 * replaced by the empty entity, so a comparison with null still yields a boolean. Operands without
 * a scalar form are a syntax error.
 */
package rallemex.iccube.olap.eval.operator.binary;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public abstract class OlapBinaryComparisonOperator extends OlapBaseBinaryOperator {
    protected OlapBinaryComparisonOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
        return onOperatorSyntaxError(context, left, right);
    }

    @Override
    public final OlapScalarEntity executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        // compare gives a negative, zero or positive number; a subclass returning comparison < 0,
        // for example, yields true when left sorts before right.
        int comp = OlapScalarOperators.compare(context.getSchema().getLocalizedStringComparator(), leftScalar, rightScalar);
        return asBoolean(evaluateComparison(comp));
    }

    @Override
    public final OlapEntity executeForNull(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // When both sides are null, empty is compared with empty. When one side is null, it is
        // replaced by empty and the other side is converted to its scalar. If that other side has
        // no scalar form, the syntax error is returned.
        if (left.isMdxNull()) {
            if (right.isMdxNull()) {
                return executeForScalar(context, OlapEmptyEntity.INSTANCE, OlapEmptyEntity.INSTANCE);
            } else if (right.isToValueApplicable(context, evaluator)) {
                var rvalue = right.toValue(context, evaluator);
                return executeForScalar(context, OlapEmptyEntity.INSTANCE, rvalue);
            }
        } else if (left.isToValueApplicable(context, evaluator)) {
            var lvalue = left.toValue(context, evaluator);
            return executeForScalar(context, lvalue, OlapEmptyEntity.INSTANCE);
        }
        return onOperatorSyntaxError(context, left, right);
    }

    protected abstract boolean evaluateComparison(int comparison);
}
