/*
 * Literal instruction for a double value. The value is wrapped once in a numeric entity and
 * returned unchanged on every execution.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public class OlapDoubleLiteralInstr extends OlapLiteralInstr {

    private final OlapNumericEntity value;

    public OlapDoubleLiteralInstr(OlapInstrLocationRange range, double value) {
        // Builds the entity once here, so every evaluation and the prepared form share one
        // instance.
        this(range, new OlapNumericEntity(value, true));
    }

    private OlapDoubleLiteralInstr(OlapInstrLocationRange range, OlapNumericEntity value) {
        super(range);
        this.value = value;
    }

    @Override
    public OlapNumericEntity getValue() {
        return value;
    }

    @Override
    public String toStringForDebugger() {
        // Debugger text is the numeric entity's own string form.
        return value.asString();
    }
}
