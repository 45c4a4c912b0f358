package rallemex.iccube.contextual;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.exception.CdException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Checked failure that carries every contextual error collected while processing a definition.
 */
public class OlapContextualBigException extends CdException {

    private static final long serialVersionUID = 5112373286330416187L;

    /**
     * Kept as given, not copied; the error manager passes its own copy.
     */
    private final List<? extends OlapContextualError> errors;

    public OlapContextualBigException(List<? extends OlapContextualError> errors) {
        this(null, errors);
    }

    /**
     * The name (e.g. "cube builder") only prefixes the message.
     */
    public OlapContextualBigException(@Nullable String name, List<? extends OlapContextualError> errors) {
        // The message is built once here, so later changes to the list do not show in it.
        super(asMessage(name, errors));
        this.errors = errors;
    }

    public List<? extends OlapContextualError> getErrors() {
        return errors;
    }

    /**
     * Example: "cube builder : 2 error(s) : first error message".
     */
    private static String asMessage(@Nullable String name, List<? extends OlapContextualError> errors) {
        final StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name).append(" : ");
        }
        sb.append(errors.size()).append(" error(s)");
        if (!errors.isEmpty()) {
            // Only the first error is put in the message, rendered with the logging service
            // whatever the caller's locale; e.g. "2 error(s) : first message".
            sb.append(" : ").append(errors.get(0).asMessage(CdLoggingBabylonService.INSTANCE));
        }
        return sb.toString();
    }
}
