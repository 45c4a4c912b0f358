package rallemex.iccube.olap.eval.cache.result.cache;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.mdx.OlapMdxAuditManager;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreSerializer;
import rallemex.iccube.pub.principal.OlapPrincipal;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a reference to {@link OlapGlobalResultCache}, to which
 * it delegates all cache operations for a particular
 * {@link rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey}.
 */
public class OlapResultCache {
    private final OlapResultCacheKey cacheKey;
    private final OlapGlobalResultCache globalResultCache;

    public OlapResultCache(OlapResultCacheKey cacheKey,
                           OlapGlobalResultCache globalResultCache) {
        this.cacheKey = cacheKey;
        this.globalResultCache = globalResultCache;
    }

    public OlapResultCacheKey getCacheKey() {
        return cacheKey;
    }

    public void clear(OlapEngineRequestContext context) {
        globalResultCache.clear(context, cacheKey);
    }

    /**
     * Adds the specified result together with its {@link OlapResultStoreReferenceKey}.
     *
     * @return <code>true</code> if the result has been successfully added to the cache, <code>false</code> otherwise.
     */
    public boolean addResult(OlapEngineRequestContext context,
                             OlapResultStoreReferenceKey resultKey,
                             OlapResultStoreSerializer resultSerializer) {
        return globalResultCache.addResult(context, cacheKey, resultKey, resultSerializer);
    }

    /**
     * Retrieves the result associated to the specified {@link rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey}.
     *
     * @return the result associated with the specified key, or <code>null</code> if no
     * results have been found.
     */
    @Nullable
    public OlapResultStoreDeSerializer getResult(OlapEngineRequestContext context,
                                                 OlapResultStoreReferenceKey resultKey) {
        return getResult(context, resultKey, null);
    }

    @Nullable
    public OlapResultStoreDeSerializer getResult(OlapEngineRequestContext context,
                                                 OlapResultStoreReferenceKey resultKey,
                                                 @Nullable String reportPath) {
        // Timing starts before the lookup, so the audited elapsed time covers only the cache
        // fetch.
        long startMS = System.currentTimeMillis();
        OlapResultStoreDeSerializer result = globalResultCache.getResult(context, cacheKey, resultKey);
        // Only hits are audited, flagged as served from cache.
        if (result != null) {
            auditMdx(context, reportPath, resultKey, startMS);
        }
        return result;
    }

    // ~ inner

    private void auditMdx(OlapEngineRequestContext context, @Nullable String reportPath, OlapResultStoreReferenceKey resultKey, long startMS) {
        OlapMdxAuditManager audit = context.getApplicationContext().getMdxAuditManager();
        // Skipped when no audit manager exists or nobody listens, avoiding the principal lookups.
        if (audit != null && audit.hasListeners()) {
            OlapPrincipal principal = context.getUser();
            String tenant = principal.getTenantName();
            String user = principal.getName();
            long elapsedMS = System.currentTimeMillis() - startMS;
            String statement = resultKey.getMdx();
            audit.onMdxExecuted(true, reportPath, tenant, user, cacheKey.getSchemaName(), null, statement, startMS, elapsedMS);
        }
    }
}
