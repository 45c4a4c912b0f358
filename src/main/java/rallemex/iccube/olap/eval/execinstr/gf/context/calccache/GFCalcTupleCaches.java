/*
 * Registry of calculated-member caches for one query; the request properties pick the mode
 * subclass and the maximum number of stored entries. getValue finds or creates the member's
 * GFCalcTupleCache and returns a hit. On a miss it computes the value with the supplier, converts
 * it with asConstant, and stores it while the shared entry count is under the limit. A
 * StackOverflowError raised during computation becomes an evaluation exception that lists the
 * calculated-member cycle.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.calccache;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapCalcMemberStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public abstract class GFCalcTupleCaches {

    /**
     * Cap on the number of entries summed over every member's cache, not per member.
     */
    private final int limit;
    private final Map<OlapCalculatedMember, GFCalcTupleCache> caches;

    /**
     * Count of entries stored so far across all members, checked against limit before each insert.
     */
    private final AtomicInteger size;

    public static GFCalcTupleCaches create(OlapSelectStatementExecutionContext sContext) {
        OlapProperties properties = sContext.getRequestProperties();
        GFCalcTupleCacheMode mode = properties.getMdxQueryCalcMemberCacheMode();
        int limit = properties.getMdxQueryCalcMemberCacheMax();

        OlapLoggers.MDX_EVALUATION.debug("[mdx] create calc. member cache [ mode : " + mode + " " + limit + " ]");

        switch (mode) {
            case ALL:
                return new GFCalcTupleCachesAll(limit);
            case NONE:
                return new GFCalcTupleCachesNone(limit);
            case ON_DEMAND:
                return new GFCalcTupleCachesOnDemand(limit);
            default:
                throw new RuntimeException("internal error: unexpected calc. member cache mode [" + mode + "]");
        }
    }

    public GFCalcTupleCaches(int limit) {
        this.caches = new ConcurrentHashMap<>();
        this.limit = limit;
        this.size = new AtomicInteger();
    }


    public abstract boolean acceptCalcMember(OlapCalculatedMember calcMember);

    /**
     * Reports each member's entry count, lookups and misses to the statement statistics.
     */
    public void onCellValuesProcessed(OlapSelectStatementExecutionContext sContext) {
        OlapMdxStatementEvalStatistics stats = sContext.getEvalStatistics();
        for (GFCalcTupleCache cache : caches.values()) {
            stats.onCalcMemberCached(cache.calcMember(), cache.size(), cache.get(), cache.miss());
        }
    }

    /**
     * Catching StackOverflowError here turns deep recursion among calculated members into a
     * reported error. The key's calculated member is appended to the cycle when missing, so the
     * message always names the member whose evaluation overflowed.
     */
    public OlapScalarEntity getValue(GFContext context, GFCalcTupleCacheKey tupleKey, Supplier<OlapScalarEntity> supplier) {
        try {
            OlapScalarEntity value = unsafeGetValue(context, tupleKey, supplier);
            return value;
        } catch (StackOverflowError error) {
            List<OlapCalculatedMember> cycle = context.computeCalcMemberCycleX();
            OlapCalculatedMember calcMember = tupleKey.getCalcMember();
            if (!cycle.contains(calcMember)) {
                cycle.add(calcMember);
            }

            String errMessage = createCalcMemberCycleErrorMessage(context, calcMember, cycle);
            throw new OlapCalcMemberStackOverflowEvaluationException(context, cycle, errMessage);
        }
    }

    protected String createCalcMemberCycleErrorMessage(GFContext context, OlapCalculatedMember calcMember, List<OlapCalculatedMember> cycle) {
        OlapNameContext nameContext = context.getNameContext();
        // Example: a cycle of members A and B gives a message ending in "detected at (A B)".
        StringBuilder sb = new StringBuilder(
            "Calculated member "
                + calcMember.getUniqueName(nameContext)
                + " stack overflow (see icCube.calcMemberMaxEvaluationFrameStackSize XMLA property) detected at ("
        );
        for (int cc = 0; cc < cycle.size(); cc++) {
            OlapCalculatedMember calculatedMember = cycle.get(cc);
            if (cc > 0)
                sb.append(" ");
            sb.append(calculatedMember.getName(nameContext));
        }
        sb.append(")");
        return sb.toString();
    }

    protected OlapScalarEntity unsafeGetValue(GFContext context, GFCalcTupleCacheKey tupleKey, Supplier<OlapScalarEntity> supplier)
        throws StackOverflowError {

        OlapCalculatedMember calcMember = tupleKey.getCalcMember();
        // Creates one cache per calculated member on the first lookup for that member. The get
        // counter is incremented before the lookup, so it counts both hits and misses.
        GFCalcTupleCache cache = caches.computeIfAbsent(calcMember, GFCalcTupleCache::new);
        cache.onGetValue();

        OlapScalarEntity value = cache.getValue(context, tupleKey);
        if (value == null) {
            cache.onMissValue();
            // compute
            value = supplier.get();

            value = value.asConstant();
            // Once limit entries are stored, misses are still computed but no longer stored, so
            // those tuples are recomputed on every request; with limit 0 nothing is ever cached.
            // Example: with limit 2 and two entries stored, a third tuple is evaluated each time
            // it is requested.
            if (size.get() < limit) {
                OlapScalarEntity prevValue = cache.putValueIfAbsent(context, tupleKey, value);
                // When another caller inserted the key first, its stored value is returned and
                // size is not incremented, so every caller gets the same instance.
                if (prevValue == null)
                    size.incrementAndGet();
                else
                    value = prevValue;
            }
        }
        return value;
    }

}
