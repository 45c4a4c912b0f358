/*
 * Prepares a call whose evaluation is handled by GFDivNFunctionCallNode. The argument trees are
 * built with the inherited per-argument rule, so each one is marked for value evaluation when its
 * declared type is valuable, and they are passed with the call instruction and function into that
 * node.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDivNFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapDivNFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {
	public OlapDivNFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
		super(functionCallInstr, functionCallArgInstrs, function, args);
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		// Nothing is stored in the context, so a new node is made on every build.
		GFNode[] nArgs = createArgsGFTree(context);

		return new GFDivNFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, nArgs);
	}
}
