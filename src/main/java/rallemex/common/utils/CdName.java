package rallemex.common.utils;

/**
 * Interface to extract a "name" of an object. Just like toString
 * , but dedicated.
 */
@FunctionalInterface
public interface CdName {
    /**
     * Returns the name used for this object in place of toString.
     */
    String getName();
}
