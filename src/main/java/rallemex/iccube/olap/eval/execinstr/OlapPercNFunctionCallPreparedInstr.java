/*
 * Turns a prepared math function call into a GFPercNFunctionCallNode evaluation tree. The
 * constructor only forwards to OlapMathFunctionCallPreparedInstr, and the argument subtrees come
 * from the inherited createArgsGFTree.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFPercNFunctionCallNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapPercNFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {
    public OlapPercNFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr,
                                              OlapInstr[] functionCallArgInstrs,
                                              OlapFunction function,
                                              OlapPreparedInstr[] args) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Argument subtrees are built first, so the new node receives them ready-made;
        // markedForValueEvaluation is handed only to the top node, not to createArgsGFTree.
        GFNode[] nArgs = createArgsGFTree(context);
        return new GFPercNFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, nArgs);
    }
}
