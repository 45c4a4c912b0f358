/*
 * Executes a function-call node whose arguments must number zero, delegating to the count
 * function's dimensions-based evaluation.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCountFunction;

/**
 * Executor of special FX(dimensions)
 * 
 */
public class GFDimensionsCountFunctionCallExecutor extends GFFunctionCallExecutor {
  /**
   * Zero required arguments; checked by assertArgumentCount.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

  public GFDimensionsCountFunctionCallExecutor(GFFunctionArgs funArgs, GFFunctionCallNode functionCallNode) {
    super(funArgs, functionCallNode);
  }

  @Override
  public void assertArgumentCount(GFContext context, GFFunctionArgs funArgs) {
    funArgs.assertArgumentCount(context, ARGS);
  }

  @Override
  protected OlapEntity doExecute(GFContext context, OlapFunction function, GFFunctionArgs args) {
    // Assumes the resolved function is an OlapCountFunction; any other function fails with
    // ClassCastException.
    OlapCountFunction countFunction = (OlapCountFunction) function;

    OlapEntity res = countFunction.evalForClusterForDimensions(context, args);
    return res;
  }
}
