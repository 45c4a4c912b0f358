/*
 * A running double sum that reports emptiness, takes values, and returns its total or a scalar
 * entity.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public interface ISumAggregator {
    boolean isEmpty();

    void aggregate(double value);

    double aggregation();

    OlapScalarEntity asScalarEntity();
}
