/*
 * Defines OR as the boolean combining step of an OlapBinaryLogicalOperator, exposed through one
 * shared instance.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.logical;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryLogicalOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

public class OlapOrOperator extends OlapBinaryLogicalOperator {
    public static final OlapOrOperator INSTANCE = new OlapOrOperator();

    private OlapOrOperator() {
        super(OlapOperatorName.OR);
    }

    @Override
    protected boolean executeBoolLogicalOperator(boolean leftIsTrue, boolean rightIsTrue) {
        // False only when both flags are false, so (true, false) gives true.
        return leftIsTrue || rightIsTrue;
    }
}
