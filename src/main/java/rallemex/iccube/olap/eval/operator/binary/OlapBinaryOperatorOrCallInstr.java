/*
 * Binary call instruction fixed to the shared OR operator, so a caller supplies only the location
 * and the two operands.
 */
package rallemex.iccube.olap.eval.operator.binary;

import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.operator.binary.ops.logical.OlapOrOperator;

public class OlapBinaryOperatorOrCallInstr extends OlapBinaryOperatorCallInstr {
    public OlapBinaryOperatorOrCallInstr(OlapInstrLocationRange range, OlapInstr left, OlapInstr right) {
        // Every instance uses the single OlapOrOperator.INSTANCE.
        super(range, OlapOrOperator.INSTANCE, left, right);
    }
}
