/*
 * Builds a GFIsErrorFunctionCallNode from the function call, its original argument instructions,
 * the function and the argument nodes from createArgsGFTree, with no special case for any argument
 * shape.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIsErrorFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapIsErrorFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {

  public OlapIsErrorFunctionCallPreparedInstr(
      OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs,
      OlapFunction function,
      OlapPreparedInstr[] args) {
    super(functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Arguments are converted before the node is created, in their original order.
    GFNode[] nArgs = createArgsGFTree(context);

    return new GFIsErrorFunctionCallNode(
        markedForValueEvaluation,
        this.functionCallInstr,
        this.functionCallArgInstrs,
        this.function,
        nArgs);
  }
}
