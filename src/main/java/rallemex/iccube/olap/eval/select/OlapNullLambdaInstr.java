/*
 * Leaf node used where a lambda has no body. OlapLambdaInstr refuses an isNull argument and names
 * this null lambda as the alternative. Preparing it yields a null-lambda prepared instruction that
 * refers back to this node. The node has no children, so visitors see only this node.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.eval.execinstr.OlapNullLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

/**
 * Just here to pass down NULL Lambda context
 *
 */
public class OlapNullLambdaInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

    public OlapNullLambdaInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public String typeForError() {
        return "NULL LAMBDA";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // Needs nothing from the prepare context.
        return new OlapNullLambdaPreparedInstr(this);
    }

    @Override
    public String toStringForDebugger() {
        return "NullLambda";
    }
}
