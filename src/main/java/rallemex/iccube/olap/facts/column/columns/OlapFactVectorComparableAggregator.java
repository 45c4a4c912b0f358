/*
 * Aggregator that gathers every value it is given into a list, keeping arrival order and
 * duplicates, and hands back a comparable vector entity. With no values it returns the empty
 * entity.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;

public class OlapFactVectorComparableAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private final ArrayList<Comparable> values = new ArrayList<>();

    @Override
    public final void aggregate(Comparable value) {
        values.add(value);
    }

    @Override
    public final void aggregate(OlapScalarEntity value) {
        // Entities are unwrapped to their native Java value before being stored with plain values.
        values.add((Comparable) value.asJavaNativeValue(Comparable.class));
    }

    /**
     * An empty list gives the empty entity rather than an empty vector.
     */
    @Override
    public OlapScalarEntity asScalarEntity() {
        if (values.isEmpty()) {
            return OlapEmptyEntity.INSTANCE;
        } else {
            return new OlapComparableVectorEntity(values, true);
        }
    }
}
