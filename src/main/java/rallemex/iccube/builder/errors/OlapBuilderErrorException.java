package rallemex.iccube.builder.errors;

import rallemex.iccube.contextual.OlapContextualErrorException;

import java.io.Serializable;

public class OlapBuilderErrorException extends OlapContextualErrorException {
    private static final long serialVersionUID = 6693186255647340669L;
    /**
     * Set only through the boolean constructor; it tells callers whether the offending data line
     * may be skipped instead of failing.
     */
    private boolean ignoreDataLine;

    /**
     * Constructor with an already built OlapBuilderError.
     *
     * @param error Previously built error.
     */
    public OlapBuilderErrorException(OlapBuilderError error) {
        this(null, error);
    }

    /**
     * Constructor with an already built OlapBuilderError.
     *
     * @param cause Cause of this exception
     * @param error Previously built error
     */
    public OlapBuilderErrorException(Throwable cause, OlapBuilderError error) {
        super(cause, error);
    }

    /**
     * Constructor with a builder error code and parameters.
     *
     * @param cause  Exception that caused this exception.
     * @param code   Builder error code.
     * @param params Error parameters.
     */
    public OlapBuilderErrorException(Throwable cause, OlapBuilderErrorCode code, Serializable... params) {
        // Wraps the code and parameters in a new OlapBuilderError with no location and no embedded
        // error.
        super(cause, asError(code, params));
    }

    /**
     * Constructor with a builder error code and parameters.
     *
     * @param code   Builder error code.
     * @param params Error parameters
     */
    public OlapBuilderErrorException(OlapBuilderErrorCode code, Serializable... params) {
        this(asError(code, params));
    }

    /**
     * The flag is set after the error is built, and every other constructor leaves it false.
     */
    public OlapBuilderErrorException(boolean ignoreDataLine, OlapBuilderErrorCode code, Serializable... params) {
        this(asError(code, params));
        this.ignoreDataLine = ignoreDataLine;
    }

    protected static OlapBuilderError asError(OlapBuilderErrorCode code, Serializable... params) {
        return new OlapBuilderError(code, params);
    }

    /**
     * Gets the error code of this exception.
     *
     * @return Error code.
     */
    @Override
    public OlapBuilderErrorCode getErrorCode() {
        return getError().getCode();
    }

    /**
     * Gets the error of this exception.
     *
     * @return Error object.
     */
    @Override
    public OlapBuilderError getError() {
        return (OlapBuilderError) super.getError();
    }

    public boolean isIgnoreDataLine() {
        return ignoreDataLine;
    }
}
