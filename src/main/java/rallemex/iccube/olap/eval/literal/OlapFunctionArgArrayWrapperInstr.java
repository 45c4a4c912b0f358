/*
 * Base for instructions that carry a fixed array of literal function arguments. Executing yields
 * the array entity from getValues, and preparing wraps that same entity in a prepared instruction,
 * so both paths see the subclass's value. It reports LITERAL-ARRAY as its type in errors, turns
 * off constraint handling and dispatches visitors with this type.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapArgArrayWrapperScalarEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionArgArrayWrapperPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public abstract class OlapFunctionArgArrayWrapperInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

    public OlapFunctionArgArrayWrapperInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public String typeForError() {
        return "LITERAL-ARRAY";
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
     * The shown subclasses build this entity once in their constructor, so direct execution and
     * the prepared instruction get the same instance.
     */
    public abstract OlapArgArrayWrapperScalarEntity getValues();

    @Override
    protected final OlapEntity doExecute(OlapEvaluationContext context) {
        return getValues();
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        return new OlapFunctionArgArrayWrapperPreparedInstr(this, getValues());
    }
}
