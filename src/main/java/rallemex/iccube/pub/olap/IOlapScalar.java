/*
 * Root scalar type: isEmpty defaults to false and IOlapEmpty overrides it to return true.
 */
package rallemex.iccube.pub.olap;

public interface IOlapScalar {
    default boolean isEmpty() {
        return false;
    }
}
