/*
 * Counts distinct int values in a fastutil big hash set. The set's 64-bit size becomes a numeric
 * entity, or the empty entity when no value arrived.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import it.unimi.dsi.fastutil.ints.IntOpenHashBigSet;

public final class OlapFactColumnDistinctCountIntAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private IntOpenHashBigSet set = new IntOpenHashBigSet();

    @Override
    public void aggregate(int value) {
        this.set.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        long count = asIntValue();
        return count != 0
                ? new OlapNumericEntity(count)
                : OlapEmptyEntity.INSTANCE;
    }

    /**
     * Releases the set after reading its size, so asScalarEntity can run only once. A second call
     * dereferences the null set and throws NullPointerException.
     */
    private long asIntValue() {
        long count = set.size64();
        set = null;
        return count;
    }
}
