/*
 * Base evaluation error. Each constructor either builds an OlapError from a location, an error
 * code and parameters, or takes one that is already built, and then hands that error to
 * OlapException together with an optional cause.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.exception.OlapException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapEvaluationException extends OlapException {
    private static final long serialVersionUID = 4224945493701798571L;

    /**
     * The location may be null, and no cause is attached.
     */
    public OlapEvaluationException(@Nullable OlapErrorLocation locationRange, OlapErrorCode errorCode, Serializable... params) {
        super(null, new OlapError(locationRange, errorCode, params));
    }

    public OlapEvaluationException(IOlapEvaluationExceptionContext context, OlapErrorCode errorCode, Serializable... params) {
        this(null, context, errorCode, params);
    }

    /**
     * Only the context's error location is used, and it may be null; the locale, names and check
     * flag play no part here.
     */
    public OlapEvaluationException(@Nullable Throwable cause, IOlapEvaluationExceptionContext context, OlapErrorCode errorCode, Serializable... params) {
        super(cause, new OlapError(context.getErrorLocation(), errorCode, params));
    }

    public OlapEvaluationException(OlapError error) {
        super(null, error);
    }

    public OlapEvaluationException(@Nullable Throwable cause, OlapError error) {
        super(cause, error);
    }
}
