/*
 * Unchecked exception for a cancelled request; its message always starts with "cancelled-request:"
 * and uses "no-extra-info" when none is given.
 */
package rallemex.iccube.request;

import org.jetbrains.annotations.Nullable;

/**
 * Exception signalling a cancelled request.
 */
public class OlapServerCancelledRequestException extends RuntimeException {

    private static final long serialVersionUID = 2941925764599735882L;

    public OlapServerCancelledRequestException(@Nullable String message) {
        super("cancelled-request:" + (message != null ? message : "no-extra-info"));
    }

    /**
     * Returns only the prefixed message, without a class name.
     */
    @Override
    public String toString() {
        return getMessage();
    }
}
