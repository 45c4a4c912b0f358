package rallemex.common.exception.programming;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when the code reaches a state that only a programming error can explain.
 */
public class CdProgrammingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public CdProgrammingException() {
        super();
    }

    public CdProgrammingException(@Nullable String message) {
        super(message);
    }

    public CdProgrammingException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
