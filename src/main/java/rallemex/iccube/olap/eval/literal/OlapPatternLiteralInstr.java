/*
 * Literal instruction for a compiled regular expression. The pattern is wrapped once in a pattern
 * string entity and returned unchanged on every execution.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapPatternStringEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.regex.Pattern;

public class OlapPatternLiteralInstr extends OlapLiteralInstr {

    private final OlapPatternStringEntity pattern;

    public OlapPatternLiteralInstr(OlapInstrLocationRange range, Pattern pattern) {
        super(range);
        this.pattern = new OlapPatternStringEntity(pattern);
    }

    @Override
    public OlapPatternStringEntity getValue() {
        return pattern;
    }

    @Override
    public String toStringForDebugger() {
        // Debugger text is the pattern entity's own string form.
        return pattern.asString();
    }
}
