/*
 * Carries an OlapUserDefinitionError as an exception, with an optional cause. It can be built from
 * a ready-made error or straight from a code and parameters, and its accessors return the narrowed
 * error and code types.
 */
package rallemex.iccube.authentication.errors;

import rallemex.iccube.contextual.OlapContextualErrorException;

import java.io.Serializable;

public class OlapUserDefinitionErrorException extends OlapContextualErrorException {

    private static final long serialVersionUID = 6693186255647340669L;

    public OlapUserDefinitionErrorException(OlapUserDefinitionError error) {
        this(null, error);
    }

    public OlapUserDefinitionErrorException(Throwable cause, OlapUserDefinitionError error) {
        super(cause, error);
    }

    /**
     * The code and parameters are wrapped by asError first, so the cause sits on the exception and
     * not inside the error.
     */
    public OlapUserDefinitionErrorException(Throwable cause, OlapUserDefinitionErrorCode code, Serializable... params) {
        super(cause, asError(code, params));
    }

    public OlapUserDefinitionErrorException(OlapUserDefinitionErrorCode code, Serializable... params) {
        this(asError(code, params));
    }

    /**
     * The error built here has neither an embedded error nor a location.
     */
    private static OlapUserDefinitionError asError(OlapUserDefinitionErrorCode code, Serializable... params) {
        return new OlapUserDefinitionError(code, params);
    }

    @Override
    public OlapUserDefinitionErrorCode getErrorCode() {
        return getError().getCode();
    }

    @Override
    public OlapUserDefinitionError getError() {
        // The cast holds because every constructor here hands the parent an
        // OlapUserDefinitionError.
        return (OlapUserDefinitionError) super.getError();
    }

}
