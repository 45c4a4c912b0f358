/*
 * Tracks the smallest long seen, starting from Long.MAX_VALUE, and returns the empty entity when
 * no value was given.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnMinLongAggregator extends OlapScalarEntityFactColumn.Aggregator {
    /**
     * Needed because a real minimum of Long.MAX_VALUE cannot be told apart from the starting
     * value.
     */
    private long min = Long.MAX_VALUE;
    private boolean hit = false;

    @Override
    public void aggregate(long value) {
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
