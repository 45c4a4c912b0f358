/*
 * Extends the apply-lambda node with a limit argument, keeping both the limit's node and its
 * argument number. The three getEvaluated methods read that argument from the evaluated function
 * arguments as a number, returning an int count, a double sum or a double percent. Each of them
 * passes a negative value to args.onFunctionError with OUT_OF_RANGE and returns whatever that call
 * returns.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.function.Consumer;

public class GFTopLikeApplyLambdaNode extends GFApplyLambdaNode {

  private final int limitArgNb;
  private final GFNode limit;

  public GFTopLikeApplyLambdaNode(boolean markedForValueEvaluation,
      OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory,
      GFNode lambda,
      int setArgNb, GFNode set, int limitArgNb, GFNode limit) {
    // The parent receives -1 for its last argument number, while the limit's own argument number
    // is stored in this class.
    super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);
    this.limitArgNb = limitArgNb;
    this.limit = limit;
  }

  @Override
  public void forEachNode(Consumer<GFNode> consumer) {
    super.forEachNode(consumer);
    // limit is held only here, so it is visited after the parent's nodes.
    limit.forEachNode(consumer);
  }

  public int getEvaluatedCount(GFContext context, GFFunctionArgs args) {
    OlapNumericEntity val = args.toNumeric(context, limitArgNb);
    int count = val.intValue();
    if (count < 0) {
      // A negative count such as -3 is reported with the bound ">= 0", and 0 is accepted.
      return args.onFunctionError(context, limitArgNb, OlapErrorCode.OUT_OF_RANGE, "count", count, ">= 0");
    }
    return count;
  }

  public double getEvaluatedSum(GFContext context, GFFunctionArgs args) {
    OlapNumericEntity val = args.toNumeric(context, limitArgNb);
    // Same check as for the count, but on the double value, so fractional sums such as 0.5 are
    // kept.
    double sum = val.doubleValue();
    if (sum < 0) {
      return args.onFunctionError(context, limitArgNb, OlapErrorCode.OUT_OF_RANGE, "sum", sum, ">= 0");
    }
    return sum;
  }

  public double getEvaluatedPercent(GFContext context, GFFunctionArgs args) {
    OlapNumericEntity val = args.toNumeric(context, limitArgNb);
    double percent = val.doubleValue();
    if (percent < 0) {
      return args.onFunctionError(context, 1, OlapErrorCode.OUT_OF_RANGE, "percent", percent, "[0..1]");
    }
    return percent;
  }

}
