/*
 * Specializes the generic contextual error manager for role definitions, and every constructor
 * passes it the label "roles definitions". The three factory overrides make the base class build
 * OlapRoleDefinitionError and OlapRoleDefinitionErrorException instances. createUnexpectedError
 * files a RuntimeException under UNEXPECTED_ERROR with the exception as its only parameter, which
 * fits the Serializable varargs because Throwable is Serializable.
 */
package rallemex.iccube.authorization.errors;

import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.contextual.OlapContextualErrorManager;

import java.io.Serializable;

public class OlapRoleDefinitionErrorManager extends OlapContextualErrorManager<OlapRoleDefinitionErrorCode, OlapRoleDefinitionError> {

    private static final String NAME = "roles definitions";

    public OlapRoleDefinitionErrorManager() {
        super(NAME);
    }

    public OlapRoleDefinitionErrorManager(boolean stopOnError) {
        super(NAME, stopOnError);
    }

    public OlapRoleDefinitionErrorManager(Iterable<IOlapContextual> context, boolean stopOnError) {
        super(NAME, context, stopOnError);
    }

    @Override
    protected OlapRoleDefinitionErrorException createErrorException(OlapRoleDefinitionError error) {
        return new OlapRoleDefinitionErrorException(error);
    }

    @Override
    protected OlapRoleDefinitionError createError(OlapRoleDefinitionErrorCode errorCode, Serializable... params) {
        return new OlapRoleDefinitionError(errorCode, params);
    }

    @Override
    protected OlapRoleDefinitionError createUnexpectedError(RuntimeException exception) {
        return new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, exception);
    }
}
