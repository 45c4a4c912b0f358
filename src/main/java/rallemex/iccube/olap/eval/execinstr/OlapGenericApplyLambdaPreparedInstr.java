/*
 * Turns a prepared function call whose first argument is a set and second a lambda into a
 * GFGenericApplyLambdaNode for the evaluation tree. The set node is built without value
 * evaluation, the lambda comes from the inherited getLambda, and any later arguments keep their
 * original positions. A limit supplied at construction is stored and handed to the node unchanged.
 * The size estimate is left to the function.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class OlapGenericApplyLambdaPreparedInstr
    extends OlapApplyLambdaPreparedInstr<GFGenericApplyLambdaNode> {

  /**
   * Limit supplied at construction; it is only forwarded to the node built in buildGFTree.
   */
  private final int limitFromContext;

  public OlapGenericApplyLambdaPreparedInstr(
      OlapFunctionCallInstr functionCallInstr,
      OlapInstr[] functionCallArgInstrs,
      OlapFunction function,
      OlapPreparedInstr[] instrs,
      GFApplyLambdaCallbackFactory<GFGenericApplyLambdaNode> callbackFactory,
      int limitFromContext) {
    super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);

    this.limitFromContext = limitFromContext;
  }

  @Override
  public @Nullable Long getSetFastEstimatedSize() {
    // The function computes the estimate from the raw prepared arguments, so no tree needs to be
    // built first.
    return function.getSetFastEstimatedSize(instrs);
  }

  @Override
  public GFNode buildGFTree(
      GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    int setArgNb = 0;

    // The set at index 0 is requested as a non-value node whatever flag the caller passes.
    GFNode set = this.instrs[0].buildGFTree(context, false);
    GFNode lambda = getLambda(context, 1);

    GFNode[] args = new GFNode[this.instrs.length];

    args[0] = set;
    // With a lambda, args mirrors instrs one to one, e.g. three prepared instrs give the set, the
    // lambda, then the node of instrs[2]; when getLambda returns null only slot 0 is filled.
    if (lambda != null) {
      args[1] = lambda;

      for (int i = 2; i < this.instrs.length; i++) {
        args[i] = this.instrs[i].buildGFTree(context, false);
      }
    }

    // The lambda goes to the node both inside args and on its own, together with the set node and
    // the stored limit.
    return new GFGenericApplyLambdaNode(
        markedForValueEvaluation,
        this.functionCallInstr,
        this.functionCallArgInstrs,
        this.function,
        args,
        this.callbackFactory,
        lambda,
        0,
        set,
        limitFromContext);
  }
}
