/*
 * Builds the node for a non-empty function applied to a set with a lambda. The set comes from
 * instrs[0] and the lambda from the inherited getLambda at position 1. Any further arguments are
 * built without the value-evaluation flag, and everything goes to a GFNonEmptyApplyLambdaNode with
 * the callback factory and the limit taken from the context.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNonEmptyApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapNonEmptyApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFNonEmptyApplyLambdaNode> {
    /**
     * Passed unchanged to the node built below.
     */
    private final int limitFromContext;

    public OlapNonEmptyApplyLambdaPreparedInstr(
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            OlapPreparedInstr[] instrs,
            GFApplyLambdaCallbackFactory<GFNonEmptyApplyLambdaNode> callbackFactory,
            int limitFromContext) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
        this.limitFromContext = limitFromContext;
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        int setArgNb = 0;
        var set = instrs[0].buildGFTree(context, false);
        // If getLambda returns null, only the set is placed in args and the later slots stay null.
        var lambda = getLambda(context, 1);

        GFNode[] args = new GFNode[instrs.length];
        args[0] = set;
        if (lambda != null) {
            args[1] = lambda;
            for (int i = 2; i < instrs.length; i++) {
                args[i] = instrs[i].buildGFTree(context, false);
            }
        }

        // The literal 0 passed after the lambda equals the index where the set was stored in args.
        return new GFNonEmptyApplyLambdaNode(
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                args,
                callbackFactory,
                lambda,
                0,
                set,
                limitFromContext);
    }
}
