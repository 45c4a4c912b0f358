/*
 * Splits binary operator evaluation between two paths. When both operands convert to scalar
 * values, the subclass's scalar rule is applied; otherwise the non-scalar rule gets the raw
 * entities. A scalar rule that reports no implementation for the given value types is turned into
 * the operator syntax error.
 */
package rallemex.iccube.olap.eval.operator.binary;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarMissingOperatorException;

public abstract class OlapBaseBinaryOperator extends OlapBinaryOperator {
    public OlapBaseBinaryOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    protected final OlapEntity executeForEntity(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // The right operand is checked first, so a non-scalar right side skips converting the left
        // one.
        if (!right.isToValueApplicable(context, evaluator)) {
            return executeForNoScalar(context, left, right);
        }
        if (left.isToValueApplicable(context, evaluator)) {
            var leftScalar = left.toValue(context, evaluator);
            if (right.isToValueApplicable(context, evaluator)) {
                var rightScalar = right.toValue(context, evaluator);
                // OlapScalarMissingOperatorException means this pair of scalar types has no
                // implementation. The original entities, not the scalars, go to the error report.
                try {
                    return executeForScalar(context, leftScalar, rightScalar);
                } catch (OlapScalarMissingOperatorException e) {
                    return onOperatorSyntaxError(context, left, right);
                }
            }
        }
        // Reached when the left operand has no scalar form.
        return executeForNoScalar(context, left, right);
    }

    public abstract OlapScalarEntity executeForScalar(GFContext context, OlapScalarEntity left, OlapScalarEntity right) throws OlapScalarMissingOperatorException;

    protected abstract OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right);
}
