/*
 * Evaluation error tied to a named function. The context-based constructors build an
 * OlapFunctionError from the context's location, the function name, the error code and the
 * parameters. They then go through the error-taking constructors down to OlapEvaluationException.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapFunctionError;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapFunctionEvaluationException extends OlapEvaluationException {
    private static final long serialVersionUID = -9160241279829446288L;

    public OlapFunctionEvaluationException(@Nullable Throwable cause, IOlapEvaluationExceptionContext context, String functionName, OlapErrorCode errorCode, Serializable... params) {
        this(cause, new OlapFunctionError(context.getErrorLocation(), functionName, errorCode, params));
    }

    public OlapFunctionEvaluationException(IOlapEvaluationExceptionContext context, String functionName, OlapErrorCode errorCode, Serializable... params) {
        // Same as the constructor above, but without a cause.
        this(new OlapFunctionError(context.getErrorLocation(), functionName, errorCode, params));
    }

    public OlapFunctionEvaluationException(OlapFunctionError error) {
        super(error);
    }

    public OlapFunctionEvaluationException(@Nullable Throwable cause, OlapFunctionError error) {
        super(cause, error);
    }
}
