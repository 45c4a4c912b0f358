/*
 * Averages leaf values by keeping a running sum and count over both long and double inputs. The
 * division is left to the averaging entity.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapAveragingAggrEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnAvgLeavesAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private double sum = 0.0;
    private int count = 0;

    @Override
    public void aggregate(double value) {
        this.sum += value;
        this.count++;
    }

    @Override
    public void aggregate(long value) {
        this.sum += value;
        this.count++;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // No input gives the empty entity, so the averaging entity never gets a zero count. For
        // example, 2.0 and 4 give sum 6.0 and count 2.
        return count != 0
                ? new OlapAveragingAggrEntity(sum, count)
                : OlapEmptyEntity.INSTANCE;
    }
}
