/*
 * Counts non-empty inputs. Each long or double adds one whatever its value. An entity counts only
 * when it is non-null and not MDX null, and a comparable only when it is non-null. Counting
 * nothing gives the empty entity rather than zero.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Count column.
 */
public final class OlapFactColumnCountExAggregator extends OlapScalarEntityFactColumn.Aggregator {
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
        // Unlike the row count, an entity that is MDX null is skipped here.
        if (value != null && !value.isMdxNull()) {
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
        // Emptiness is decided by hit, not by the value of sum.
        if (hit) {
            return new OlapNumericEntity(OlapNumericEntity.INT_TYPE, sum);
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
