/*
 * Checked exception around a CdError. The string constructors wrap their text as a GENERAL_ERROR
 * common error. Cause checks go through ICdException.Impl, and range updates reach the error's
 * location when it has one.
 */
package rallemex.common.exception;

import rallemex.common.babylon.CdLoggingBabylonService;

import org.jetbrains.annotations.Nullable;

public class CdException extends Exception implements ICdException {

    private static final long serialVersionUID = -1918371799292926092L;

    private final CdError error;

    public CdException(String message) {
        this(null, new CdCommonError(CdCommonErrorCode.GENERAL_ERROR, message));
    }

    public CdException(@Nullable Throwable cause, String message) {
        this(cause, new CdCommonError(CdCommonErrorCode.GENERAL_ERROR, message));
    }

    protected CdException(CdError error) {
        this(null, error);
    }

    protected CdException(@Nullable Throwable cause, CdError error) {
        // The Throwable message is fixed here using the logging babylon. A prefix or location
        // added to the error later shows up in toString, which rebuilds the full message on every
        // call, but not in getMessage.
        super(error.asMessage(CdLoggingBabylonService.INSTANCE), cause);
        this.error = error;
    }

    @Override
    public Throwable asThrowable() {
        return this;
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
