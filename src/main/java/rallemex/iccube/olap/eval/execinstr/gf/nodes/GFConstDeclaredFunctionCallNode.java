/*
 * Evaluates a call to a declared function marked const. Its body runs outside the current tuple,
 * with the static evaluator wrapped in a const-function evaluator and with a context switched for
 * const evaluation. When the function is flagged cached, the result is fetched through the
 * function's computeIfAbsent and also kept in this node. Evaluation is refused inside a sub-select
 * or before the slicer and sub-select have been evaluated.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFConstFunctionTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStaticTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapConstDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

public class GFConstDeclaredFunctionCallNode extends GFDeclaredFunctionCallNode {

    /**
     * The same function object as the inherited one, typed as const so its caching methods can be
     * called.
     */
    private final OlapConstDeclaredFunction functionC;

    /**
     * Per-node memo of the cached result. It stays null until the first cached evaluation.
     */
    private volatile OlapEntity result;

    public GFConstDeclaredFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapConstDeclaredFunction function,
            GFNode[] args,
            GFNodeRef bodyRef) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, bodyRef);
        this.functionC = function;
    }

    @Override
    protected OlapEntity doEvaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Uncached const functions run the body on every call. Params are always null here, so no
        // argument nodes are evaluated.
        if (!functionC.isCached()) {
            OlapEntity res = doEvaluateWithParams(context, evaluator, null);
            return res;
        } else {
            // The null check, then the assignment, lets more than one caller reach computeIfAbsent
            // at the same time. Each stores what the function returns.
            if (result == null) {
                result = functionC.computeIfAbsent(() -> {
                    return doEvaluateWithParams(context, evaluator, null);
                });
            }
            return result;
        }
    }

    @Override
    protected OlapEntity doEvaluateWithParams(GFContext context, GFTupleEvaluator evaluator, @Nullable OlapEntity[] params) {
        OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();
        // A const result depends on the slicer and sub-select being settled, so this throws a
        // CONST_FUNCTION_USAGE error naming the function.
        if (sContext.isSubSelect() || !sContext.hasEvaluatedSlicerAndSubSelect()) {
            throw new OlapEvaluationException(functionCallInstr.getLocationRange(),
                    OlapErrorCode.CONST_FUNCTION_USAGE, function.getName(), "slicer/sub-select");
        }
        try {
            // The returned const context is used for the body, while the original context gets the
            // completion callback in the finally block. That callback runs even when the body
            // throws.
            GFContext constContext = context.onConstDeclaredFunctionStarted((OlapConstDeclaredFunction) function);
            GFStaticTupleEvaluator staticEvaluator = evaluator.getStaticEvaluator();
            // The evaluator is built from the static evaluator only, not from the caller's
            // evaluator.
            GFConstFunctionTupleEvaluator constEvaluator = new GFConstFunctionTupleEvaluator(staticEvaluator);
            OlapEntity res = super.doEvaluateWithParams(constContext, constEvaluator, params);
            // A tuple-set result is replaced by its materialized form before it is returned and
            // possibly cached.
            if (res instanceof OlapTupleSet) {
                OlapTupleSet asSet = (OlapTupleSet) res;
                res = asSet.materialize();
            }
            return res;
        } finally {
            context.onConstDeclaredFunctionCompleted();
        }
    }

}
