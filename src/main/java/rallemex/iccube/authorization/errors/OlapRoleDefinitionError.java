/*
 * Error raised for OLAP role definitions, carrying an OlapRoleDefinitionErrorCode with
 * serializable parameters, and optionally an embedded CdError and a contextual location.
 */
package rallemex.iccube.authorization.errors;

import rallemex.common.exception.CdError;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.contextual.OlapContextualErrorLocation;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapRoleDefinitionError
        extends OlapContextualError<OlapRoleDefinitionErrorCode> {

    /**
     * Fixed id so serialized instances stay readable across compatible builds of this class.
     */
    private static final long serialVersionUID = 8466052064490414989L;

    /**
     * Each shorter constructor delegates to the four-argument one, passing null for the embedded
     * error or location it omits.
     */
    public OlapRoleDefinitionError(OlapRoleDefinitionErrorCode code,
            Serializable... params) {
        this(null, null, code, params);
    }

    public OlapRoleDefinitionError(CdError embeddedError, OlapRoleDefinitionErrorCode code,
            Serializable... params) {
        this(embeddedError, null, code, params);
    }

    public OlapRoleDefinitionError(OlapContextualErrorLocation location, OlapRoleDefinitionErrorCode code,
            Serializable... params) {
        this(null, location, code, params);
    }

    /**
     * The single path to the superclass; the code and params pass through unchanged.
     */
    public OlapRoleDefinitionError(@Nullable CdError embeddedError, OlapContextualErrorLocation location, OlapRoleDefinitionErrorCode code,
            Serializable... params) {
        super(embeddedError, location, code, params);
    }

}
