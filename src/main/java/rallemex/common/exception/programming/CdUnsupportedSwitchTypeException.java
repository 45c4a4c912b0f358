package rallemex.common.exception.programming;

/**
 * Thrown by a switch that meets a value it has no case for.
 */
public class CdUnsupportedSwitchTypeException extends CdProgrammingException {

    private static final long serialVersionUID = 1L;

    /**
     * The value goes through string concatenation; null shows as "null".
     */
    public CdUnsupportedSwitchTypeException(Object value) {
        super("unsupported switch value: " + value);
    }
}
