/*
 * Stores computed scalar values for one calculated member, keyed by tuple, using a
 * ConcurrentHashMap and atomic fields for concurrent use. It also keeps one captured list of
 * calc-member cell properties: an insert that finds none recorded stores the context's properties,
 * and each later hit copies them back into the context. The caller increments the get and miss
 * counters, which are then read back for statistics.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.calccache;

import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class GFCalcTupleCache {

    private final OlapCalculatedMember calcMember;
    private final Map<GFCalcTupleCacheKey, OlapScalarEntity> cache;
    /**
     * Filled by an inserting call that finds it null and sees a non-empty list; it stays null if
     * the member never produced cell properties.
     */
    private final AtomicReference<List<OlapCellPropertyValue>> cellProperties;

    private final AtomicLong get;
    private final AtomicLong miss;

    public GFCalcTupleCache(OlapCalculatedMember calcMember) {
        this.cache = new ConcurrentHashMap<>();
        this.cellProperties = new AtomicReference<>();
        this.calcMember = calcMember;
        this.get = new AtomicLong();
        this.miss = new AtomicLong();
    }

    public OlapCalculatedMember calcMember() {
        return calcMember;
    }

    public long size() {
        return cache.size();
    }

    public long get() {
        return get.get();
    }

    public long miss() {
        return miss.get();
    }

    public void onGetValue() {
        get.incrementAndGet();
    }

    public void onMissValue() {
        miss.incrementAndGet();
    }

    @Nullable
    public OlapScalarEntity getValue(GFContext context, GFCalcTupleCacheKey tupleKey) {
        // A hit restores the captured cell properties into the context; a miss leaves the context
        // untouched.
        OlapScalarEntity value = cache.get(tupleKey);
        if (value != null) {
            List<OlapCellPropertyValue> properties = cellProperties.get();
            if (properties != null)
                context.setCalcMemberCellPropertyValues(properties);
        }
        return value;
    }

    @Nullable
    public OlapScalarEntity putValueIfAbsent(GFContext context, GFCalcTupleCacheKey tupleKey, OlapScalarEntity value) {
        // Returns the value already stored for the key, or null when this call inserted it; only
        // the inserting call captures properties.
        OlapScalarEntity prevValue = cache.putIfAbsent(tupleKey, value);
        if (prevValue == null && cellProperties.get() == null) {
            List<OlapCellPropertyValue> properties = context.getCalcMemberCellPropertyValues();
            if (!properties.isEmpty()) {
                cellProperties.set(properties);
            }
        }
        return prevValue;
    }

}
