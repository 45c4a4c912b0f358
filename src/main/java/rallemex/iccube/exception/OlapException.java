/*
 * Abstract unchecked exception that holds either an OlapError with an optional cause or a plain
 * message. wrapMessage changes the held error's message in place and returns this exception, so
 * calls can be chained.
 */
package rallemex.iccube.exception;

import rallemex.common.exception.CdRuntimeException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapException extends CdRuntimeException {
    private static final long serialVersionUID = 8729756163035930835L;

    protected OlapException(@Nullable final Throwable cause, final OlapError error) {
        super(cause, error);
    }

    protected OlapException(final String error) {
        super(error);
    }

    public OlapException wrapMessage(final String message) {
        getError().wrapMessage(message);
        return this;
    }
}
