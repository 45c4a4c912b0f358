/*
 * Base for single-value lambda callbacks. The before, after and null hooks do nothing. A
 * non-scalar result is turned into an argument type mismatch error that names this callback's
 * lambda argument. Subclasses must still supply processingMode and the scalar hook.
 */
package rallemex.iccube.olap.eval.lambda.callback;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public abstract class OlapDefaultLambdaCallback implements OlapLambdaCallback {

    /**
     * Reported as the argument name in the type mismatch error; set once by the subclass
     * constructor.
     */
    private final String lambdaArgName;

    protected OlapDefaultLambdaCallback(String lambdaArgName) {
        this.lambdaArgName = lambdaArgName;
    }

    @Override
    public void onBeforeLambdaExecution(OlapEvaluationContext context) {

    }

    @Override
    public void onAfterLambdaExecution(OlapEvaluationContext context) {

    }

    /**
     * Null results are ignored by default; a subclass overrides this to record them.
     */
    @Override
    public void onLambdaEvaluatedAsNull(OlapEvaluationContext context, int iTupleOrdinal, OlapTuple tuple) {

    }

    @Override
    public void onLambdaEvaluatedAsNonScalar(OlapEvaluationContext context, int iTupleOrdinal, OlapTuple tuple, OlapEntity value) {
        // Routed through onUnexpectedValueType so subclasses can change the error in one place.
        onUnexpectedValueType(context, tuple, value);
    }

    /**
     * Always throws. The expected type is fixed to scalar, and the actual type is the friendly
     * type name of the value received.
     */
    protected void onUnexpectedValueType(IOlapEvaluationExceptionContext context, OlapTuple tuple, OlapEntity value) {
        throw new OlapEvaluationException(
                context, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
                "scalar", lambdaArgName, value.getFriendlyTypeName(), ""
        );
    }
}
