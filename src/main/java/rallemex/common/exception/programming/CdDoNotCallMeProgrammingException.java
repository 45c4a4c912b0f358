package rallemex.common.exception.programming;

/**
 * Thrown by a method that its class implements only to satisfy an interface: it must never be called.
 */
public class CdDoNotCallMeProgrammingException extends CdProgrammingException {

    private static final long serialVersionUID = 1L;

    /**
     * The message never varies; the stack trace shows the called method.
     */
    public CdDoNotCallMeProgrammingException() {
        super("do not call me");
    }
}
