/*
 * Keeps one cache per resolved dimension, each mapping a lookup key to the N_FactPageMembers it
 * resolved to, together with a stats listener per cache. The constructor walks the builder's
 * parallel arrays by dimension index, so slot i of every array here refers to the same dimension.
 * put and get select the cache by that index. onProcessingCompleted notifies every cache and then,
 * when builder stats exist, reports all the listeners at once.
 */
package rallemex.iccube.builder.model.builders.facts.cache;

import rallemex.common.cache.CdLRUCacheHelper;
import rallemex.common.cache.CdLRUCacheI;
import rallemex.common.cache.CdLRUCacheStats;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderBaseFactBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import org.jetbrains.annotations.Nullable;

public class N_FactPageResolvedMembersCache {
    /**
     * Static and mutable, shared by every instance, and read only when a cache is created, so
     * changing it affects only caches built afterwards.
     */
    public static int LRU_MAX_SIZE = 2048;

    @Nullable
    private final OlapSchemaFactsBuilderStats builderStats;
    private final CdLRUCacheI<Object, N_FactPageMembers>[] cachedMembers;
    private final CdLRUCacheStats[] stats;

    public N_FactPageResolvedMembersCache(final OlapBuilderBaseFactBuilder builder) {
        this.builderStats = builder.getStats();

        final OlapDimension[] resolvedDimensions = builder.getResolvedDimensions();
        final IOlapBuilderDataViewLinksDef[] resolvedLinks = builder.getResolvedLinks();
        final boolean[] resolvedBridges = builder.getResolvedBridges();
        final boolean[] resolvedLTs = builder.getResolvedLTs();

        // Sized from the dimensions array, so the links, bridge and LT arrays must be at least as
        // long, or the loop throws ArrayIndexOutOfBoundsException.
        this.cachedMembers = new CdLRUCacheI[resolvedDimensions.length];
        this.stats = new CdLRUCacheStats[resolvedDimensions.length];

        for (int dimIdx = 0; dimIdx < resolvedDimensions.length; dimIdx++) {
            final OlapDimension dimension = resolvedDimensions[dimIdx];
            final IOlapBuilderDataViewLinksDef links = resolvedLinks[dimIdx];
            final boolean withBridge = resolvedBridges[dimIdx];
            final boolean withLT = resolvedLTs[dimIdx];
            final CdLRUCacheStats listener = new CdLRUCacheStats(dimension.getNameX(), withBridge, withLT);
            final CdLRUCacheI<Object, N_FactPageMembers> cache = createCache(listener, dimension, dimIdx, links, withLT);

            cachedMembers[dimIdx] = cache;
            // The stored stats entry is whatever withTypeInfo returns once it has the created
            // cache's type info.
            stats[dimIdx] = listener.withTypeInfo(cache.getTypeInfo());
        }
    }

    /**
     * Example: a dimension not indexed by range with a max unique member index of 100 gets a cache
     * without LRU eviction. With an index of 5000, or with range indexing, it gets an LRU cache
     * capped at LRU_MAX_SIZE (2048).
     */
    static <KEY, VALUE> CdLRUCacheI<KEY, VALUE> createCache(final CdLRUCacheStats listener, final OlapDimension dimension, final int dimensionIndex, final IOlapBuilderDataViewLinksDef links, final boolean withLT) {
        final OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();
        final int maxUniqueMemberIndex = hierarchy.getMaxUniqueMemberIndex();
        // small member sets that are not indexed by range need no eviction
        if (!dimension.isIndexingByRange() && maxUniqueMemberIndex < LRU_MAX_SIZE) {
            return CdLRUCacheHelper.createWithoutLRU(withLT, LRU_MAX_SIZE, maxUniqueMemberIndex, listener);
        }

        return CdLRUCacheHelper.create(withLT, LRU_MAX_SIZE, listener);
    }

    public CdLRUCacheI<Object, N_FactPageMembers> getCache(final int dimensionIndex) {
        return cachedMembers[dimensionIndex];
    }

    public void put(final int dimIdx, final Object key, final N_FactPageMembers member) {
        final CdLRUCacheI<Object, N_FactPageMembers> members = cachedMembers[dimIdx];
        members.put(key, member);
    }

    /**
     * Returns null on a miss. An index outside the dimension count throws
     * ArrayIndexOutOfBoundsException, as in put.
     */
    @Nullable
    public N_FactPageMembers get(final int dimIdx, final Object key) {
        final CdLRUCacheI<Object, N_FactPageMembers> members = cachedMembers[dimIdx];
        return members.get(key);
    }

    /**
     * Each cache is notified even when builderStats is null; only the report is skipped.
     */
    public void onProcessingCompleted() {
        for (final CdLRUCacheI<Object, N_FactPageMembers> cache : cachedMembers) {
            cache.onProcessingCompleted();
        }

        if (builderStats != null) {
            builderStats.reportResolveMemberCacheStats(stats);
        }
    }
}
