/*
 * Holds immutable cache manager figures: the schema count, the key count and optional result-cache
 * statistics. The values are fixed at construction.
 */
package rallemex.iccube.olap.eval.cache;

import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheStats;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapCacheManagerStats
{
    private final int schemaCount;
    private final int keyCount;
    @Nullable
    private final OlapResultCacheStats resultCacheStats;

    public OlapCacheManagerStats(int schemaCount, int keyCount, @Nullable OlapResultCacheStats resultCacheStats)
    {
        this.schemaCount = schemaCount;
        this.keyCount = keyCount;
        this.resultCacheStats = resultCacheStats;
    }

    /**
     * Without result-cache statistics this returns a fresh one-entry map, {"Mode": "OFF"}.
     * Otherwise it returns the result cache's own statistics formatted for the locale.
     */
    public Map<String, String> getStats(Locale locale)
    {
        if (resultCacheStats == null)
        {
            Map<String, String> stats = new LinkedHashMap<>();
            stats.put("Mode", "OFF");
            return stats;
        }
        return resultCacheStats.getStats(locale);
    }

    public int getSchemaCount()
    {
        return schemaCount;
    }

    public int getKeyCount()
    {
        return keyCount;
    }

    @Nullable
    public OlapResultCacheStats getResultCacheStats()
    {
        return resultCacheStats;
    }
}
