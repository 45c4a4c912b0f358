/*
 * Builds a GFIsErrorTrueFunctionCallNode from the function call, its argument instructions, the
 * function and the argument nodes produced by createArgsGFTree; no argument is inspected.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIsErrorTrueFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapIsErrorTrueFunctionCallPreparedInstr
    extends OlapFunctionCallPreparedInstr {

  public OlapIsErrorTrueFunctionCallPreparedInstr(
      OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs,
      OlapFunction function,
      OlapPreparedInstr[] args) {
    super(functionCallInstr, functionCallArgInstrs, function, args);
  }

  @Override
  public GFNode buildGFTree(
      GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    // Every argument is converted up front, before the node exists.
    GFNode[] nArgs = createArgsGFTree(context);

    return new GFIsErrorTrueFunctionCallNode(
        markedForValueEvaluation,
        this.functionCallInstr,
        this.functionCallArgInstrs,
        this.function,
        nArgs);
  }
}
