/*
 * Specializes the contextual error manager for the cube builder by giving it its name and the
 * factories that turn codes, errors and unexpected runtime exceptions into builder errors and
 * exceptions. It adds a way to pop several context entries at once, matching the pushes made
 * around a validation task. It also adds a check that raises all collected errors together as one
 * exception.
 */
package rallemex.iccube.builder.errors;

import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.contextual.OlapContextualErrorException;
import rallemex.iccube.contextual.OlapContextualErrorManager;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;

import java.io.Serializable;

public class OlapBuilderErrorManager extends OlapContextualErrorManager<OlapBuilderErrorCode, OlapBuilderError> {
    private static final String NAME = "cube builder";

    public OlapBuilderErrorManager() {
        super(NAME);
    }

    public OlapBuilderErrorManager(boolean stopOnError) {
        super(NAME, stopOnError);
    }

    public OlapBuilderErrorManager(Iterable<IOlapContextual> context, boolean stopOnError) {
        super(NAME, context, stopOnError);
    }

    @Override
    protected OlapContextualErrorException createErrorException(OlapBuilderError error) {
        return new OlapBuilderErrorException(error);
    }

    @Override
    protected OlapBuilderError createError(OlapBuilderErrorCode errorCode, Serializable... params) {
        return new OlapBuilderError(errorCode, params);
    }

    @Override
    protected OlapBuilderError createUnexpectedError(RuntimeException exception) {
        // The exception's toString text, class name plus message, becomes the only parameter of
        // UNEXPECTED_ERROR.
        return new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR, exception.toString());
    }

    /**
     * Pops exactly size entries, e.g. size 2 calls popContext twice, while zero or a negative size
     * pops none.
     */
    public void popContext(int size) {
        while (size-- > 0) popContext();
    }

    public OlapNameContext getNameContext() {
        return OlapDefaultNamesContext.SINGLETON;
    }

    /**
     * Does nothing when no error was recorded; otherwise throws one exception holding the whole
     * error list.
     */
    public void throwIfError() {
        if (hasErrors()) {
            throw new OlapBuilderErrorsException(getErrors());
        }
    }

}
