/*
 * Carries a cube builder error code and its message parameters, and can also wrap another error
 * and a location in the model. The three shorter constructors pass null for the missing embedded
 * error or location and chain to the full one, which hands everything to the contextual error base
 * class.
 */
package rallemex.iccube.builder.errors;

import rallemex.common.exception.CdError;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.contextual.OlapContextualErrorLocation;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderError extends OlapContextualError<OlapBuilderErrorCode> {
    private static final long serialVersionUID = 8466052064490414989L;

    /**
     * Constructor for this error.
     *
     * @param code Error code of this error
     */
    public OlapBuilderError(OlapBuilderErrorCode code, Serializable... params) {
        this(null, null, code, params);
    }

    public OlapBuilderError(CdError embeddedError, OlapBuilderErrorCode code, Serializable... params) {
        this(embeddedError, null, code, params);
    }

    public OlapBuilderError(OlapContextualErrorLocation location, OlapBuilderErrorCode code, Serializable... params) {
        this(null, location, code, params);
    }

    /**
     * Only the embedded error is marked nullable, yet the shorter constructors also pass a null
     * location here.
     */
    public OlapBuilderError(@Nullable CdError embeddedError, OlapContextualErrorLocation location, OlapBuilderErrorCode code, Serializable... params) {
        super(embeddedError, location, code, params);
    }
}
