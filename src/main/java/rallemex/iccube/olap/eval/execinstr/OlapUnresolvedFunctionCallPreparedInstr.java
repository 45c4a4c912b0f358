/*
 * Carries a function call whose target was not resolved at prepare time, adding a declared
 * function parameter to what the function-call base already holds. Graph building converts the
 * prepared arguments through the base class. It then hands them, together with the call, its raw
 * argument instructions, the function and the parameter, to an unresolved-function-call node.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFUnresolvedFunctionCallNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapUnresolvedFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {

  private final OlapDeclaredFunctionParameter param;

  public OlapUnresolvedFunctionCallPreparedInstr(
      OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs,
      OlapFunction function,
      OlapPreparedInstr[] args,
      OlapDeclaredFunctionParameter param) {
    super(functionCallInstr, functionCallArgInstrs, function, args);

    this.param = param;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Arguments are converted before the node is created, so the node receives finished argument
    // subtrees.
    final GFNode[] nArgs = createArgsGFTree(context);

    return new GFUnresolvedFunctionCallNode(
        markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, nArgs, param);
  }
}
