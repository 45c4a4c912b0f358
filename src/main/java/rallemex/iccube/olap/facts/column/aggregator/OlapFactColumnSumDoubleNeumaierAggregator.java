/*
 * Sums doubles with Neumaier compensated summation. The rounding error of each addition builds up
 * in a separate compensation, which is added to sum only when the result is read. Longs are
 * converted to double first. aggregation(), asDoubleValue() and the numeric entity all report sum
 * plus compensation, and no input gives the empty entity.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Sum columns. Result is double.
 */
public final class OlapFactColumnSumDoubleNeumaierAggregator extends OlapScalarEntityFactColumn.Aggregator implements ISumAggregator {
    private double sum = 0.0;

    private double compensation = 0.0;

    private boolean hit = false;

    @Override
    public void aggregate(long value) {
        aggregate((double) value);
    }

    @Override
    public void aggregate(double number) {
        double t = sum + number;
        // The error is taken from whichever operand has the smaller magnitude, so it is also kept
        // when a new value outweighs the sum. Example: sum 1.0 plus 1e100 gives compensation 1.
        // Then adding -1e100 leaves sum 0, and the total reads as 1.0.
        if (Math.abs(sum) >= Math.abs(number)) {
            compensation += (sum - t) + number;
        } else {
            compensation += (number - t) + sum;
        }
        sum = t;
        this.hit = true;
    }

    @Override
    public double aggregation() {
        return sum + compensation;
    }

    @Override
    public double asDoubleValue() {
        return aggregation();
    }


    @Override
    public boolean isEmpty() {
        return !hit;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (!isEmpty()) {
            return new OlapNumericEntity(aggregation());
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
