/*
 * Sums doubles with Kahan compensated summation. A correction cs carries the low-order bits that
 * each addition drops, and longs are converted to double first. The result reported is sum alone,
 * or the empty entity when nothing was added.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnSumDoubleKahanAggregator extends OlapScalarEntityFactColumn.Aggregator {
    double sum = 0.0;
    double cs = 0.0;

    private boolean hit = false;

    @Override
    public void aggregate(long value) {
        aggregate((double) value);
    }

    @Override
    public void aggregate(double value) {
        // Example: with sum 1e16 and cs 0, adding 1.0 gives y 1.0 and t 1e16, because the 1 is
        // rounded away. Then cs becomes (1e16-1e16)-1 = -1, so the next addition puts the lost 1
        // back first.
        double y = value - cs;
        double t = sum + y;
        cs = (t - sum) - y;
        sum = t;

        this.hit = true;
    }

    public double aggregation() {
        return sum;
    }

    @Override
    public double asDoubleValue() {
        return aggregation();
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (hit) {
            return new OlapNumericEntity(sum);
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
