/*
 * Builds a GFGenericApplyLambdaNode for a call made of a set followed by two lambdas. The set at
 * index 0 is built without value evaluation and the lambdas come from getLambda at indexes 1 and
 * 2. The three nodes form the argument array, and the lambdas, the set position and the set node
 * are also passed on their own.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapGenericTwoExprApplyLambdaPreparedInstr
    extends OlapApplyLambdaPreparedInstr<GFGenericApplyLambdaNode> {

  public OlapGenericTwoExprApplyLambdaPreparedInstr(
      OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs,
      OlapFunction function,
      OlapPreparedInstr[] instrs,
      GFApplyLambdaCallbackFactory<GFGenericApplyLambdaNode> callbackFactory) {
    super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
  }

  @Override
  public GFNode buildGFTree(
      GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    // The set sits first in args, so its position is 0.
    int setArgNb = 0;

    GFNode set = this.instrs[0].buildGFTree(context, false);
    GFNode lambda1 = getLambda(context, 1);
    GFNode lambda2 = getLambda(context, 2);

    // Exactly three entries however many prepared instrs exist; instrs past index 2 are not built
    // here.
    GFNode[] args = { set, lambda1, lambda2, };

    return new GFGenericApplyLambdaNode(
        markedForValueEvaluation,
        this.functionCallInstr,
        this.functionCallArgInstrs,
        this.function,
        args,
        this.callbackFactory,
        lambda1,
        lambda2,
        setArgNb,
        set);
  }
}
