package rallemex.iccube.pub.olap;

/**
 * Marker for an empty value: isEmpty() is overridden to return true.
 */
public interface IOlapEmpty extends IOlapScalar {
    /**
     * @return always {@code true}
     */
    default boolean isEmpty() {
        return true;
    }

}
