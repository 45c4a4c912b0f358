/*
 * Less-than operator on the general comparison base, which decides only which comparison results
 * pass.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities, for lower values.
 */
public class OlapLowerOperator extends OlapBinaryComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapLowerOperator INSTANCE = new OlapLowerOperator();

    /**
     * Private constructor.
     */
    private OlapLowerOperator() {
        super(OlapOperatorName.LOWER);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        // A negative result means the left side is smaller, so zero or positive results give
        // false.
        return comp < 0;
    }

}
