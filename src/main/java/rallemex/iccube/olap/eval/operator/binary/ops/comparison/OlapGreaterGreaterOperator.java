/*
 * Strict greater-than: non-null scalars pass when the left side compares above the right, and any
 * comparison with a null side is false.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryStrictComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities, for greater values strictly.
 */
public class OlapGreaterGreaterOperator extends OlapBinaryStrictComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapGreaterGreaterOperator INSTANCE = new OlapGreaterGreaterOperator();

    /**
     * Private constructor.
     */
    private OlapGreaterGreaterOperator() {
        super(OlapOperatorName.GREATER);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        return comp > 0;
    }

    @Override
    protected boolean evaluateComparisonForNull(boolean leftIsNull, boolean rightIsNull) {
        // Both flags are ignored, so null against null, null against 5 and 5 against null all give
        // false.
        return false;
    }

}
