/*
 * Wraps exactly one contextual error in an exception; the two overrides return that error and its
 * code with their contextual types, so callers need no casts.
 */
package rallemex.iccube.contextual;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;

import org.jetbrains.annotations.Nullable;

/**
 * An exception that wraps one contextual error.
 */
public abstract class OlapContextualErrorException extends OlapException {

    private static final long serialVersionUID = -1633707305838291427L;

    protected OlapContextualErrorException(@Nullable Throwable cause, OlapContextualError<?> error) {
        super(cause, error);
    }

    @Override
    public OlapErrorCode getErrorCode() {
        return (OlapErrorCode) getError().getCode();
    }

    @Override
    public OlapContextualError<?> getError() {
        // The constructor passes an OlapContextualError up, which is what lets this cast hold.
        return (OlapContextualError<?>) super.getError();
    }
}
