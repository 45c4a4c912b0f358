/*
 * Hooks that a single-value lambda evaluation reports to. A before and an after call surround the
 * run. In between comes one call per evaluated tuple, chosen by whether the result was null,
 * scalar or another entity, and each call carries the tuple and its ordinal.
 */
package rallemex.iccube.olap.eval.lambda.callback;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public interface OlapLambdaCallback extends IOlapLambdaCallback {
    /**
     * Mode the lambda evaluation is asked to run this callback in.
     */
    OlapLambdaCallbackMode processingMode();
    void onBeforeLambdaExecution(OlapEvaluationContext context);
    void onAfterLambdaExecution(OlapEvaluationContext context);
    void onLambdaEvaluatedAsNull(OlapEvaluationContext context, int iTupleOrdinal, OlapTuple tuple);
    void onLambdaEvaluatedAsScalar(OlapEvaluationContext context, int iTupleOrdinal, OlapTuple tuple, OlapScalarEntity value);
    void onLambdaEvaluatedAsNonScalar(OlapEvaluationContext context, int iTupleOrdinal, OlapTuple tuple, OlapEntity value);
}
