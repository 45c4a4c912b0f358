/*
 * Math function call whose tree is a GFMinusNFunctionCallNode. The arguments are built by the
 * inherited createArgsGFTree and passed along with the call instruction, argument instructions and
 * function.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFMinusNFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapMinusNFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {
    public OlapMinusNFunctionCallPreparedInstr(
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            OlapPreparedInstr[] args) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Argument building is left to the superclass, so this class adds no rules on argument
        // count or flags.
        var nArgs = createArgsGFTree(context);
        return new GFMinusNFunctionCallNode(
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                nArgs);
    }
}
