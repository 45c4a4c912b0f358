/*
 * Graph node for a member-bounded drilldown call. It adds no evaluation logic of its own and only
 * chooses the executor; construction passes everything to GFFunctionCallNode.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFDrilldownMemberBoundedFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFDrilldownMemberBoundedFunctionCallNode extends GFFunctionCallNode {

    public GFDrilldownMemberBoundedFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    protected GFFunctionCallExecutor createFunctionExecutor(GFFunctionArgs funArgs) {
        // Each call builds a new GFDrilldownMemberBoundedFunctionCallExecutor bound to the given
        // arguments and to this node.
        return new GFDrilldownMemberBoundedFunctionCallExecutor(funArgs, this);
    }
}
