package rallemex.iccube.exception;

import java.io.IOException;

// This Exception is used when we want to transport a checked IOException thrown by code in a Lambda
public class OlapTunneledIOExceptionR extends RuntimeException {
    private static final long serialVersionUID = 6283514062349107337L;
    private final IOException actual;

    /**
     * Keeps the IOException typed so callers can rethrow it without a cast after catching this
     * wrapper.
     */
    public OlapTunneledIOExceptionR(final IOException actual) {
        super(actual);
        this.actual = actual;
    }

    public IOException getActual() {
        return actual;
    }
}
