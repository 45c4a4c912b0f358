/*
 * Runtime exception that bundles a list of contextual errors behind the fixed message "embedded
 * errors"; callers read the individual errors through getErrors.
 */
package rallemex.iccube.builder.errors;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.contextual.OlapContextualError;

import java.util.List;

public class OlapBuilderErrorsException extends CdRuntimeException {
    private static final long serialVersionUID = 72448135093338100L;

    private final List<? extends OlapContextualError> errors;

    public OlapBuilderErrorsException(List<? extends OlapContextualError> errors) {
        super("embedded errors");
        // The list is kept as given, not copied.
        this.errors = errors;
    }

    public List<? extends OlapContextualError> getErrors() {
        return errors;
    }

}
