/*
 * Prepares a call whose evaluation is handled by GFDivideFunctionCallNode. Arguments go through
 * the inherited createArgsGFTree, so a position is built for value evaluation only when the
 * function declares it valuable, and the caller's own flag is applied to the division node alone.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDivideFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapDivideFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {
	public OlapDivideFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
		super(functionCallInstr, functionCallArgInstrs, function, args);
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		// Argument nodes are built fresh each time, in declaration order.
		GFNode[] nArgs = createArgsGFTree(context);

		return new GFDivideFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, nArgs);
	}
}
