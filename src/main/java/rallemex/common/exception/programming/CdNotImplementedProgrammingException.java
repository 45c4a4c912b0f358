package rallemex.common.exception.programming;

/**
 * Thrown by a method whose implementation is still missing.
 */
public class CdNotImplementedProgrammingException extends CdProgrammingException {

    private static final long serialVersionUID = 1L;

    /**
     * The message never varies; the stack trace shows the method.
     */
    public CdNotImplementedProgrammingException() {
        super("not implemented");
    }
}
