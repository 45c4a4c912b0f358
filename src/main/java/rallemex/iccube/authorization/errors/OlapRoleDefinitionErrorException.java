/*
 * Wraps an OlapRoleDefinitionError in an OlapContextualErrorException, either from a ready error
 * or from a code plus params that asError turns into one. The getters narrow the inherited error
 * and code types, and the cast holds because both constructors give the superclass an
 * OlapRoleDefinitionError.
 */
package rallemex.iccube.authorization.errors;

import rallemex.iccube.contextual.OlapContextualErrorException;

import java.io.Serializable;

public class OlapRoleDefinitionErrorException extends OlapContextualErrorException {

    private static final long serialVersionUID = 6693186255647340669L;

    public OlapRoleDefinitionErrorException(OlapRoleDefinitionError error) {
        super(null, error);
    }

    public OlapRoleDefinitionErrorException(OlapRoleDefinitionErrorCode code, Serializable... params) {
        this(asError(code, params));
    }

    private static OlapRoleDefinitionError asError(OlapRoleDefinitionErrorCode code, Serializable... params) {
        return new OlapRoleDefinitionError(code, params);
    }

    @Override
    public OlapRoleDefinitionErrorCode getErrorCode() {
        return getError().getCode();
    }

    @Override
    public OlapRoleDefinitionError getError() {
        return (OlapRoleDefinitionError) super.getError();
    }
}
