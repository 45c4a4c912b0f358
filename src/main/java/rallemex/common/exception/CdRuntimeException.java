/*
 * Unchecked counterpart of CdException, with every constructor public. It wraps a CdError, turns
 * plain strings into GENERAL_ERROR common errors, and shares cause checks through
 * ICdException.Impl.
 */
package rallemex.common.exception;

import rallemex.common.babylon.CdLoggingBabylonService;

import org.jetbrains.annotations.Nullable;

public class CdRuntimeException extends RuntimeException implements ICdException {

    private static final long serialVersionUID = 5941061208172795040L;

    private final CdError error;


    public CdRuntimeException(String message) {
        this(null, new CdCommonError(CdCommonErrorCode.GENERAL_ERROR, message));
    }

    public CdRuntimeException(@Nullable Throwable cause, String message) {
        this(cause, new CdCommonError(CdCommonErrorCode.GENERAL_ERROR, message));
    }

    public CdRuntimeException(CdError error) {
        this(null, error);
    }

    public CdRuntimeException(@Nullable Throwable cause, CdError error) {
        // A message is stored here, but getMessage below does not read it.
        super(error.asMessage(CdLoggingBabylonService.INSTANCE), cause);
        this.error = error;
    }

    @Override
    public Throwable asThrowable() {
        return this;
    }

    /**
     * Renders the message again on each call, so a prefix added through the error's wrapMessage
     * after construction does appear in the message.
     */
    @Override
    public String getMessage() {
        return this.error.asMessage(CdLoggingBabylonService.INSTANCE);
    }

    @Override
    public CdError getError() {
        return this.error;
    }

    @Override
    public CdErrorCode getErrorCode() {
        return this.error.getCode();
    }

    @Nullable
    public CdErrorLocation getLocation() {
        return this.error.getLocation();
    }

    @Override
    public void updateLocationRange(int from, int to) {
        // Does nothing when the error has no location.
        final CdErrorLocation location = getLocation();
        if (location != null) {
            location.updateLocationRange(from, to);
        }
    }

    @Override
    public boolean isCausedBy(CdErrorCode errorCode) {
        return ICdException.Impl.isCausedBy(this, errorCode);
    }

    @Override
    public String toString() {
        return this.error.asFullMessage(CdLoggingBabylonService.INSTANCE);
    }

}
