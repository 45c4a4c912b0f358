/*
 * Evaluates a static declared function that takes parameters. When the function is cached, the
 * result is looked up by the call's parameter array through the function's computeIfAbsent. The
 * inherited static evaluation runs only as the supplier of that lookup, or directly when the
 * function is not cached.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticWithParamDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFStaticWithParamDeclaredFunctionCallNode extends GFStaticDeclaredFunctionCallNode {

  private final OlapStaticWithParamDeclaredFunction functionS;

  public GFStaticWithParamDeclaredFunctionCallNode(boolean markedForValueEvaluation,
      OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapStaticWithParamDeclaredFunction function, GFNode[] args, GFNodeRef bodyRef,
      boolean inSelect, // [all | not all] are in select
      @Nullable String cubeName) {
    super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, bodyRef, inSelect, cubeName);
    this.functionS = function;
  }

  @Override
  protected OlapEntity doEvaluateWithParams(GFContext context, GFTupleEvaluator evaluator, @Nullable OlapEntity[] params) {
    if (!functionS.isCached()) {
      OlapEntity res = super.doEvaluateWithParams(context, evaluator, params);
      return res;
    }
    // Unlike the no-param node, this node keeps no result of its own, because each parameter array
    // may give a different result. The params array is the lookup argument, and the supplier calls
    // the parent's evaluation with those same params.
    OlapEntity result = functionS.computeIfAbsent(params, () -> super.doEvaluateWithParams(context, evaluator, params));
    return result;
  }

}
