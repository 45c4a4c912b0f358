/*
 * Prepared instruction for a drill-down member bounded function call, which produces a
 * GFDrilldownMemberBoundedFunctionCallNode as its GF tree. Argument trees come from the inherited
 * createArgsGFTree, which delegates each argument to createArgGFTree. That hook is overridden here
 * for a single argument number.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDrilldownMemberBoundedFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFDrilldownMemberBoundedFunctionCallExecutorPreparedInstr
    extends OlapFunctionCallPreparedInstr {
  public GFDrilldownMemberBoundedFunctionCallExecutorPreparedInstr(
      OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs,
      OlapFunction function, OlapPreparedInstr[] args) {
    super (functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  protected GFNode createArgGFTree (GFNodeBuildContext context, int argNb,
      OlapFunctionArgumentType argType, OlapPreparedInstr arg) {
    // Only argument number 3 is forced to value evaluation; any other argument keeps the parent's
    // handling based on argNb and argType.
    if (argNb == 3) {
      return arg.buildGFTree(context, true);
    }
    return super.createArgGFTree(context, argNb, argType, arg);
  }

  @Override
  public GFNode buildGFTree (GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // All argument trees are ready before the node exists. The markedForValueEvaluation flag
    // describes this call's own result and is handed to the node unchanged.
    GFNode[] nArgs = createArgsGFTree(context);
    return new GFDrilldownMemberBoundedFunctionCallNode(markedForValueEvaluation, functionCallInstr,
        functionCallArgInstrs, function, nArgs);
  }
}
