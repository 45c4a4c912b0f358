/*
 * Shared cache of query results for all schemas, backed by an in-memory store or by a
 * memory-mapped file store. A two-level map leads from a cache key (schema plus permissions) to
 * result keys and then to store references, and every method guards this state by synchronizing on
 * the store. An add needs the context's consent, a non-invalidated cache, an active key, a result
 * not stored yet, the policy's approval and the store's acceptance, in that order. A get counts
 * accesses, hits and misses and drops references whose data the store no longer has. A
 * RuntimeException during an add or get invalidates the cache: from then on adds return false,
 * gets return null, clear does nothing and stats show placeholders.
 */
package rallemex.iccube.olap.eval.cache.result.cache;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.cache.result.store.IOlapResultStoreListener;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultMemoryStore;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultMmapStore;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStore;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReference;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreSerializer;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.pub.common.IOlapProtocol;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The global result cache implementation.
 */
public class OlapGlobalResultCache {
    /**
     * Schemas registered by onSchemaLoaded and not yet unloaded; a cache key can take new results
     * only while its schema is in this set.
     */
    private final Set<OlapSchema> loadedSchema = new HashSet<>();
    /**
     * Besides holding results, the store is the monitor that every method here synchronizes on.
     */
    private final OlapResultStore store;
    /**
     * Inner maps are created on the first successful add for a cache key; entries are later
     * removed by clear, by store removals and by stale gets.
     */
    private final Map<OlapResultCacheKey, Map<OlapResultStoreReferenceKey, OlapResultStoreReference>> allStoreReferences;
    private final IOlapResultCachePolicy cachingPolicy;
    /**
     * Per-protocol switches read by isEnabled; alerts have their own switch.
     */
    private final boolean cachingGVI;
    private final boolean cachingXMLA;
    private final boolean cachingREST;
    private final boolean cachingAlerts;
    // invalidation flag and statistics
    private boolean invalidated;
    /**
     * Statistics: each getResult that reaches the store lock while the cache is valid adds one
     * access and exactly one hit or miss, so access equals hit plus miss; addTotal counts
     * successful adds. Invalidation does not reset them, but they stop changing afterwards.
     */
    private int accessTotal;
    private int hitTotal;
    private int missTotal;
    private int addTotal;

    public OlapGlobalResultCache(CdVFileSystem vfs,
                                 @Nullable File tmpDirectory,
                                 boolean compressionEnabled,
                                 int resultStoreSize,
                                 IOlapResultCachePolicy cachingPolicy,
                                 boolean cachingGVI,
                                 boolean cachingXMLA,
                                 boolean cachingREST,
                                 boolean cachingAlerts) {
        // The store calls this listener when it drops a reference, so the matching result key
        // leaves the lookup maps too.
        IOlapResultStoreListener listener = new IOlapResultStoreListener() {
            @Override
            public void onReferenceRemoved(OlapResultStoreReference reference) {
                onStoreReferenceRemove(reference);
            }
        };
        // A null temporary directory selects the in-memory store; otherwise results are written to
        // memory-mapped files in that directory with the same compression and size settings.
        if (tmpDirectory == null) {
            this.store = new OlapResultMemoryStore(listener, vfs, compressionEnabled, resultStoreSize);
        } else {
            this.store = new OlapResultMmapStore(listener, vfs, tmpDirectory, compressionEnabled, resultStoreSize);
        }
        this.allStoreReferences = new HashMap<>();
        this.cachingPolicy = cachingPolicy;
        this.cachingGVI = cachingGVI;
        this.cachingXMLA = cachingXMLA;
        this.cachingREST = cachingREST;
        this.cachingAlerts = cachingAlerts;
    }

    public boolean isEnabled(IOlapProtocol protocol) {
        // Protocols other than GVI, XMLA and REST_API are never cached; a null protocol makes the
        // enum switch throw NullPointerException.
        return switch (protocol) {
            case GVI -> cachingGVI;
            case XMLA -> cachingXMLA;
            case REST_API -> cachingREST;
            default -> false;
        };
    }

