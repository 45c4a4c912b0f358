/*
 * Callback that receives all lambda values for one tuple in a single call, with one hook for the
 * scalar case and one for the non-scalar case; each hook returns a boolean.
 */
package rallemex.iccube.olap.eval.lambda.callback;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;

public interface OlapMultipleLambdaCallback extends IOlapLambdaCallback {
    boolean onLambdaEvaluatedAsScalar(OlapInstrExecutionContext context, OlapTuple tuple, OlapEntity... values);
    boolean onLambdaEvaluatedAsNonScalar(OlapInstrExecutionContext context, OlapTuple tuple, OlapEntity... values);
}
