/*
 * Identifies a stored alert result by its MDX text alone. Equality and the hash depend only on
 * mdx, so two keys built from the same statement are interchangeable. The key offers no
 * result-cache info to callers.
 */
package rallemex.iccube.olap.eval.alert;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;

import org.jetbrains.annotations.Nullable;

public class OlapAlertResultStoreReferenceKey extends OlapResultStoreReferenceKey
{
    /**
     * Holds the shallow size, shared by all instances and computed once. -1 means it has not been
     * computed yet.
     */
    private static long SHALLOW_SIZE_OF = -1L;

    private final String mdx;

    public OlapAlertResultStoreReferenceKey(String mdx)
    {
        this.mdx = mdx;
    }

    @Override
    public long sizeOf()
    {
        // The first call measures and stores the shallow size. Later calls reuse it and add only
        // the size of the MDX string.
        long size = (SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)));
        size += CdRamUsageEstimator.sizeOf(mdx);
        return size;
    }

    @Override
    public String getMdx()
    {
        return mdx;
    }

    @Override
    public int getMdxSize()
    {
        return mdx.length();
    }

    @Override
    @Nullable
    public OlapMdxResultCacheInfo asMdxResultCacheInfo(OlapResultCacheKey cache)
    {
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        OlapAlertResultStoreReferenceKey that = (OlapAlertResultStoreReferenceKey) o;

        // Handles null mdx: two keys with null mdx are equal.
        if (mdx != null ? !mdx.equals(that.mdx) : that.mdx != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return mdx != null ? mdx.hashCode() : 0;
    }
}
