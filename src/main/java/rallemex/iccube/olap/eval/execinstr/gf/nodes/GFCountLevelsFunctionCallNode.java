/*
 * Evaluates a level-count function call. Its whole evaluation goes through a levels-count executor
 * that this node creates from the prepared function arguments, passing itself along so the
 * executor can reach the node.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFLevelsCountFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFCountLevelsFunctionCallNode extends GFFunctionCallNode {

    public GFCountLevelsFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    protected GFFunctionCallExecutor createFunctionExecutor(GFFunctionArgs funArgs) {
        return new GFLevelsCountFunctionCallExecutor(funArgs, this);
    }

}