    public boolean isEnabledForAlerts() {
        return cachingAlerts;
    }

    public OlapResultCacheStats getStats() {
        synchronized (store) {
            if (!invalidated) {
                Set<OlapSchema> schemas = new HashSet<>();
                for (OlapResultCacheKey cacheKey : allStoreReferences.keySet()) {
                    schemas.add(cacheKey.getSchema());
                }
                // schemaCount counts distinct schemas among cache keys that have a reference map,
                // not loadedSchema; referenceCount counts cache keys, including keys whose maps
                // have been emptied. For example, one schema seen under two permission sets gives
                // 1 and 2.
                int schemaCount = schemas.size();
                int referenceCount = allStoreReferences.size();
                // Within each cache key's map, every result key whose hashCode repeats one already
                // seen adds a collision: hashes 7, 7, 9 give 1, and 7, 7, 7 give 2.
                int keyCollisions = 0;
                for (Map<OlapResultStoreReferenceKey, OlapResultStoreReference> cacheReferences : allStoreReferences.values()) {
                    Set<Integer> hashes = new HashSet<>();
                    for (OlapResultStoreReferenceKey keys : cacheReferences.keySet()) {
                        int hash = keys.hashCode();
                        if (!hashes.contains(hash)) {
                            hashes.add(hash);
                        } else {
                            keyCollisions += 1;
                        }
                    }
                }
                // The storage label follows isMemory alone: "MEMORY" for the memory store and
                // "FILE" otherwise.
                return new OlapResultCacheStats(false,
                        schemaCount,
                        referenceCount,
                        store.isMemory() ? "MEMORY" : "FILE",
                        store.isMemory(),
                        store.isMmap(),
                        cachingGVI,
                        cachingXMLA,
                        cachingREST,
                        cachingAlerts,
                        cachingPolicy.getClass().getName(),
                        store.indexSizeOf(),
                        store.sizeOf(),
                        store.sizeOfFiles(),
                        store.getFillPercent(),
                        store.getCompressionRatio(),
                        store.getItemCount(),
                        store.getEvictedItemCount(),
                        addTotal,
                        accessTotal,
                        hitTotal,
                        missTotal,
                        keyCollisions);
            } else {
                // Once invalidated, only the first flag is true; counts and sizes are -1, labels
                // "n/a" and the protocol switches false.
                return new OlapResultCacheStats(true,
                        -1,
                        -1,
                        "n/a",
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        "n/a",
                        -1L,
                        -1L,
                        -1L,
                        -1.0,
                        -1.0,
                        -1,
                        -1,
                        -1,
                        -1,
                        -1,
                        -1,
                        -1
                );
            }
        }
    }

    /**
     * Removes all results from the global cache associated to the specified {@link rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey}.
     */
    public void clear(OlapEngineRequestContext context, OlapResultCacheKey key) {
        synchronized (store) {
            if (invalidated) {
                return;
            }
            // Only references the store reports as deleted are announced to the context, yet the
            // whole entry for the cache key is removed either way.
            Map<OlapResultStoreReferenceKey, OlapResultStoreReference> storeReferences = allStoreReferences.get(key);
            if (storeReferences != null) {
                for (Map.Entry<OlapResultStoreReferenceKey, OlapResultStoreReference> entry : storeReferences.entrySet()) {
                    OlapResultStoreReference storeReference = entry.getValue();
                    if (store.deleteResult(storeReference, false)) {
                        OlapResultStoreReferenceKey storeKey = entry.getKey();
                        context.onMdxResultCacheRemoved(key, storeKey);
                    }
                }
                allStoreReferences.remove(key);
            }
        }
    }

