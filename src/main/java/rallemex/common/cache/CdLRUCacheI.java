package rallemex.common.cache;

import org.jetbrains.annotations.Nullable;

public interface CdLRUCacheI<KEY, VALUE> {

    /**
     * Get information about type of cache implementation
     * @return cache implementation type information
     */
    String getTypeInfo();

    /**
     * Add a hit to counter of usage where result is nil.
     */
    void nil();

    /**
     * Put value into previous value holder.
     */
    void putPrev(KEY key, VALUE value);

    /**
     * Returns previous value that matches key. If that is not supported or key does not match
     * previous value holder then {@code null} will be returned.
     * @param key key that value was linked to
     * @return matching previous value if exists. Otherwise {@code null}
     */
    @Nullable
    VALUE getPrev(KEY key);

    /**
     * Put value into cache.
     */
    void put(KEY key, VALUE value);

    /**
     * Get value by key from the cache. Return {@code null} if either nil
     * value whether value not found or if cache does not contain value.
     */
    @Nullable
    VALUE get(KEY key);

    /**
     * Notify the cache that statistics for processing completion should be collected.
     * Additionally all cached data can be removed to clean up memory. Hard references
     * should be removed for previous value holder.
     */
    void onProcessingCompleted();
}
