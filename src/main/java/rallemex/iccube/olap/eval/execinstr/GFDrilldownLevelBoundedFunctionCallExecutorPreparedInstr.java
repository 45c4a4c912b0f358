/*
 * Prepared instruction for a drill-down level bounded function call, which builds its GF tree as a
 * GFDrilldownLevelBoundedFunctionCallNode. The inherited createArgsGFTree calls the overridden
 * createArgGFTree for each argument. Only the argument numbered 3 gets special handling.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDrilldownLevelBoundedFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFDrilldownLevelBoundedFunctionCallExecutorPreparedInstr
    extends OlapFunctionCallPreparedInstr {
  public GFDrilldownLevelBoundedFunctionCallExecutorPreparedInstr(
      OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs,
      OlapFunction function, OlapPreparedInstr[] args) {
    super (functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  protected GFNode createArgGFTree (GFNodeBuildContext context, int argNb,
      OlapFunctionArgumentType argType, OlapPreparedInstr arg) {
    // Argument number 3 is always built marked for value evaluation. Every other number falls
    // through to the parent's default rule for its argument type.
    if (argNb == 3) {
      return arg.buildGFTree(context, true);
    }
    return super.createArgGFTree(context, argNb, argType, arg);
  }

  @Override
  public GFNode buildGFTree (GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Argument trees must be built before the node, which receives them finished. The caller's
    // flag goes to the node only, not to the arguments.
    GFNode[] nArgs = createArgsGFTree(context);
    return new GFDrilldownLevelBoundedFunctionCallNode(markedForValueEvaluation, functionCallInstr,
        functionCallArgInstrs, function, nArgs);
  }
}
