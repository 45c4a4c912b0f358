/*
 * Evaluates a static declared function that takes no parameters. When the function reports itself
 * cached, the result is kept in this node, so later calls return it without evaluating again;
 * otherwise each call evaluates anew.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticNoParamDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFStaticNoParamDeclaredFunctionCallNode extends GFStaticDeclaredFunctionCallNode {

  private final OlapStaticNoParamDeclaredFunction functionS;

  /**
   * Null until the first cached evaluation. It is volatile, so a value written by one thread is
   * visible to the others. Two threads may both see null at the same time, but both then go
   * through computeIfAbsent on the function.
   */
  private volatile OlapEntity result;

  public GFStaticNoParamDeclaredFunctionCallNode(boolean markedForValueEvaluation,
      OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapStaticNoParamDeclaredFunction function, GFNode[] args, GFNodeRef bodyRef,
      boolean inSelect, // [all | not all] are in select
      @Nullable String cubeName) {
    super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, bodyRef, inSelect, cubeName);
    this.functionS = function;
  }

  @Override
  protected OlapEntity doEvaluate(GFContext context, GFTupleEvaluator evaluator) {
    // Uncached functions are evaluated on every call, with null params because the function takes
    // none.
    if (!functionS.isCached()) {
      OlapEntity res = doEvaluateWithParams(context, evaluator, null);
      return res;
    }
    if (result == null) {
      result = functionS.computeIfAbsent(context, () -> doEvaluateWithParams(context, evaluator, null));
    }
    return result;
  }

}
