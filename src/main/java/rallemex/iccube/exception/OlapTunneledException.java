package rallemex.iccube.exception;

// This Exception is used when we want to transport a checked Exception thrown by code in a Lambda
public class OlapTunneledException extends Exception {
    /**
     * Checked wrapper; the caller must catch it and rethrow getActual() to recover the original
     * exception.
     */
    private static final long serialVersionUID = 6283514063129107337L;
    private final Exception actual;

    public OlapTunneledException(final Exception actual) {
        super(actual);
        this.actual = actual;
    }

    public Exception getActual() {
        return actual;
    }
}
