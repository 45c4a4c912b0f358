/*
 * Greater-than operator on the general comparison base, which decides only which comparison
 * results pass.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities, for greater values.
 */
public class OlapGreaterOperator extends OlapBinaryComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapGreaterOperator INSTANCE = new OlapGreaterOperator();

    /**
     * Private constructor.
     */
    private OlapGreaterOperator() {
        super(OlapOperatorName.GREATER);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        // A positive result means the left side is larger, so zero or negative results, such as
        // equal values, give false.
        return comp > 0;
    }

}
