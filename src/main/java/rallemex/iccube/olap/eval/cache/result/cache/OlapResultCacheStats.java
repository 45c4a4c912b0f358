/*
 * A snapshot of result cache figures, filled once by the constructor and turned into display text
 * by getStats. getStats builds an ordered map of label to text formatted for the given locale. An
 * invalidated snapshot yields a single entry; otherwise it yields mode, what is cached, store
 * sizes, fill, compression, counts and rates. Getters return a subset of the raw numbers
 * unchanged.
 */
package rallemex.iccube.olap.eval.cache.result.cache;

import rallemex.common.utils.CdSizeUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class OlapResultCacheStats {
    /**
     * When true, getStats ignores every other field and reports only that the cache is
     * invalidated.
     */
    private final boolean invalidated;
    /**
     * schemaCount and keyCount appear only through their getters, never in getStats.
     */
    private final int schemaCount;
    private final int keyCount;
    private final String mode;
    private final String cachingPolicy;

    /**
     * These two flags decide whether the RAM size line, the file size line, both or neither are
     * shown.
     */
    private final boolean isMemory;
    private final boolean isMmap;

    private final boolean cachingGVI;
    private final boolean cachingXMLA;
    private final boolean cachingREST;
    private final boolean cachingAlerts;

    private final long indexRamSize;
    private final long storeRamSize;
    private final long storeFileSize;
    private final double storeFillPercent;
    private final double storeCompressionRatio;
    private final int storeItemCount;
    private final int storeEvictedItemCount;

    /**
     * Running totals of adds and of lookups split into hits and misses; they feed the rate lines
     * of getStats.
     */
    private final int addTotal;
    private final int accessTotal;
    private final int hitTotal;
    private final int missTotal;
    private final int keyCollisions;

    /**
     * Many arguments share a type, so a swapped pair of ints or longs compiles silently;
     * cachingPolicy sits after the four caching flags.
     */
    public OlapResultCacheStats(boolean invalidated, int schemaCount, int keyCount, String mode,
                                boolean isMemory, boolean isMmap,
                                boolean cachingGVI, boolean cachingXMLA, boolean cachingREST, boolean cachingAlerts,
                                String cachingPolicy, long indexRamSize, long storeRamSize, long storeFileSize, double storeFillPercent,
                                double storeCompressionRatio, int storeItemCount, int storeEvictedItemCount, int addTotal,
                                int accessTotal, int hitTotal, int missTotal, int keyCollisions) {

        this.invalidated = invalidated;
        this.schemaCount = schemaCount;
        this.keyCount = keyCount;
        this.mode = mode;
        this.isMemory = isMemory;
        this.isMmap = isMmap;
        this.cachingGVI = cachingGVI;
        this.cachingXMLA = cachingXMLA;
        this.cachingREST = cachingREST;
        this.cachingAlerts = cachingAlerts;
        this.cachingPolicy = cachingPolicy;
        this.indexRamSize = indexRamSize;
        this.storeRamSize = storeRamSize;
        this.storeFileSize = storeFileSize;
        this.storeFillPercent = storeFillPercent;
        this.storeCompressionRatio = storeCompressionRatio;
        this.storeItemCount = storeItemCount;
        this.storeEvictedItemCount = storeEvictedItemCount;
        this.addTotal = addTotal;
        this.accessTotal = accessTotal;
        this.hitTotal = hitTotal;
        this.missTotal = missTotal;
        this.keyCollisions = keyCollisions;
    }

    public Map<String, String> getStats(Locale locale) {
        // LinkedHashMap keeps insertion order, so entries display in the order they are put.
        Map<String, String> stats = new LinkedHashMap<String, String>();

        if (invalidated) {
            stats.put("Invalidated", "yes");
        } else {
            stats.put("Mode", mode);
            stats.put("Caching GVI", String.valueOf(cachingGVI));
            stats.put("Caching XMLA", String.valueOf(cachingXMLA));
            stats.put("Caching REST API", String.valueOf(cachingREST));
            stats.put("Caching Alerts", String.valueOf(cachingAlerts));
            stats.put("Caching Policy", cachingPolicy);
            if (isMemory) {
                stats.put("RAM Size", CdSizeUtils.format(locale, storeRamSize));
            }
            if (isMmap) {
                stats.put("File Size", CdSizeUtils.format(locale, storeFileSize));
            }
            // Printed without scaling, so the value must already be a percentage: 37.5 shows as
            // 37.50%.
            stats.put("Fill", String.format(locale, "%.2f%%", storeFillPercent));
            stats.put("Compression Rate", String.format(locale, "%.2f", storeCompressionRatio));
            // %,d adds locale grouping, for example 12345 shows as 12,345 in an English locale.
            stats.put("Results", String.format(locale, "%,d ( total : %,d)", storeItemCount, addTotal));
            // Dividing by 1 when addTotal is 0 avoids NaN or Infinity and gives 0.00%; 5 evicted
            // of 200 adds gives 2.50% ( evicted : 5 ).
            stats.put("Evicted Rate", String.format(locale, "%.2f%% ( evicted : %,d )",
                    100d * ((double) storeEvictedItemCount / (addTotal == 0 ? 1 : addTotal)), storeEvictedItemCount));
            // The same guard applies to accessTotal; 30 hits of 120 accesses gives 25.00% ( hit :
            // 30 ).
            stats.put("Hit Rate", String.format(locale, "%.2f%% ( hit : %,d )",
                    100d * ((double) hitTotal / (accessTotal == 0 ? 1 : accessTotal)), hitTotal));
            stats.put("Miss Rate", String.format(locale, "%.2f%% ( miss : %,d )",
                    100d * ((double) missTotal / (accessTotal == 0 ? 1 : accessTotal)), missTotal));
            stats.put("Index RAM Size", CdSizeUtils.format(locale, indexRamSize));
            stats.put("Key Collisions", String.format(locale, "%,d", keyCollisions));
        }

        return stats;
    }

    /**
     * The caching flags, index size, file size, compression ratio and collisions have no getter
     * and are visible only through getStats.
     */
    public boolean isInvalidated() {
        return invalidated;
    }

    public int getSchemaCount() {
        return schemaCount;
    }

    public int getKeyCount() {
        return keyCount;
    }

    public String getMode() {
        return mode;
    }

    public String getCachingPolicy() {
        return cachingPolicy;
    }

    public long getStoreRamSize() {
        return storeRamSize;
    }

    public double getStoreFillPercent() {
        return storeFillPercent;
    }

    public int getStoreItemCount() {
        return storeItemCount;
    }

    public int getStoreEvictedItemCount() {
        return storeEvictedItemCount;
    }

    public int getAddTotal() {
        return addTotal;
    }

    public int getAccessTotal() {
        return accessTotal;
    }

    public int getHitTotal() {
        return hitTotal;
    }

    public int getMissTotal() {
        return missTotal;
    }

}
