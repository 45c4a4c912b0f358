/*
 * Greater-or-equal operator on the general comparison base, which decides only which comparison
 * results pass.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities, for greater values and equality values.
 */
public class OlapGreaterOrEqualOperator extends OlapBinaryComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapGreaterOrEqualOperator INSTANCE = new OlapGreaterOrEqualOperator();

    /**
     * Private constructor.
     */
    private OlapGreaterOrEqualOperator() {
        super(OlapOperatorName.GREATER_OR_EQUAL);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        // Zero (equal) and positive (left larger) both pass, so only a negative result such as -1
        // gives false.
        return comp >= 0;
    }

}
