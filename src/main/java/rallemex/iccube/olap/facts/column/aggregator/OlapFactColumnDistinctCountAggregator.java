/*
 * Counts distinct comparable values by collecting them in a hash set, so values equal by equals()
 * are counted once. An empty set gives the empty entity.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.HashSet;

public final class OlapFactColumnDistinctCountAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private HashSet<Comparable> set = new HashSet<>();

    @Override
    public void aggregate(Comparable value) {
        // HashSet accepts null, so a null value counts as one distinct value.
        this.set.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        int count = set.size();
        return count != 0
                ? new OlapNumericEntity(count)
                : OlapEmptyEntity.INSTANCE;
    }
}
