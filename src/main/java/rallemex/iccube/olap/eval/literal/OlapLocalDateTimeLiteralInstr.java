/*
 * Literal instruction for a Joda local date-time. The value is wrapped once in a date-time entity
 * at construction and returned unchanged on every execution.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.joda.time.LocalDateTime;

public class OlapLocalDateTimeLiteralInstr extends OlapLiteralInstr {

    private final OlapDateTimeEntity time;

    public OlapLocalDateTimeLiteralInstr(OlapInstrLocationRange range, LocalDateTime time) {
        super(range);
        this.time = new OlapDateTimeEntity(time);
    }

    @Override
    public OlapDateTimeEntity getValue() {
        return time;
    }

    @Override
    public String toStringForDebugger() {
        // Debugger text is the date-time entity's own string form.
        return time.asString();
    }
}
