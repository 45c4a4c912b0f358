/*
 * Tracks the largest long seen, starting from Long.MIN_VALUE. The hit flag tells an empty input
 * apart from a real maximum equal to that starting value.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnMaxLongAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private long max = Long.MIN_VALUE;
    private boolean hit = false;

    @Override
    public void aggregate(long value) {
        this.max = Math.max(max, value);
        this.hit = true;
    }

    public static void main(String[] args) {
        new OlapFactColumnMaxLongAggregator();
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (hit) {
            return new OlapNumericEntity(max);
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
