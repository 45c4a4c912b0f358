package rallemex.iccube.common.lock;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when a directory lock cannot be acquired (e.g. another process holds it) or released.
 */
public class DirectoryLockException extends Exception {

    private static final long serialVersionUID = 4467381285130375823L;

    /**
     * The cause is null when the lock code itself finds the failure, such as a lock held
     * elsewhere.
     */
    public DirectoryLockException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
