/*
 * Checked counterpart of the cancelled-request exception, with the same prefixed message, so
 * callers must catch or declare it.
 */
package rallemex.iccube.request;

import org.jetbrains.annotations.Nullable;

/**
 * Checked exception signalling a cancelled request.
 */
public class OlapServerCheckedCancelledRequestException extends Exception {

    private static final long serialVersionUID = -4208804274805379860L;

    public OlapServerCheckedCancelledRequestException(@Nullable String message) {
        super("cancelled-request:" + (message != null ? message : "no-extra-info"));
    }

    /**
     * Prints only the prefixed message, with no class name in front.
     */
    @Override
    public String toString() {
        return getMessage();
    }

}
