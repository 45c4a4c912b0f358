/*
 * Checked exception that a notification service's configure may throw; the two-argument
 * constructor keeps the underlying cause.
 */
package rallemex.iccube.notification;

public class OlapNotificationServiceException extends Exception {

    private static final long serialVersionUID = -6381090162664435211L;

    public OlapNotificationServiceException(String message) {
        super(message);
    }

    public OlapNotificationServiceException(String message,
                                            Throwable cause) {
        super(message, cause);
    }
}
