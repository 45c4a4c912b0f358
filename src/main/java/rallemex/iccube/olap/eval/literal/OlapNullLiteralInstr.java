/*
 * Literal instruction for NULL. It reports itself as null and evaluates to the shared null entity.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public class OlapNullLiteralInstr extends OlapLiteralInstr {

    public OlapNullLiteralInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public OlapEntity getValue() {
        // The shared singleton is returned rather than a new entity.
        return OlapNullEntity.INSTANCE;
    }

    @Override
    public String toStringForDebugger() {
        return "NULL";
    }
}
