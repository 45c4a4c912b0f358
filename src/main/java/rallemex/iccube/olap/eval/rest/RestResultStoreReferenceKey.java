/*
 * Key for a stored query result. Two keys are equal only when the MDX text and every output flag
 * match, including the nullable row-count limit, and hashCode uses the same six fields. sizeOf
 * estimates the key's memory as its shallow size plus the MDX string. The key offers no MDX result
 * cache info and always returns null for it.
 */
package rallemex.iccube.olap.eval.rest;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class RestResultStoreReferenceKey extends OlapResultStoreReferenceKey {

    /**
     * Shallow size shared by all instances and measured once, on the first sizeOf call; -1 means
     * it has not been measured yet. The field is static and not synchronized, so concurrent first
     * calls may each measure it and store the same class-wide value.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final String mdx;
    private final boolean json;
    private final boolean flat;
    private final boolean infos;

    private final @Nullable Integer tidyMaxRowCount;
    private final boolean reportingMF;

    public RestResultStoreReferenceKey(String mdx, boolean json, boolean flat, boolean infos, @Nullable Integer tidyMaxRowCount, boolean reportingMF) {
        this.mdx = mdx;
        this.json = json;
        this.flat = flat;
        this.infos = infos;
        this.tidyMaxRowCount = tidyMaxRowCount;
        this.reportingMF = reportingMF;
    }

    @Override
    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        // Only the MDX string's size is added on top of the shallow size.
        size += CdRamUsageEstimator.sizeOf(mdx);
        return size;
    }

    @Override
    public String getMdx() {
        return mdx;
    }

    @Override
    public int getMdxSize() {
        // Reports the number of characters, not a byte size.
        return mdx.length();
    }

    @Override
    public @Nullable OlapMdxResultCacheInfo asMdxResultCacheInfo(OlapResultCacheKey cache) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        RestResultStoreReferenceKey that = (RestResultStoreReferenceKey) o;
        // Objects.equals lets a null tidyMaxRowCount match only another null, so a key with no
        // limit differs from a key with any limit.
        return json == that.json && flat == that.flat && infos == that.infos && reportingMF == that.reportingMF && Objects.equals(mdx, that.mdx) && Objects.equals(tidyMaxRowCount, that.tidyMaxRowCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mdx, json, flat, infos, tidyMaxRowCount, reportingMF);
    }

}
