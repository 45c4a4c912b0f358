/*
 * Aggregator that gathers every value, duplicates included, and sorts them when the result is
 * requested. Nulls are handled by the vector entity's natural comparator, and no values give the
 * empty entity.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;

final public class OlapFactVectorSortedComparableAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private final ArrayList<Comparable> values = new ArrayList<>();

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
            // Sorting happens in place on the stored list, so asking for the result again sorts
            // the same already-sorted list.
            values.sort(OlapComparableVectorEntity.NATURAL_COMPARATOR_WITH_NULLS);
            return new OlapComparableVectorEntity(values, true);
        }
    }
}
