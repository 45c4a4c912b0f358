/*
 * Call instruction whose callee is a parameter of a declared function rather than a named
 * function. Its name comes from the parameter, and its arguments are owned and visited like other
 * call arguments. Resolution returns an OlapUnresolvedFunction wrapping that parameter instead of
 * consulting any repository.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapDeclaredFunctionArgumentCallInstr extends OlapFunctionCallInstr {
    private final String declaredFunctionName;
    private final OlapDeclaredFunctionParameter declaredFunctionArgument;
    private final OlapInstr[] args;

    public OlapDeclaredFunctionArgumentCallInstr(OlapInstrLocationRange range,
                                                 String declaredFunctionName,
                                                 OlapDeclaredFunctionParameter declaredFunctionArgument,
                                                 OlapInstr... args) {
        // The call always uses regular function notation and is named after the parameter.
        super(range, Notation.FUNCTION_REGULAR, declaredFunctionArgument.getName());
        this.declaredFunctionName = declaredFunctionName;
        this.declaredFunctionArgument = declaredFunctionArgument;
        this.args = args;
        for (OlapInstr arg : args) {
            arg.setParent(this);
        }
    }

    @Override
    public String typeForError() {
        return "FUNCTION ARGUMENT CALL";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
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
        // Positions outside 0..length-1 raise CdProgrammingException; for example, pos 2 with two
        // arguments fails.
        if (pos >= 0 && pos < args.length) {
            return args[pos];
        }
        throw new CdProgrammingException("Missing argument [" + pos + "]");
    }

    @Override
    protected OlapFunction resolveFunction(IOlapPrepareContext context) {
        // A new wrapper is built on every resolution. No lookup can fail here, unlike a call to a
        // named declared function.
        return new OlapUnresolvedFunction(declaredFunctionArgument);
    }
}
