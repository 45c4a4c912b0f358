/*
 * Prepared instruction for the CoalesceEmpty math function call, which builds a
 * GFCoalesceEmptyFunctionCallNode over its argument trees. Argument preparation comes unchanged
 * from OlapMathFunctionCallPreparedInstr.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCoalesceEmptyFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapCoalesceEmptyFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {
  public OlapCoalesceEmptyFunctionCallPreparedInstr (OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
    super (functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  public GFNode buildGFTree (GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // All argument trees use the parent's per-argument rules. The caller's value-evaluation flag
    // goes only to the CoalesceEmpty node.
    GFNode[] nArgs = createArgsGFTree(context);
    return new GFCoalesceEmptyFunctionCallNode(markedForValueEvaluation, functionCallInstr,
        functionCallArgInstrs, function, nArgs);
  }
}
