/*
 * Counts rows. Every numeric input adds one regardless of its value, and any non-null entity or
 * comparable adds one, MDX null included. When no row arrived the result is integer zero, not the
 * empty entity.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Count column.
 */
public final class OlapFactColumnCountRowsAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private long sum = 0;
    private boolean hit = false;

    @Override
    public void aggregate(long value) {
        this.sum += 1;
        this.hit = true;
    }

    @Override
    public void aggregate(double value) {
        this.sum += 1;
        this.hit = true;
    }

    @Override
    public void aggregate(OlapScalarEntity value) {
        // Only Java null is checked, so an entity that is MDX null still counts as a row.
        if (value != null) {
            this.sum += 1;
            this.hit = true;
        }
    }

    @Override
    public void aggregate(Comparable value) {
        if (value != null) {
            this.sum += 1;
            this.hit = true;
        }
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (hit) {
            return new OlapNumericEntity(OlapNumericEntity.INT_TYPE, sum);
        }
        return new OlapNumericEntity(OlapNumericEntity.INT_TYPE, 0L);
    }
}
