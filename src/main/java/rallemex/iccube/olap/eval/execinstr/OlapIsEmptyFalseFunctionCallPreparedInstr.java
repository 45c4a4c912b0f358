/*
 * Builds a GFIsEmptyFalseFunctionCallNode from the function call, its original argument
 * instructions, the function and the argument nodes from the inherited createArgsGFTree. No
 * argument is inspected or rewritten here.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIsEmptyFalseFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapIsEmptyFalseFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {

  public OlapIsEmptyFalseFunctionCallPreparedInstr(
      OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs,
      OlapFunction function,
      OlapPreparedInstr[] args) {
    super(functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Argument nodes are built before the node and passed in their original order.
    GFNode[] nArgs = createArgsGFTree(context);

    return new GFIsEmptyFalseFunctionCallNode(
        markedForValueEvaluation,
        this.functionCallInstr,
        this.functionCallArgInstrs,
        this.function,
        nArgs);
  }
}
