/*
 * Prepared instruction for the count-dimensions function call, which builds a
 * GFCountDimensionsFunctionCallNode over its argument trees. Argument handling comes entirely from
 * OlapFunctionCallPreparedInstr.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCountDimensionsFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapCountDimensionsFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {
  public OlapCountDimensionsFunctionCallPreparedInstr (OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
    super (functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  public GFNode buildGFTree (GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Arguments are built first through the inherited per-argument rules. The caller's
    // value-evaluation flag is then passed to the node unchanged.
    GFNode[] nArgs = createArgsGFTree(context);
    return new GFCountDimensionsFunctionCallNode(markedForValueEvaluation, functionCallInstr,
        functionCallArgInstrs, function, nArgs);
  }
}
