/*
 * Counts distinct double values in a fastutil big hash set. Its 64-bit size lets the count go past
 * the int range. No values gives the empty entity.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import it.unimi.dsi.fastutil.doubles.DoubleOpenHashBigSet;

public final class OlapFactColumnDistinctCountDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private DoubleOpenHashBigSet doubleSet = new DoubleOpenHashBigSet();

    @Override
    public void aggregate(double value) {
        // Values are stored as primitives, so no boxing happens for each row.
        this.doubleSet.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        long count = doubleSet.size64();
        return count != 0
                ? new OlapNumericEntity(count)
                : OlapEmptyEntity.INSTANCE;
    }
}
