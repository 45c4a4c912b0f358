/*
 * Strict less-than: non-null scalars pass when the left side compares below the right, and any
 * comparison with a null side is false.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryStrictComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities, for lower values.
 */
public class OlapLowerLowerOperator extends OlapBinaryStrictComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapLowerLowerOperator INSTANCE = new OlapLowerLowerOperator();

    /**
     * Private constructor.
     */
    private OlapLowerLowerOperator() {
        super(OlapOperatorName.LOWER);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        return comp < 0;
    }

    @Override
    protected boolean evaluateComparisonForNull(boolean leftIsNull, boolean rightIsNull) {
        // The null flags are ignored, so null against null and null against a value both give
        // false.
        return false;
    }

}
