/*
 * Shared contract that lets callers handle CdException and CdRuntimeException alike. The cause,
 * message and stack trace methods are already met by Throwable.
 */
package rallemex.common.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Factorize cause strategy.
 */
public interface ICdException extends Serializable {

    Throwable asThrowable();

    CdErrorCode getErrorCode();

    CdError getError();

    boolean isCausedBy(CdErrorCode errorCode);

    Throwable getCause();

    String getMessage();

    void printStackTrace();

    void printStackTrace(PrintStream stream);

    void printStackTrace(PrintWriter writer);

    void updateLocationRange(int from, int to);

    public class Impl {

        /**
         * Compares code instances by identity, then recurses into the cause while that cause
         * implements this interface; a cause of any other type ends the search with false. For
         * example, a runtime exception whose cause carries PROGRAMMING_ERROR matches
         * PROGRAMMING_ERROR.
         */
        public static boolean isCausedBy(ICdException exception, CdErrorCode errorCode) {
            if (exception.getErrorCode() == errorCode) {
                return true;
            }

            final Throwable causedBy = exception.getCause();
            if (causedBy instanceof ICdException) {
                final ICdException causedByX = (ICdException) causedBy;
                return causedByX.isCausedBy(errorCode);
            }

            return false;
        }

    }

}
