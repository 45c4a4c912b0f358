/*
 * Equality operator on the general comparison base, which decides only which comparison results
 * count as equal and leaves any null handling to that base.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities with equality.
 */
public class OlapEqualOperator extends OlapBinaryComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapEqualOperator INSTANCE = new OlapEqualOperator();

    /**
     * Private constructor.
     */
    private OlapEqualOperator() {
        super(OlapOperatorName.EQUAL);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        // Zero means the two sides compare equal, and any other sign gives false.
        return comp == 0;
    }

}
