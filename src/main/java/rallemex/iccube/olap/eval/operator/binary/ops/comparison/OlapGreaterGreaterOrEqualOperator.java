/*
 * Strict greater-or-equal: non-null scalars pass when the left side compares at or above the
 * right, while a null side passes only when both sides are null.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryStrictComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities, for greater values. Strict-check version.
 */
public class OlapGreaterGreaterOrEqualOperator extends OlapBinaryStrictComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapGreaterGreaterOrEqualOperator INSTANCE = new OlapGreaterGreaterOrEqualOperator();

    /**
     * Private constructor.
     */
    private OlapGreaterGreaterOrEqualOperator() {
        super(OlapOperatorName.GREATER_OR_EQUAL);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        return comp >= 0;
    }

    @Override
    protected boolean evaluateComparisonForNull(boolean leftIsNull, boolean rightIsNull) {
        // Two nulls count as equal and so meet the equal part, but null against 7 gives false.
        return leftIsNull && rightIsNull;
    }

}
