/*
 * Less-or-equal operator on the general comparison base, which decides only which comparison
 * results pass.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities, for lower values and equality values.
 */
public class OlapLowerOrEqualOperator extends OlapBinaryComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapLowerOrEqualOperator INSTANCE = new OlapLowerOrEqualOperator();

    /**
     * Private constructor.
     */
    private OlapLowerOrEqualOperator() {
        super(OlapOperatorName.LOWER_OR_EQUAL);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        // Zero (equal) and negative (left smaller) both pass, so only a positive result such as 2
        // gives false.
        return comp <= 0;
    }

}
