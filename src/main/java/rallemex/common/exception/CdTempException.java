package rallemex.common.exception;

/**
 * Carries an arbitrary object through a throw.
 */
public class CdTempException extends Exception {

    /**
     * Carries any value out of code that may only throw checked exceptions; the caller catches it
     * and reads get.
     */
    private final Object object;

    public CdTempException(Object object) {
        this.object = object;
    }

    public Object get() {
        return object;
    }

}
