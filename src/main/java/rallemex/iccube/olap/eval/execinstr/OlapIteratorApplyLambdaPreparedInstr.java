/*
 * Builds the evaluation node for a function call that applies a lambda to a set. buildGFTree
 * builds the set from instrs[0] and the lambda from instrs[1] through getLambda. It then builds
 * any further arguments and hands them to a GFIteratorApplyLambdaNode, together with the
 * processing mode, the callback factory and the limit. A lambda may be missing only when
 * nonEmptyFunction is true; in that case only the set is passed as an argument.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIteratorApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class OlapIteratorApplyLambdaPreparedInstr extends OlapPreparedInstr<OlapFunctionCallInstr> {
    private final OlapFilterProcessingMode mode;
    private final GFApplyLambdaCallbackFactory callbackFactory;
    protected final boolean nonEmptyFunction;
    protected final OlapInstr[] functionCallArgInstrs;
    protected final OlapFunction function;
    protected final OlapPreparedInstr[] instrs;
    /**
     * Passed unchanged to the node; this class never reads or changes it.
     */
    protected final int limitFromContext;

    public OlapIteratorApplyLambdaPreparedInstr(OlapFilterProcessingMode mode,
            GFApplyLambdaCallbackFactory callbackFactory,
            boolean nonEmptyFunction,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            OlapPreparedInstr[] instrs,
            int limitFromContext) {
        super(functionCallInstr);
        this.mode = mode;
        this.callbackFactory = callbackFactory;
        this.nonEmptyFunction = nonEmptyFunction;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.instrs = instrs;
        this.limitFromContext = limitFromContext;
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        // The set is always built without the value-evaluation flag, whatever the caller asked for
        // this call.
        var set = instrs[0].buildGFTree(context, false);
        var lambda = getLambda(context, 1);

        // When lambda is null, getLambda has seen instrs.length <= 1, so the array has exactly one
        // slot and holds just the set.
        GFNode[] args = new GFNode[instrs.length];
        args[0] = set;
        if (lambda != null) {
            args[1] = lambda;
            // Arguments after the lambda, such as options, are built without the value-evaluation
            // flag.
            for (int i = 2; i < instrs.length; i++) {
                args[i] = instrs[i].buildGFTree(context, false);
            }
        }

        return new GFIteratorApplyLambdaNode(
                mode,
                callbackFactory,
                nonEmptyFunction,
                markedForValueEvaluation,
                instr,
                functionCallArgInstrs,
                function,
                args,
                set,
                lambda,
                limitFromContext);
    }

    /**
     * Builds the lambda at position pos when the call has that many arguments. It is marked for
     * value evaluation only when it is an OlapLambdaPreparedInstr whose body is a tuple or a
     * literal. When the argument is absent, a non-empty function gets null; any other function
     * gets an exception.
     */
    @Nullable
    protected GFNode getLambda(
            GFNodeBuildContext context, int pos) {
        if (instrs.length > pos) {
            var lambdaInstr = instrs[pos];
            boolean lambdaMarkedForValueEvaluation = lambdaInstr instanceof OlapLambdaPreparedInstr
                    && ((OlapLambdaPreparedInstr) lambdaInstr).getExpr().isTupleOrLiteral();
            return lambdaInstr.buildGFTree(context, lambdaMarkedForValueEvaluation);
        }

        if (nonEmptyFunction) {
            return null;
        }

        // Example: with instrs of length 1, pos 1 and nonEmptyFunction false, this throws with
        // "[1]" in the message.
        throw new RuntimeException("internal error : unexpected missing lambda expression [" + pos + "]");
    }
}
