package rallemex.iccube.exception;

// This Exception is used when we want to transport a checked Exception thrown by code in a Lambda
public class OlapTunneledExceptionR extends RuntimeException {
    private static final long serialVersionUID = 6283514062229107337L;
    private final Exception actual;

    /**
     * Unchecked variant, so it can leave lambdas whose functional interface declares no checked
     * exceptions.
     */
    public OlapTunneledExceptionR(final Exception actual) {
        super(actual);
        this.actual = actual;
    }

    public Exception getActual() {
        return actual;
    }
}
