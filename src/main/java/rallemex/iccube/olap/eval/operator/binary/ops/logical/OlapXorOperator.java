/*
 * Defines XOR as the boolean combining step of an OlapBinaryLogicalOperator, exposed through one
 * shared instance.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.logical;

import rallemex.iccube.olap.eval.operator.binary.OlapBinaryLogicalOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

public class OlapXorOperator extends OlapBinaryLogicalOperator {
    public static final OlapXorOperator INSTANCE = new OlapXorOperator();

    private OlapXorOperator() {
        super(OlapOperatorName.XOR);
    }

    @Override
    protected boolean executeBoolLogicalOperator(boolean leftIsTrue, boolean rightIsTrue) {
        // True when exactly one flag is true, so (true, true) gives false.
        return leftIsTrue ^ rightIsTrue;
    }
}
