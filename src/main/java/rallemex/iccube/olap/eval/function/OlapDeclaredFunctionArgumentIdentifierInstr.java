/*
 * Leaf instruction naming a parameter of a declared function inside its body. Preparation turns it
 * into an OlapDeclaredFunctionArgumentIdentifierPreparedInstr carrying the optional function name
 * and the parameter.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.eval.execinstr.OlapDeclaredFunctionArgumentIdentifierPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import org.jetbrains.annotations.Nullable;

public class OlapDeclaredFunctionArgumentIdentifierInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {
    @Nullable
    private final String functionName;
    private final OlapDeclaredFunctionParameter parameter;

    public OlapDeclaredFunctionArgumentIdentifierInstr(OlapInstrLocationRange range,
                                                       @Nullable String functionName,
                                                       OlapDeclaredFunctionParameter parameter) {
        super(range);
        this.functionName = functionName;
        this.parameter = parameter;
    }

    @Override
    public String typeForError() {
        return "FUNCTION ARGUMENT";
    }

    @Override
    public boolean isConstrainedEnabled() {
        return false;
    }

    @Override
    public String toStringForDebugger() {
        return parameter.getName();
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // Has no children, so the visitor's return value is ignored.
        v.visit(this);
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        return new OlapDeclaredFunctionArgumentIdentifierPreparedInstr(this, functionName, parameter);
    }

    @Override
    public String toString() {
        // Debug form; for example, parameter x at index 0 of myFunc prints (myFunc).x.0.
        return "(" + functionName + ")." + parameter.getName() + "." + parameter.getIndex();
    }
}
