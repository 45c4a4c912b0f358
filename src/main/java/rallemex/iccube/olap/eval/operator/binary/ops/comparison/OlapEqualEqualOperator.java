/*
 * Strict equality: non-null scalars are equal when their comparison gives zero, and a null side
 * matches only another null side or a value that resolves to null.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.comparison;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryStrictComparisonOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

/**
 * Evaluate two entities with strict equality.
 */
public class OlapEqualEqualOperator extends OlapBinaryStrictComparisonOperator {
    /**
     * Singleton instance.
     */
    public static final OlapEqualEqualOperator INSTANCE = new OlapEqualEqualOperator();

    /**
     * Private constructor.
     */
    private OlapEqualEqualOperator() {
        super(OlapOperatorName.EQUAL);
    }

    @Override
    protected boolean evaluateComparison(final int comp) {
        return comp == 0;
    }

    @Override
    protected boolean evaluateComparisonForNull(boolean leftIsNull, boolean rightIsNull) {
        // Null compared with null gives true, while null compared with a non-null value such as 5
        // arrives as (true, false) and gives false.
        return leftIsNull && rightIsNull;
    }

}
