/*
 * Literal instruction that always yields the shared TRUE boolean entity and shows as TRUE in the
 * debugger.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public class OlapTrueLiteralInstr extends OlapLiteralInstr {

    /**
     * Shared constant, so every instance returns the same entity.
     */
    private static final OlapBooleanEntity VALUE = OlapBooleanEntity.TRUE;

    public OlapTrueLiteralInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public OlapScalarEntity getValue() {
        return VALUE;
    }

    @Override
    public String toStringForDebugger() {
        return "TRUE";
    }
}
