/*
 * Apply-lambda node with no state of its own, offering two ways to build the superclass. The first
 * takes one optional lambda and a caller-chosen limitFromContext. The second takes two optional
 * lambdas and fixes limitFromContext at -1. All evaluation behavior comes from GFApplyLambdaNode.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFGenericApplyLambdaNode extends GFApplyLambdaNode {
    public GFGenericApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, @Nullable GFNode lambda, int setArgNb, GFNode set, int limitFromContext) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, limitFromContext);
    }


    /**
     * For calls with two lambdas; either may be null, as marked, and the limit is fixed at -1.
     */
    public GFGenericApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, @Nullable GFNode lambda, @Nullable GFNode secondLambda, int setArgNb, GFNode set) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, secondLambda, setArgNb, set, -1);
    }
}