    public void onSchemaLoaded(OlapSchema schema) {
        synchronized (store) {
            // Loading a schema that is already registered throws, so loads and unloads of one
            // schema must strictly alternate, starting with a load.
            if (!loadedSchema.add(schema)) {
                throw new RuntimeException("internal error: (load) loaded schema inconsistency");
            }
        }
    }

    public void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
        synchronized (store) {
            // The policy is called under the store lock, so its state changes are serialized with
            // the canCache calls made by unsafeAddResult.
            cachingPolicy.onSchemaIncrLoaded(schema, incrLoadInfo);
        }
    }

    public void onSchemaIncrLoadedOnError(OlapSchema schema) {
        synchronized (store) {
            cachingPolicy.onSchemaIncrLoadedOnError(schema);
        }
    }

    public void onSchemaUnloaded(OlapSchema schema) {
        synchronized (store) {
            // Unloading a schema that was never loaded throws; once the schema is removed, its
            // keys stop being active and no new results are added for it.
            if (!loadedSchema.remove(schema)) {
                throw new CdProgrammingException("internal error: (unload) loaded schema inconsistency");
            }
            cachingPolicy.onSchemaUnloaded(schema);
        }
    }

    public void onSchemaPartitionsUnloaded(OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        synchronized (store) {
            // The partition details are not passed on; the policy receives the schema alone.
            cachingPolicy.onSchemaPartitionsUnloaded(schema);
        }
    }

    public void onSchemaPartitionsLoaded(OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        synchronized (store) {
            cachingPolicy.onSchemaPartitionsLoaded(schema);
        }
    }

    public void onSchemaPartitionsLoadError(OlapSchema schema) {
        synchronized (store) {
            cachingPolicy.onSchemaPartitionsLoadError(schema);
        }
    }

    // check if cache key is "active"
    public boolean isKeyActive(OlapResultCacheKey key) {
        // Java monitors are reentrant, so unsafeAddResult can call this while it already holds the
        // store lock.
        synchronized (store) {
            OlapSchema schema = key.getSchema();
            IOlapSchemaPermission perms = key.getSchemaPermission();
            // A key is active only if its schema is loaded and that schema still contains the
            // key's permissions.
            return loadedSchema.contains(schema) && schema.containsSecurityPermissions(perms);
        }
    }

    /**
     * Adds the specified result together with its {@link rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey}.
     *
     * @return <code>true</code> if the result has been successfully added to the cache, <code>false</code> otherwise.
     */
    public boolean addResult(OlapEngineRequestContext context,
                             OlapResultCacheKey cacheKey,
                             OlapResultStoreReferenceKey resultKey,
                             OlapResultStoreSerializer resultSerializer) {
        OlapSchema schema = cacheKey.getSchema();
        // The context check runs before taking the lock, so a refused request never waits on it.
        if (!context.canUseResultCache(schema)) {
            return false;
        }
        synchronized (store) {
            // Nothing in this class clears the invalidated flag, so after an invalidation every
            // add is refused.
            if (invalidated) {
                return false;
            }
            try {
                return unsafeAddResult(context, cacheKey, resultKey, resultSerializer);
            } catch (RuntimeException e) {
                OlapLoggers.MDX_EVALUATION_RESULT_CACHE.error("[result-cache] invalidated due to an unexpected error (add-result)", e);
                invalidate();
                return false;
            }
        }
    }

    /**
     * Precondition: the caller holds the store lock and the cache is not invalidated. The policy
     * is asked only about results that are not stored yet, so a repeated stored query never
     * reaches it.
     */
    private boolean unsafeAddResult(OlapEngineRequestContext context,
                                    OlapResultCacheKey cacheKey,
                                    OlapResultStoreReferenceKey resultKey,
                                    OlapResultStoreSerializer resultSerializer) {
        // only keys whose schema is loaded and whose permissions are still present are cached
        if (!isKeyActive(cacheKey)) {
            return false;
        }
        Map<OlapResultStoreReferenceKey, OlapResultStoreReference> references = allStoreReferences.get(cacheKey);
        if (references != null) {
            // check if the query has already been stored
            OlapResultStoreReference existingStoreReference = references.get(resultKey);
            if (existingStoreReference != null) {
                // record the access time for the existing store reference as well
                store.recordReferenceAccess(existingStoreReference);
                // An already stored result returns false even though it is cached, after its
                // access has been recorded in the store.
                return false;
            }
        }
        // check if the specified mdx query must be cached or not
        if (!cachingPolicy.canCache(context, cacheKey, resultKey)) {
            return false;
        }
        // add the query to the result store
        OlapResultStoreReference storeReference = store.addResult(resultKey, resultSerializer);
        // The store may refuse the result; no inner map is created in that case, because the map
        // is only made after the store accepts.
        if (storeReference == null) {
            return false;
        }
        if (references == null) {
            references = new HashMap<>();
            allStoreReferences.put(cacheKey, references);
        }
        references.put(resultKey, storeReference);
        // Counted only after both the store and the reference map hold the result.
        addTotal += 1;
        return true;
    }

    /**
     * Retrieves the result associated to the
     * specified {@link rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey}.
     *
     * @return the result associated with the specified key, or <code>null</code> if no
     * results have been found.
     */
    @Nullable
    public OlapResultStoreDeSerializer getResult(OlapEngineRequestContext context,
                                                 OlapResultCacheKey cacheKey,
                                                 OlapResultStoreReferenceKey resultKey) {
        OlapSchema schema = cacheKey.getSchema();
        // As in addResult, a refusal by the context happens outside the lock and is not counted as
        // an access.
        if (!context.canUseResultCache(schema)) {
            return null;
        }
        synchronized (store) {
            if (invalidated) {
                return null;
            }
            try {
                return unsafeGetResult(cacheKey, resultKey);
            } catch (RuntimeException e) {
                OlapLoggers.MDX_EVALUATION_RESULT_CACHE.error("[result-cache] invalidated due to an unexpected error (get-result)", e);
                invalidate();
                return null;
            }
        }
    }

    /**
     * Precondition: the caller holds the store lock and the cache is not invalidated.
     */
    @Nullable
    private OlapResultStoreDeSerializer unsafeGetResult(OlapResultCacheKey cacheKey,
                                                        OlapResultStoreReferenceKey resultKey) {
        accessTotal += 1;
        Map<OlapResultStoreReferenceKey, OlapResultStoreReference> references = allStoreReferences.get(cacheKey);
        if (references == null) {
            missTotal += 1;
            return null;
        }
        // find desired query tuples...
        OlapResultStoreReference storeReference = references.get(resultKey);
        if (storeReference == null) {
            missTotal += 1;
            return null;
        }
        OlapResultStoreDeSerializer result = store.getResult(storeReference);
        // The reference existed but the store had no data for it; this counts as a miss and the
        // entry is removed so later lookups miss without asking the store.
        if (result == null) {
            // the key was found in the cache but the value was evicted
            missTotal += 1;
            // drop the stale reference
            references.remove(resultKey);
        } else {
            hitTotal += 1;
        }
        return result;
    }

    // ~ inner

    private void onStoreReferenceRemove(OlapResultStoreReference reference) {
        // The result key is removed from every cache key's map, not only from its owner's: if two
        // permission sets stored an equal result key, both entries go.
        OlapResultStoreReferenceKey mdx = reference.getResultKey();
        for (Map<OlapResultStoreReferenceKey, OlapResultStoreReference> references : allStoreReferences.values()) {
            references.remove(mdx);
        }
    }

    /**
     * Only this class's references and the policy state are cleared; the store keeps its contents
     * and the statistics keep their values.
     */
    private void invalidate() {
        invalidated = true;
        allStoreReferences.clear();
        cachingPolicy.reset();
    }
}
