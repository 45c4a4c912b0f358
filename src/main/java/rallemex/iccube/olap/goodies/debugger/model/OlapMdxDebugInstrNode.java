/*
 * Debug node wrapping one evaluation instruction: the title is the instruction's debugger string
 * and the source range comes from the instruction's location range. addResult stores the result in
 * constant form and addError stores the exception. Once an exception is recorded it takes
 * precedence in every return getter, even if a result was stored too. isScript and isSubSelect
 * classify the node by the instruction's runtime class.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.script.OlapScriptInstr;
import rallemex.iccube.olap.eval.select.OlapSubSelectInstr;
import rallemex.iccube.olap.eval.select.OlapSubSubSelectInstr;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugInstrNode extends OlapMdxDebugNode {

    private final OlapInstr instr;

    /**
     * Null until addResult is called.
     */
    private OlapEntity result;

    @Nullable
    private RuntimeException exception;

    public OlapMdxDebugInstrNode(
            final OlapMdxDebugNodeCollector collector,
            final OlapMdxDebugNode parentNode,
            OlapInstr instr) {
        super(collector, parentNode);
        this.instr = instr;
    }

    @Override
    public boolean isScript() {
        return instr instanceof OlapScriptInstr;
    }

    @Override
    public boolean isSubSelect() {
        return instr instanceof OlapSubSelectInstr || instr instanceof OlapSubSubSelectInstr;
    }

    /**
     * asConstant is called on the argument, so a null result throws NullPointerException.
     */
    public void addResult(OlapEntity result) {
        this.result = result.asConstant();
    }

    public void addError(RuntimeException exception) {
        this.exception = exception;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return instr.toStringForDebugger();
    }

    @Override
    protected Range doGetRange() {
        OlapInstrLocationRange instrRange = instr.getLocationRange();
        return new Range(instrRange.mdxHash(), instrRange.from(), instrRange.to(), instrRange.lineNumber());
    }

    @Override
    public String getReturnType() {
        if (exception != null) {
            return asReturnType(exception);
        }

        return asReturnType(result);
    }

    @Override
    public String getReturnValueExtraInfo(OlapNameContext nameContext) {
        // In the error case there is no extra info, only an empty string.
        if (exception != null) {
            return "";
        }

        return asReturnValueExtraInfo(nameContext, result);
    }

    @Override
    public String getReturnValue(OlapNameContext nameContext) {
        if (exception != null) {
            return asReturnValue(exception);
        }

        return asReturnValue(nameContext, result);
    }

    @Override
    public String getArgumentInfo(OlapNameContext nameContext) {
        return "";
    }

    public String getInstrClassName() {
        return instr.getClass().getSimpleName();
    }

    /**
     * Compares by identity, not equals, so only the very same instruction object matches.
     */
    public boolean matchInstr(OlapInstr instr) {
        return this.instr == instr;
    }
}
