/*
 * Tracks the smallest double seen, starting from positive infinity. The hit flag tells no input
 * apart from a real minimum.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnMinDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private double min = Double.POSITIVE_INFINITY;
    private boolean hit = false;

    @Override
    public void aggregate(double value) {
        // Math.min returns NaN when either argument is NaN, so once a NaN arrives the result stays
        // NaN.
        this.min = Math.min(min, value);
        this.hit = true;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (hit) {
            return new OlapNumericEntity(min);
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
