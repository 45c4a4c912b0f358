package rallemex.iccube.olap.eval.operator.binary;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

/**
 * Base binary comparison operator.
 */
public abstract class OlapBinaryStrictComparisonOperator extends OlapBaseBinaryOperator {
    /**
     * Create the binary comparison operator.
     * <p>
     * @param name
     * operator name
     */
    protected OlapBinaryStrictComparisonOperator(OlapOperatorName name) {
        super(name);
    }

    /**
     * A strict comparison only accepts scalars or nulls, so any other operand pair is reported as
     * an operator syntax error rather than coerced.
     */
    @Override
    protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
        return onOperatorSyntaxError(context, left, right);
    }

    @Override
    public final OlapScalarEntity<?> executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        //noinspection unchecked
        final int comp = OlapScalarOperators.compare(context.getSchema().getLocalizedStringComparator(), leftScalar, rightScalar);
        // Subclasses map the sign of comp to a boolean, for example comp = -3 gives true for lower
        // and false for greater.
        return asBoolean(evaluateComparison(comp));
    }

    @Override
    public final OlapEntity executeForNull(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // Both flags are read before any conversion, so a side that only turns null after toValue
        // is handled in the branches below.
        final boolean leftIsNull = left.isMdxNull();
        final boolean rightIsNull = right.isMdxNull();

        if (leftIsNull && rightIsNull) {
            // Two MDX nulls are passed to the subclass as both unknown; equality-style strict
            // operators accept this, pure ordering ones do not.
            return asBoolean(evaluateComparisonForNull(true, true));
        } else if (leftIsNull) {
            // The non-null side is resolved to a value only when it supports that; otherwise the
            // pair falls through to the syntax error.
            if (right.isToValueApplicable(context, evaluator)) {
                OlapScalarEntity<?> rvalue = right.toValue(context, evaluator);

                if (rvalue.isMdxNull()) {
                    // A right side that resolves to null is treated exactly like a literal null,
                    // so null against an empty cell counts as both unknown.
                    return asBoolean(evaluateComparisonForNull(true, true));
                } else {
                    // Only the left side is unknown here, which every subclass in this package
                    // except the strict not-equal operator rejects.
                    return asBoolean(evaluateComparisonForNull(true, false));
                }
            }
        } else if (rightIsNull) {
            if (left.isToValueApplicable(context, evaluator)) {
                OlapScalarEntity<?> lvalue = left.toValue(context, evaluator);

                if (lvalue.isMdxNull()) {
                    // Same rule as on the right: a left side that resolves to null is treated as
                    // both unknown.
                    return asBoolean(evaluateComparisonForNull(true, true));
                } else {
                    // Only the right side is unknown here, mirroring the case where only the left
                    // side is null.
                    return asBoolean(evaluateComparisonForNull(false, true));
                }
            }
        }

        // Reached when one side is null and the other cannot be turned into a value.
        return onOperatorSyntaxError(context, left, right);
    }

    /**
     * Evaluate comparison result for not null cells.
     * <p>
     * @param comp
     * comparison
     * @return true if comp result is accepted, false otherwise
     */
    protected abstract boolean evaluateComparison(int comp);

    /**
     * Evaluate comparison result when at least one side is null.
     * <p>
     * @param leftIsNull
     * left entity is considered not known
     * @param rightIsNull
     * right entity is considered not known
     * @return true if null result is accepted, false otherwise
     */
    protected abstract boolean evaluateComparisonForNull(boolean leftIsNull, boolean rightIsNull);

}
