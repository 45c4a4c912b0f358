/*
 * Unchecked exception holding a primary CdError, whose code and location it exposes, and a second
 * embedded error kept beside it.
 */
package rallemex.common.exception;

import org.jetbrains.annotations.Nullable;

public class CdEmbeddedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 5941061208172795040L;

    private final CdError error;
    private final CdError embeddedError;

    public CdEmbeddedRuntimeException(CdError error, CdError embeddedError) {
        this.error = error;
        this.embeddedError = embeddedError;
    }

    public CdError getError() {
        return this.error;
    }

    public CdErrorCode getCode() {
        return this.error.getCode();
    }

    @Nullable
    public CdErrorLocation getLocation() {
        return this.error.getLocation();
    }

    public boolean isCausedBy(CdErrorCode errorCode) {
        return isCausedBy(errorCode.getValue());
    }

    /**
     * Walks the cause chain only while each link is this same type, and compares code values as
     * strings, not code instances. The first link of another type, or the end of the chain, ends
     * the walk with false.
     */
    public boolean isCausedBy(String errorCode) {
        Throwable causedBy = this;
        while (causedBy != null) {
            if (causedBy instanceof CdEmbeddedRuntimeException) {
                final CdEmbeddedRuntimeException causedByX = (CdEmbeddedRuntimeException) causedBy;
                if (causedByX.getCode().getValue().equals(errorCode)) {
                    return true;
                }
                causedBy = causedBy.getCause();
            }
            else {
                causedBy = null;
            }
        }
        return false;
    }

}
