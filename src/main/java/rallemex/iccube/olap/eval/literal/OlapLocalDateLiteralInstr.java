/*
 * Literal instruction for a Joda local date. The date is wrapped once in a date entity at
 * construction and returned unchanged on every execution.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.joda.time.LocalDate;

public class OlapLocalDateLiteralInstr extends OlapLiteralInstr {

    private final OlapDateEntity date;

    public OlapLocalDateLiteralInstr(OlapInstrLocationRange range, LocalDate date) {
        super(range);
        this.date = new OlapDateEntity(date);
    }

    @Override
    public OlapDateEntity getValue() {
        return date;
    }

    @Override
    public String toStringForDebugger() {
        // Debugger text is the date entity's own string form.
        return date.asString();
    }
}
