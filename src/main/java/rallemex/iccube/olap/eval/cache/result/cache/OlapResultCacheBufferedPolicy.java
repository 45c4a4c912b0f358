/*
 * Caching policy that admits a result only on its second request. The first canCache for a pair of
 * cache key and result key records the pair in a bounded, access-ordered buffer and refuses. A
 * later call that finds the pair removes it and allows caching. Requests made for an MDX cache
 * rebuild skip the buffer and are always allowed. configure must run before any other call,
 * because the buffer is null until then.
 */
package rallemex.iccube.olap.eval.cache.result.cache;

import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OlapResultCacheBufferedPolicy implements IOlapResultCachePolicy {
    // Specifies the maximum size of the "buffered requests" map, where query results are cached only
    // if an equivalent request has been buffered before
    public static final String PROP_BUFFERED_REQUEST_COUNT_ = "rcp.bufferedRequestCount";
    /**
     * configure reads this key, not the "rcp."-prefixed constant above.
     */
    public static final String PROP_BUFFERED_REQUEST_COUNT = "bufferedRequestCount";
    /**
     * Passed as the default to the configuration lookup in configure.
     */
    public static final int DEFAULT_BUFFERED_REQUEST_COUNT = 1024;
    private BufferedRequests bufferedRequests;

    @Override
    public void configure(IOlapServiceConfiguration properties) throws OlapConfigurationException {
        int bufferedRequestCount = properties.getConfigurationIntProperty(PROP_BUFFERED_REQUEST_COUNT, OlapResultCacheBufferedPolicy.DEFAULT_BUFFERED_REQUEST_COUNT);
        this.bufferedRequests = new BufferedRequests(bufferedRequestCount);
    }

    @Override
    public boolean canCache(OlapEngineRequestContext context, OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey) {
        boolean forMdxCacheRebuild = context.isForMdxCacheRebuild();
        // has an equivalent request been buffered before ?
        BufferedRequestKey bufferedRequestKey = new BufferedRequestKey(cacheKey, resultKey);
        // First request for A: not buffered, so it is stored and false is returned; second request
        // for A: found, removed and true is returned; a third request whose result was not stored
        // starts over. containsKey does not count as an access, so checking a pair does not
        // refresh its place in the buffer.
        if (!forMdxCacheRebuild && !bufferedRequests.containsKey(bufferedRequestKey)) {
            bufferedRequests.put(bufferedRequestKey, true);
            return false;
        } else {
            // Removing the pair keeps the buffer limited to requests still waiting for their
            // second call, and a rebuild also clears any pending pair.
            bufferedRequests.remove(bufferedRequestKey);
            return true;
        }
    }

    /**
     * Incremental loads and successful partition loads or unloads keep the buffered pairs; only
     * errors and full unloads drop them.
     */
    @Override
    public void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {

    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapSchema schema) {
        clearBufferedRequests(schema);
    }

    @Override
    public void onSchemaUnloaded(OlapSchema schema) {
        clearBufferedRequests(schema);
    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapSchema schema) {

    }

    @Override
    public void onSchemaPartitionsLoaded(OlapSchema schema) {

    }

    @Override
    public void onSchemaPartitionsLoadError(OlapSchema schema) {
        clearBufferedRequests(schema);
    }

    /**
     * Matching keys are collected first and removed afterwards, because removing entries while
     * iterating keySet would throw ConcurrentModificationException.
     */
    private void clearBufferedRequests(OlapSchema schema) {
        List<BufferedRequestKey> toRemove = null;
        for (BufferedRequestKey key : bufferedRequests.keySet()) {
            if (key.cacheKey.getSchema().equals(schema)) {
                if (toRemove == null) {
                    toRemove = new ArrayList<>();
                }
                toRemove.add(key);
            }
        }
        if (toRemove != null) {
            for (BufferedRequestKey key : toRemove) {
                bufferedRequests.remove(key);
            }
        }
    }

    @Override
    public void reset() {
        bufferedRequests.clear();
    }

    /*
     * Used to buffer up queries. Only queries that have been requested some time before can be added to the cache.
     */
    static class BufferedRequests extends LinkedHashMap<BufferedRequestKey, Boolean> {
        private static final long serialVersionUID = 3262175583911154068L;
        private final int maxSize;

        public BufferedRequests(int maxSize) {
            // The third argument turns on access order, so get and put move an entry to the end
            // and the eldest entry is the least recently accessed.
            super(16, 0.75f, true);
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<BufferedRequestKey, Boolean> eldest) {
            // Checked after each insertion: with maxSize 1024, the 1025th distinct pair evicts the
            // least recently accessed one; with maxSize 0 or less every new pair is evicted at
            // once, so only rebuild requests are ever allowed.
            return size() > this.maxSize;
        }
    }

    static class BufferedRequestKey {
        private final OlapResultCacheKey cacheKey;
        /**
         * Only the hash and the MDX size of the result key are kept, so two result keys with equal
         * hash and equal MDX size count as the same buffered request.
         */
        private final int resultKeyHash;
        private final int resultKeyMdxSize;

        public BufferedRequestKey(OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey) {
            this.cacheKey = cacheKey;
            this.resultKeyHash = resultKey.hashCode();
            this.resultKeyMdxSize = resultKey.getMdxSize();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BufferedRequestKey that = (BufferedRequestKey)o;

            if (resultKeyHash != that.resultKeyHash) return false;
            if (resultKeyMdxSize != that.resultKeyMdxSize) return false;
            // Compares the cache keys in a null-safe way: two null keys are equal, and a null key
            // never equals a non-null one.
            return !(cacheKey != null ? !cacheKey.equals(that.cacheKey) : that.cacheKey != null);

        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, using the usual multiplier 31,
            // so equal keys hash alike.
            int result = cacheKey != null ? cacheKey.hashCode() : 0;
            result = 31 * result + resultKeyHash;
            result = 31 * result + resultKeyMdxSize;
            return result;
        }
    }
}
