/*
 * Literal instruction for a string value. The string is wrapped once in a string entity and
 * returned unchanged on every execution.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public class OlapStringLiteralInstr extends OlapLiteralInstr {

    private final OlapStringEntity value;

    public OlapStringLiteralInstr(OlapInstrLocationRange range, String value) {
        // Builds the entity once here, so every evaluation and the prepared form share one
        // instance.
        this(range, new OlapStringEntity(value));
    }

    private OlapStringLiteralInstr(OlapInstrLocationRange range, OlapStringEntity value) {
        super(range);
        this.value = value;
    }

    @Override
    public OlapStringEntity getValue() {
        return value;
    }

    @Override
    public String toStringForDebugger() {
        // Debugger text is the string entity's own string form.
        return value.asString();
    }
}
