/*
 * Builds the callback for one lambda-applying function call from the call instruction, its
 * argument instructions, the function, and the lambda argument's position and count.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

@FunctionalInterface
public interface GFApplyLambdaCallbackFactory<NODE extends GFApplyLambdaNode> {

    /**
     * Receives the lambda argument's index and the total lambda argument count.
     */
    GFApplyLambdaCallback<NODE> create(OlapFunctionCallInstr functionCallInstr,
                                       OlapInstr[] functionCallArgInstrs,
                                       OlapFunction function, int lambdaArgNb, int lambdaArgCount);
}
