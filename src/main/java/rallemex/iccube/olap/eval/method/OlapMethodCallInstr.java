/*
 * Base for instructions that call a named method of a module, with subclasses supplying the module
 * name. The shared helper evaluates argument nodes to scalar entities before a call.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public abstract class OlapMethodCallInstr extends OlapCallInstr {
    /**
     * Shared empty result for zero-argument calls, so no array is allocated per call; callers must
     * not write into it.
     */
    private static final OlapScalarEntity[] NO_ARG_EVAL = new OlapScalarEntity[0];
    private final String methodName;

    public OlapMethodCallInstr(OlapInstrLocationRange range, String methodName) {
        super(range);
        this.methodName = methodName;
    }

    public abstract String getModuleName();

    public String getMethodName() {
        return methodName;
    }

    /**
     * Evaluates each argument node to a scalar, in order, and stores an MDX null value as a Java
     * null slot. The array has one entry per node; for example, three nodes with a null second
     * value give [v1, null, v3].
     */
    public static OlapScalarEntity[] executeArgs(GFContext context, GFTupleEvaluator cache, GFNode[] args) {
        if (args.length == 0) {
            return NO_ARG_EVAL;
        }
        var params = new OlapScalarEntity[args.length];
        for (int idx = 0; idx < args.length; idx++) {
            var arg = args[idx];
            var val = arg.executeToScalar(context, cache, null);
            if (val.isMdxNull()) {
                params[idx] = null;
            } else {
                params[idx] = arg.executeToScalar(context, cache, null);
            }
        }
        return params;
    }

    @Override
    public String toStringForDebugger() {
        // Debugger text hides the arguments: a method named Sum shows as Sum(...).
        return methodName + "(...)";
    }

    @Override
    public String toString() {
        return methodName;
    }
}
