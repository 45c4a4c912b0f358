/*
 * Records one prepared instruction in the debugger tree. The instruction supplies the title and
 * the location in the MDX text, while the evaluation outcome is stored either as a constant result
 * or as a thrown exception. The return-type, value and extra-info getters check the exception
 * first, so an error takes precedence over any result set earlier.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugPreparedInstrNode extends OlapMdxDebugNode {
    private final OlapPreparedInstr pInstr;

    private OlapEntity result;
    @Nullable
    private RuntimeException exception;

    public OlapMdxDebugPreparedInstrNode(OlapMdxDebugNodeCollector mc, OlapMdxDebugNode parentNode, OlapPreparedInstr pInstr) {
        super(mc, parentNode);
        this.pInstr = pInstr;
    }

    /**
     * Stores value.asConstant(); a later call replaces the earlier result, and a null value throws
     * NullPointerException.
     */
    public void addResult(OlapEntity value) {
        this.result = value.asConstant();
    }

    public void addError(RuntimeException exception) {
        this.exception = exception;
    }

    @Override
    public String getTitle(OlapNameContext nc) {
        return pInstr.toStringForDebugger();
    }

    @Override
    protected Range doGetRange() {
        OlapInstrLocationRange instrRange = pInstr.getLocationRange();
        // Copies the instruction's location range (MDX hash, start and end offsets, line number)
        // into the tree's Range type.
        return new Range(instrRange.mdxHash(), instrRange.from(), instrRange.to(), instrRange.lineNumber());
    }

    @Override
    public String getReturnType() {
        if(exception != null) {
            return asReturnType(exception);
        }
        return asReturnType(result);
    }

    @Override
    public String getReturnValueExtraInfo(OlapNameContext nc) {
        if(exception != null) {
            // A failed instruction shows no extra info, because the stored result may be absent.
            return "";
        }
        return asReturnValueExtraInfo(nc, result);
    }

    @Override
    public String getReturnValue(OlapNameContext nc) {
        if(exception != null) {
            return asReturnValue(exception);
        }
        return asReturnValue(nc, result);
    }

    @Override
    public String getArgumentInfo(OlapNameContext nc) {
        return "";
    }

    public String getInstrClassName() {
        return pInstr.getClass().getSimpleName();
    }

    /**
     * Compares by identity rather than equals, so only the exact instance this node was built for
     * matches.
     */
    public boolean matchInstr(OlapPreparedInstr pInstr) {
        return this.pInstr == pInstr;
    }
}
