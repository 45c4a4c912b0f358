/*
 * Tracks the largest double seen, starting from negative infinity. The hit flag tells no input
 * apart from a real maximum.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnMaxDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private double max = Double.NEGATIVE_INFINITY;
    private boolean hit = false;

    @Override
    public void aggregate(double value) {
        // Math.max returns NaN when either argument is NaN, so once a NaN arrives the result stays
        // NaN.
        this.max = Math.max(max, value);
        this.hit = true;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (hit) {
            return new OlapNumericEntity(max);
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
