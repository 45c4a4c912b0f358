/*
 * A function-call node that differs from its base only in the executor it builds:
 * createFunctionExecutor returns an unresolved-call executor that receives the call arguments and
 * a reference to this node. Every constructor argument except the declared parameter goes to the
 * base call node, and the parameter is kept in a field of its own.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFUnresolvedFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFUnresolvedFunctionCallNode extends GFFunctionCallNode {

    private final OlapDeclaredFunctionParameter param;

    public GFUnresolvedFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args,
            OlapDeclaredFunctionParameter param) {

        super(
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                args);

        this.param = param;
    }

    @Override
    protected GFFunctionCallExecutor createFunctionExecutor(GFFunctionArgs funArgs) {
        // Each call builds a new executor instance bound to the given arguments.
        return new GFUnresolvedFunctionCallExecutor(funArgs, this);
    }
}
