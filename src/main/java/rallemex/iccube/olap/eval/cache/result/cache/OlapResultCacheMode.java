package rallemex.iccube.olap.eval.cache.result.cache;

/**
 * How the result cache keeps its entries; OFF turns caching off entirely.
 */
public enum OlapResultCacheMode {
    /**
     * Result Cache disabled.
     */
    OFF,
    /**
     * Use memory for result cache.
     */
    MEMORY,
    /**
     * Use a file for result cache.
     */
    FILE;
}
