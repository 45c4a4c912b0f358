/*
 * Collects every input value in arrival order, boxed, in one list. The list is handed to a
 * comparable vector entity, or the empty entity is returned when nothing was collected.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.ArrayList;

public final class OlapFactColumnRowVectorAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private ArrayList<Comparable> array = new ArrayList<>();

    @Override
    public void aggregate(double value) {
        // Autoboxing stores a Double here and a Long in the overload below, so one list can hold
        // mixed types.
        this.array.add(value);
    }

    @Override
    public void aggregate(long value) {
        this.array.add(value);
    }

    @Override
    public void aggregate(Comparable value) {
        // Null values are added as list elements too.
        this.array.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return array.isEmpty()
                ? OlapEmptyEntity.INSTANCE
                : new OlapComparableVectorEntity(array, true);
    }
}
