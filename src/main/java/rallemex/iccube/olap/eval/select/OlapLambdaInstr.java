/*
 * Wraps a single argument instruction so that lambda state can be passed down during preparation.
 * Preparing it first prepares the argument, then wraps that result in a lambda prepared
 * instruction together with this node. The constructor rejects an argument that reports itself as
 * null, so a lambda always has a real body. The function is used only to build the debugger name.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.eval.execinstr.OlapLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

/**
 * LAMBDA = JUST THERE TO PASS DOWN LAMBDA STATE
 *
 */
public class OlapLambdaInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

    private final OlapFunction function;
    /**
     * Not final because it is assigned in setupLambda rather than directly in the constructor.
     */
    private OlapInstr arg;

    public OlapLambdaInstr(OlapInstrLocationRange range, OlapInstr arg, OlapFunction function) {
        super(range);
        // An argument whose isNull() is true is refused with CdProgrammingException. The message
        // points to the null lambda form instead.
        if (arg.isNull()) {
            throw new CdProgrammingException("Inconsistent LambdaInstr usage - use Null Lambda instead!");
        }
        this.function = function;
        // Runs after the null check, so the parent link is only set on an accepted argument.
        setupLambda(arg);
    }

    @Override
    public String typeForError() {
        return "LAMBDA";
    }

    private void setupLambda(OlapInstr arg) {
        this.arg = arg;
        // Makes this node the argument's parent.
        this.arg.setParent(this);
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            arg.accept(v);
        }
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The argument is prepared with the same context before wrapping. Any failure in preparing
        // it surfaces before the lambda wrapper exists.
        OlapPreparedInstr prepared = arg.prepare(context);
        return new OlapLambdaPreparedInstr(this, prepared);
    }

    @Override
    public String toStringForDebugger() {
        return "lambda:" + function.getName();
    }

    @Override
    public String toString() {
        // Same text as the debugger form, for example "lambda:" followed by the function name.
        return toStringForDebugger();
    }
}
