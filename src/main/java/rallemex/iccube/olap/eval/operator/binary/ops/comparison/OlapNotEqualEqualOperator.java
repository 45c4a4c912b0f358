/*
 * Strict inequality: non-null scalars differ when their comparison is non-zero, and with a null
 * side the result is the negation of strict equality.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryStrictComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities with strict not equality.
 */
public class OlapNotEqualEqualOperator extends OlapBinaryStrictComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapNotEqualEqualOperator INSTANCE = new OlapNotEqualEqualOperator();

    /**
     * Private constructor.
     */
    private OlapNotEqualEqualOperator() {
        super(OlapOperatorName.EQUAL);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        return comp != 0;
    }

    @Override
    protected boolean evaluateComparisonForNull(boolean leftIsNull, boolean rightIsNull) {
        // This gives false only when both sides are null, while null against 5 arrives as (true,
        // false) and gives true.
        return !leftIsNull || !rightIsNull;
    }

}
