/*
 * Leaf node that stands in for an omitted argument. isMissingFunctionArgument returning true lets
 * function code tell it apart from a real argument. Preparing it yields a missing-argument
 * prepared instruction that refers back to this node. Executing it directly returns null.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.OlapMissingArgPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

// THIS IS A FAKE ARGUMENT STANDING FOR AN OMITTED OPTIONAL FUNCTION ARGUMENT
public class OlapMissingArgInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

    public OlapMissingArgInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public String typeForError() {
        return "MISSING FUNCTION ARGUMENT";
    }

    @Override
    public boolean isMissingFunctionArgument() {
        // The marker function code checks to see that an optional argument was left out.
        return true;
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    @Override
    protected OlapEntity doExecute(OlapEvaluationContext context) {
        // Returns null rather than an entity, so callers must test for the missing argument before
        // using a value.
        return null;
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The prepared form keeps a reference to this node.
        return new OlapMissingArgPreparedInstr(this);
    }

    @Override
    public String toStringForDebugger() {
        return "Missing-Arg";
    }
}
