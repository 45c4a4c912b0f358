/*
 * Graph node for a level-bounded drilldown call. It adds no evaluation logic of its own and only
 * chooses the executor; construction passes everything to GFFunctionCallNode.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFDrilldownLevelBoundedFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFDrilldownLevelBoundedFunctionCallNode extends GFFunctionCallNode {
    public GFDrilldownLevelBoundedFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    protected GFFunctionCallExecutor createFunctionExecutor(GFFunctionArgs funArgs) {
        // Each call builds a new GFDrilldownLevelBoundedFunctionCallExecutor bound to the given
        // arguments and to this node.
        return new GFDrilldownLevelBoundedFunctionCallExecutor(funArgs, this);
    }
}
