/*
 * Unchecked exception carrying only a message, thrown for path and file-system consistency
 * failures.
 */
package rallemex.iccube.fs;

public class OlapFileException extends RuntimeException {
    private static final long serialVersionUID = -3572259100092722647L;

    public OlapFileException(final String message) {
        super(message);
    }
}
