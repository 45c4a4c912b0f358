/*
 * Aggregator that keeps only distinct values in a hash set and returns them sorted as a comparable
 * vector entity. Duplicates collapse by equals, and an empty set gives the empty entity.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final public class OlapFactVectorUniqueComparableAggregator extends OlapScalarEntityFactColumn.Aggregator {
    /**
     * A hash set keeps no order, so the order comes only from the sort in asScalarEntity.
     */
    private final Set<Comparable> values = new HashSet<>();

    @Override
    public void aggregate(Comparable value) {
        values.add(value);
    }

    @Override
    public void aggregate(OlapScalarEntity value) {
        values.add((Comparable) value.asJavaNativeValue(Comparable.class));
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (values.isEmpty()) {
            return OlapEmptyEntity.INSTANCE;
        } else {
            // The set is copied to a list for sorting; for example, values 3, 1, 3 come out as 1,
            // 3.
            ArrayList<Comparable> list = new ArrayList<>(values);
            list.sort(OlapComparableVectorEntity.NATURAL_COMPARATOR_WITH_NULLS);
            return new OlapComparableVectorEntity(list, true);
        }
    }
}
