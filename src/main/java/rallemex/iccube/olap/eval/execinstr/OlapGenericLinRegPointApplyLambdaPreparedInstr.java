/*
 * Builds a GFGenericApplyLambdaNode for a call laid out as a numeric expression, a set and two
 * lambdas, in that fixed order. The numeric argument is built for value evaluation while the set
 * is not, and both lambdas come from getLambda at indexes 2 and 3. The node receives the four
 * nodes as its argument array and also gets the lambdas, the set position and the set node
 * separately.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapGenericLinRegPointApplyLambdaPreparedInstr
    extends OlapApplyLambdaPreparedInstr<GFGenericApplyLambdaNode> {

  public OlapGenericLinRegPointApplyLambdaPreparedInstr(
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
    // Position of the set inside args: index 1, after the numeric argument.
    int setArgNb = 1;

    // Needs at least two prepared instrs; getLambda reads positions 2 and 3, and args always has
    // exactly four entries.
    GFNode numeric = this.instrs[0].buildGFTree(context, true);
    GFNode set = this.instrs[1].buildGFTree(context, false);
    GFNode lambda1 = getLambda(context, 2);
    GFNode lambda2 = getLambda(context, 3);

    // Order matches instrs, so args[setArgNb] is the set node.
    GFNode[] args = { numeric, set, lambda1, lambda2 };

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
