/*
 * An error for user definitions, made of an error code, message parameters, an optional embedded
 * error and an optional location in the definitions. Each shorter constructor passes null for the
 * parts it omits and delegates to the full constructor.
 */
package rallemex.iccube.authentication.errors;

import rallemex.common.exception.CdError;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.contextual.OlapContextualErrorLocation;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapUserDefinitionError extends OlapContextualError<OlapUserDefinitionErrorCode> {

    private static final long serialVersionUID = 8466052064490414989L;

    public OlapUserDefinitionError(OlapUserDefinitionErrorCode code, Serializable... params) {
        this(null, null, code, params);
    }

    public OlapUserDefinitionError(CdError embeddedError, OlapUserDefinitionErrorCode code, Serializable... params) {
        this(embeddedError, null, code, params);
    }

    public OlapUserDefinitionError(OlapContextualErrorLocation location, OlapUserDefinitionErrorCode code, Serializable... params) {
        this(null, location, code, params);
    }

    /**
     * This is the only constructor that calls the parent, so both embeddedError and location may
     * arrive here as null.
     */
    public OlapUserDefinitionError(@Nullable CdError embeddedError, OlapContextualErrorLocation location, OlapUserDefinitionErrorCode code, Serializable... params) {
        super(embeddedError, location, code, params);
    }

}
