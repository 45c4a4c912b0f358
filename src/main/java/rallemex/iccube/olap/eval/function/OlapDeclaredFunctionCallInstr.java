/*
 * Call to a function declared by name. It owns its argument instructions, exposes them by position
 * and visits them after itself. At preparation it resolves the name through the prepare context's
 * declared-function lookup and fails with MDX_FUNCTION_UNRESOLVED when nothing is found.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapDeclaredFunctionCallInstr extends OlapFunctionCallInstr {
    private final OlapInstr[] args;

    public OlapDeclaredFunctionCallInstr(OlapInstrLocationRange range,
                                         Notation notation,
                                         String functionName,
                                         OlapInstr... args) {
        super(range, notation, functionName);
        // The varargs array is kept as passed, and each argument gets this call as its parent.
        this.args = args;
        for (OlapInstr arg : args) {
            arg.setParent(this);
        }
    }

    @Override
    public String typeForError() {
        return "FUNCTION CALL";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // Arguments are visited only when the visitor accepts this node.
        if (v.visit(this)) {
            for (OlapInstr arg : args) {
                arg.accept(v);
            }
        }
    }

    //OlapFunctionCallInstr
    @Override
    public int getArgCount() {
        return args.length;
    }

    @Override
    public OlapInstr getArg(int pos) {
        // Out-of-range positions, including negative ones, raise CdProgrammingException rather
        // than returning null.
        if (pos >= 0 && pos < args.length) {
            return args[pos];
        }
        throw new CdProgrammingException("Missing argument [" + pos + "]");
    }

    @Override
    protected OlapFunction resolveFunction(IOlapPrepareContext context) {
        String functionName = getFunctionName();
        // The lookup runs on every resolution. A null result becomes an
        // OlapFunctionEvaluationException that names the function both as context and as message
        // argument.
        OlapDeclaredFunction function = context.lookupDeclaredFunction(functionName);
        if (function == null) {
            throw new OlapFunctionEvaluationException(context, functionName, OlapErrorCode.MDX_FUNCTION_UNRESOLVED, functionName);
        }
        return function;
    }
}
