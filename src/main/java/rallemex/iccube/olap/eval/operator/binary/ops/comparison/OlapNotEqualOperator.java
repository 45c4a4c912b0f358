/*
 * Inequality operator on the general comparison base, which decides only which comparison results
 * pass.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities with not equality.
 */
public class OlapNotEqualOperator extends OlapBinaryComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapNotEqualOperator INSTANCE = new OlapNotEqualOperator();

    /**
     * Private constructor.
     */
    private OlapNotEqualOperator() {
        super(OlapOperatorName.NOT_EQUAL);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        // Any non-zero result, positive or negative, means the sides differ, so only zero gives
        // false.
        return comp != 0;
    }

}
