/*
 * Ties the generic contextual error manager to user definitions. It supplies the manager name and
 * the factory hooks that create errors, unexpected-error wrappers and exceptions of the
 * user-definition types.
 */
package rallemex.iccube.authentication.errors;

import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.contextual.OlapContextualErrorManager;

import java.io.Serializable;

public class OlapUserDefinitionErrorManager extends OlapContextualErrorManager<OlapUserDefinitionErrorCode, OlapUserDefinitionError> {

    /**
     * The parent receives this name, and it is not translated.
     */
    private static final String NAME = "users definitions"; // NON-NLS

    public OlapUserDefinitionErrorManager() {
        super(NAME);
    }

    /**
     * stopOnError is passed unchanged to the parent, which decides how it is used.
     */
    public OlapUserDefinitionErrorManager(boolean stopOnError) {
        super(NAME, stopOnError);
    }

    public OlapUserDefinitionErrorManager(Iterable<IOlapContextual> context, boolean stopOnError) {
        super(NAME, context, stopOnError);
    }

    @Override
    protected OlapUserDefinitionErrorException createErrorException(OlapUserDefinitionError error) {
        return new OlapUserDefinitionErrorException(error);
    }

    @Override
    protected OlapUserDefinitionError createError(OlapUserDefinitionErrorCode errorCode, Serializable... params) {
        return new OlapUserDefinitionError(errorCode, params);
    }

    @Override
    protected OlapUserDefinitionError createUnexpectedError(RuntimeException exception) {
        // A RuntimeException is wrapped under UNEXPECTED_ERROR, and the exception itself is passed
        // as the only message parameter.
        return new OlapUserDefinitionError(OlapUserDefinitionErrorCode.UNEXPECTED_ERROR, exception);
    }

}
