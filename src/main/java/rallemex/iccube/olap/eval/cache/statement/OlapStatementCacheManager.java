/*
 * Per-statement cache hub bound to one statement execution context. Evaluation contexts of that
 * statement ask it for member and tuple filter managers. The context builds its filter chain, and
 * the hub returns one shared manager per distinct chain, or a single shared manager when the
 * context has no chain. It also keeps a tuple dimensionality cache and a map of caller-defined
 * objects, and it delegates role default lookups to a defaults helper. All lazy creation and map
 * access happen under locks, so concurrent evaluations of the statement receive the same
 * instances.
 */
package rallemex.iccube.olap.eval.cache.statement;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultCalcMembers;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.iccube.common.OlapIdentity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainTupleFilter;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupSurrogate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapStatementCacheManager
{
    private final OlapMdxStatementExecutionContext statementExecutionContext;

    private final OlapTupleDimensionalityCache tupleDimensionalityCache;

    /**
     * Keyed by the filter elements in chain order, so two separately built chains with equal
     * elements share one manager.
     */
    private final Map<ChainMemberFilterKey, OlapMemberFilterCacheManager> memberFilterCacheManagers = new HashMap<>();

    /**
     * Separate lock for the lazily created no-filter manager, since that instance lives in a field
     * rather than in the map.
     */
    private final Object noMemberFilterCacheManagerLOCK = new Object();

    private final Map<ChainTupleFilterKey, OlapTupleFilterCacheManager> tupleFilterCacheManagers = new HashMap<>();

    private final Object noTupleFilterCacheManagerLOCK = new Object();

    /**
     * Arbitrary caller entries; the map itself serves as the lock for both get and put.
     */
    private final Map<Object, Object> userDefinedObjects = new HashMap<>();

    private final OlapStatementDefaultsCacheManager defaultsCacheManager;

    private OlapMemberFilterCacheManager noMemberFilterCacheManager;

    private OlapTupleFilterCacheManager noTupleFilterCacheManager;

    public OlapStatementCacheManager(OlapMdxStatementExecutionContext statementExecutionContext)
    {
        this.statementExecutionContext = statementExecutionContext;
        this.tupleDimensionalityCache = new OlapTupleDimensionalityCache();
        // Passes this before the constructor finishes. The helper only stores the reference at
        // this point and reads the statement context later, when defaults are requested.
        this.defaultsCacheManager = new OlapStatementDefaultsCacheManager(this);
    }

    public OlapMdxStatementExecutionContext getStatementExecutionContext()
    {
        return statementExecutionContext;
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache()
    {
        return tupleDimensionalityCache;
    }

    /**
     * The context must belong to this statement, compared by identity; otherwise a programming
     * exception is thrown. A null chain from the context selects the shared no-filter manager.
     */
    public OlapMemberFilterCacheManager getOrCreateMemberFilterCacheManager(OlapEvaluationContext context)
    {
        if (statementExecutionContext != context.getStatementExecutionContext()) {
            throw new CdProgrammingException("internal error : unexpected statement context!");
        }

        OlapChainMemberFilter filter = context.createChainMemberFilter();
        if (filter == null) {
            return getOrCreateMemberFilterCacheManager();
        }
        else {
            return getOrCreateMemberFilterCacheManager(filter);
        }
    }

    /**
     * Same flow as for member filters, applied to tuple filter chains.
     */
    public OlapTupleFilterCacheManager getOrCreateTupleFilterCacheManager(OlapEvaluationContext context)
    {
        if (statementExecutionContext != context.getStatementExecutionContext()) {
            throw new CdProgrammingException("internal error : unexpected statement context!");
        }

        OlapChainTupleFilter filter = context.createChainTupleFilter();
        if (filter == null) {
            return getOrCreateTupleFilterCacheManager();
        }
        else {
            return getOrCreateTupleFilterCacheManager(filter);
        }
    }

    /**
     * Creates the no-filter manager on first use. The check and the assignment sit in one
     * synchronized block, so two threads cannot create two instances.
     */
    private OlapMemberFilterCacheManager getOrCreateMemberFilterCacheManager()
    {
        synchronized (noMemberFilterCacheManagerLOCK) {
            if (noMemberFilterCacheManager == null) {
                noMemberFilterCacheManager = new OlapMemberFilterCacheManager(this, null);
            }
            return noMemberFilterCacheManager;
        }
    }

    /**
     * The key is built outside the lock, while lookup and insert form one step under the map's
     * monitor. The first caller's manager is therefore kept, and it holds the filter from that
     * first call; later callers with an equal chain receive it.
     */
    private OlapMemberFilterCacheManager getOrCreateMemberFilterCacheManager(OlapChainMemberFilter filter)
    {
        ChainMemberFilterKey key = new ChainMemberFilterKey(filter);
        synchronized (memberFilterCacheManagers) {
            OlapMemberFilterCacheManager cacheManager = memberFilterCacheManagers.get(key);
            if (cacheManager == null) {
                cacheManager = new OlapMemberFilterCacheManager(this, filter);
                memberFilterCacheManagers.put(key, cacheManager);
            }
            return cacheManager;
        }
    }

    private OlapTupleFilterCacheManager getOrCreateTupleFilterCacheManager()
    {
        synchronized (noTupleFilterCacheManagerLOCK) {
            if (noTupleFilterCacheManager == null) {
                noTupleFilterCacheManager = new OlapTupleFilterCacheManager(this, null);
            }
            return noTupleFilterCacheManager;
        }
    }

    private OlapTupleFilterCacheManager getOrCreateTupleFilterCacheManager(OlapChainTupleFilter filter)
    {
        ChainTupleFilterKey key = new ChainTupleFilterKey(filter);
        synchronized (tupleFilterCacheManagers) {
            OlapTupleFilterCacheManager cacheManager = tupleFilterCacheManagers.get(key);
            if (cacheManager == null) {
                cacheManager = new OlapTupleFilterCacheManager(this, filter);
                tupleFilterCacheManagers.put(key, cacheManager);
            }
            return cacheManager;
        }
    }

    @Nullable
    public Object getCachedObject(Object key)
    {
        synchronized (userDefinedObjects) {
            return userDefinedObjects.get(key);
        }
    }

    /**
     * A later put with an equal key replaces the earlier value.
     */
    public void addCachedObject(Object key, Object formatter)
    {
        synchronized (userDefinedObjects) {
            this.userDefinedObjects.put(key, formatter);
        }
    }

    public OlapRoleDefaultCalcMembers getDefaultAsCalcMembersFromPermissions()
    {
        OlapRoleDefaultCalcMembers defaults = defaultsCacheManager.getDefaultAsCalcMembersFromPermissions();
        return defaults;
    }

    /**
     * The measure group is reduced to its surrogate before the lookup; null stays null and is
     * passed on as such.
     */
    public OlapRoleDefaultMembers getDefaultsFromPermissions(@Nullable IOlapFactMeasureGroupManagerForEval measureGroup)
    {
        OlapFactMeasureGroupSurrogate surrogate = measureGroup != null ? measureGroup.asSurrogate() : null;
        OlapRoleDefaultMembers defaults = defaultsCacheManager.getDefaultsFromPermissions(surrogate);
        return defaults;
    }

    /**
     * Value key for member filter chains. It copies each element into an array, so equality and
     * hash follow the elements' own equals and hashCode, in order; for example, chains [A,B] and
     * [A,B] are equal, but [B,A] is not.
     */
    static class ChainMemberFilterKey
    {
        final OlapIdentity[] identities;

        public ChainMemberFilterKey(OlapChainMemberFilter filter)
        {
            this.identities = new OlapIdentity[filter.size()];
            for (int idx = 0; idx < identities.length; idx++) {
                identities[idx] = filter.get(idx);
            }
        }

        /**
         * The getClass check means only keys of exactly this class compare equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ChainMemberFilterKey key = (ChainMemberFilterKey) o;
            return Arrays.equals(identities, key.identities);
        }

        @Override
        public int hashCode()
        {
            return Arrays.hashCode(identities);
        }
    }

    /**
     * Same content-based key, for tuple filter chains.
     */
    static class ChainTupleFilterKey
    {
        final OlapIdentity[] identities;

        public ChainTupleFilterKey(OlapChainTupleFilter filter)
        {
            this.identities = new OlapIdentity[filter.size()];
            for (int idx = 0; idx < identities.length; idx++) {
                identities[idx] = filter.get(idx);
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ChainTupleFilterKey key = (ChainTupleFilterKey) o;
            return Arrays.equals(identities, key.identities);
        }

        @Override
        public int hashCode()
        {
            return Arrays.hashCode(identities);
        }
    }
}
