/*
 * Literal instruction that always yields the shared FALSE boolean entity and shows as FALSE in the
 * debugger.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public class OlapFalseLiteralInstr extends OlapLiteralInstr {

    /**
     * Shared constant, so every instance returns the same entity.
     */
    private static final OlapBooleanEntity VALUE = OlapBooleanEntity.FALSE;

    public OlapFalseLiteralInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public OlapBooleanEntity getValue() {
        return VALUE;
    }

    @Override
    public String toStringForDebugger() {
        return "FALSE";
    }
}
