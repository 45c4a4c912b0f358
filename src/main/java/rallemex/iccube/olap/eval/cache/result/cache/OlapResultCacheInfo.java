/*
 * A mutable holder that carries, for one request, the schema, the result cache and the store key
 * of the result, and tells whether that result may be written to the cache.
 */
package rallemex.iccube.olap.eval.cache.result.cache;

import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.iccube.olap.schema.OlapSchema;

public class OlapResultCacheInfo<KEY extends OlapResultStoreReferenceKey> {
    private OlapSchema schema;
    private OlapResultCache resultCache;
    private KEY result;

    public OlapResultCacheInfo() {
        this.schema = null;
        this.resultCache = null;
        this.result = null;
    }

    /**
     * Leaves cache and key null, so writing stays disabled until both are set.
     */
    public OlapResultCacheInfo(OlapSchema schema) {
        this.schema = schema;
    }

    public boolean isCacheWriteEnabled() {
        // Both cache and key must be set; the schema is not checked.
        return (resultCache != null && result != null);
    }

    public OlapSchema getSchema() {
        return schema;
    }

    public void setSchema(OlapSchema schema) {
        this.schema = schema;
    }

    public OlapResultCache getResultCache() {
        return resultCache;
    }

    public void setResultCache(OlapResultCache resultCache) {
        this.resultCache = resultCache;
    }

    public KEY getResultKey() {
        return result;
    }

    public void setResultKey(KEY result) {
        this.result = result;
    }

    public String getMdxHash() {
        if (result != null) {
            return result.getHash();
        }
        // Returned when no key has been set yet.
        return "n/a";
    }
}
