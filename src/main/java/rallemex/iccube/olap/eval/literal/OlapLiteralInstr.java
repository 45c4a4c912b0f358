/*
 * Base for constant-valued instructions. Execution returns getValue without reading the context,
 * and preparing wraps that same value in a literal prepared instruction. It reports LITERAL as its
 * type in errors, turns off constraint handling and dispatches visitors with this type.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.OlapLiteralPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public abstract class OlapLiteralInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

    public OlapLiteralInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public String typeForError() {
        return "LITERAL";
    }

    @Override
    public boolean isConstrainedEnabled() {
        return false;
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    /**
     * Subclasses return a value stored once, so repeated calls give the same entity.
     */
    public abstract OlapEntity getValue();

    @Override
    protected final OlapEntity doExecute(OlapEvaluationContext context) {
        return getValue();
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The value is taken once at prepare time; the prepared instruction holds that entity
        // together with this instruction.
        return new OlapLiteralPreparedInstr(this, getValue());
    }

}
