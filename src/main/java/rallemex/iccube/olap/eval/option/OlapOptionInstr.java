/*
 * Leaf instruction holding a single OlapOption. Preparing it yields an OlapOptionPreparedInstr
 * built from that option, and executing it returns the option itself as the resulting entity.
 */
package rallemex.iccube.olap.eval.option;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.eval.execinstr.OlapOptionPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class OlapOptionInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

    private final OlapOption option;

    public OlapOptionInstr(OlapInstrLocationRange range, OlapOption option) {
        super(range);
        this.option = option;
    }

    @Override
    public String typeForError() {
        return "OPTION";
    }

    public OlapOption getOption() {
        return this.option;
    }

    @Override
    public void accept(OlapInstrVisitor visitor) {
        // The node has no child instructions, so the visitor's return value has nothing to
        // control.
        visitor.visit(this);
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        return new OlapOptionPreparedInstr(this, getOption());
    }

    @Override
    protected OlapEntity doExecute(OlapEvaluationContext context) {
        // The evaluation context is not used; the result depends only on the stored option.
        return option;
    }

    @Override
    public String toStringForDebugger() {
        // The debug text is the option's own toString.
        return option.toString();
    }

}
