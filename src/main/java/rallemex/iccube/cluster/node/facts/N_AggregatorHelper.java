/*
 * Per-measure aggregation contract bound to one measure group, which the constructor stores for
 * subclasses. Subclasses report the measure's name, aggregation type, nulls, cardinality and
 * emptiness, and compute a scalar for a requested aggregation type.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public abstract class N_AggregatorHelper {
    protected final N_MeasureGroup measureGroup;

    public N_AggregatorHelper(N_MeasureGroup measureGroup) {
        this.measureGroup = measureGroup;
    }

    public abstract boolean isDrillthroughActive();

    public abstract OlapAggregationType getAggregationType();

    public abstract String getMeasureName();

    public abstract boolean hasNulls();

    public abstract OlapScalarEntity aggregate(OlapAggregationType aggregation);

    public abstract long cardinality();

    public abstract boolean isNoEmpty();

    public abstract OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity value);
}
