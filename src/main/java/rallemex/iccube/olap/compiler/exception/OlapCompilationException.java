/*
 * Reports compilation errors: the constructor turns a context, an error code and message
 * parameters into an error value that carries the context's location, and passes it to the base
 * exception with a null first argument.
 */
package rallemex.iccube.olap.compiler.exception;

import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;

import java.io.Serializable;

public class OlapCompilationException extends OlapException {
    private static final long serialVersionUID = 2689570451497565904L;

    public OlapCompilationException(OlapCompilationExceptionContext context, OlapErrorCode errorCode,
            Serializable... params) {
        super(null, asError(context, errorCode, params));
    }

    /**
     * The location may be null, as the context declares it nullable.
     */
    private static OlapError asError(OlapCompilationExceptionContext context, OlapErrorCode errorCode,
            Serializable[] params) {
        return new OlapError<>(context.getErrorLocation(), errorCode, params);
    }
}
