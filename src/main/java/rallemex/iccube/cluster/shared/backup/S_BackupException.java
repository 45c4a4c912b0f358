/*
 * Checked exception for backup failures, carrying a message and optionally the underlying cause.
 */
package rallemex.iccube.cluster.shared.backup;

public class S_BackupException extends Exception {
    private static final long serialVersionUID = -8615434823895443247L;

    public S_BackupException(String message) {
        super(message);
    }

    public S_BackupException(String message, Throwable cause) {
        super(message, cause);
    }

}
