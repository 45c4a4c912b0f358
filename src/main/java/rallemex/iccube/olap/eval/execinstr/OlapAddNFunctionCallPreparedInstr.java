/*
 * Prepared instruction for the AddN math function call, which builds a GFAddNFunctionCallNode over
 * its argument trees. Argument preparation is left entirely to the inherited
 * OlapMathFunctionCallPreparedInstr logic.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFAddNFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapAddNFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {
  public OlapAddNFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
    super (functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  public GFNode buildGFTree (GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Arguments are built through the parent's default per-argument rules. The caller's
    // value-evaluation flag reaches only the resulting AddN node.
    GFNode[] nArgs = createArgsGFTree(context);
    return new GFAddNFunctionCallNode(markedForValueEvaluation, functionCallInstr,
        functionCallArgInstrs, function, nArgs);
  }
}
