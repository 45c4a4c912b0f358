package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Sum columns. Result is double.
 */
public final class OlapFactColumnSumDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator implements ISumAggregator {
    /**
     * This is a mutable static, shared by every caller of create(). Changing it switches the sum
     * algorithm for all later aggregators.
     */
    public static OlapAggregationSumAlgo SUM_ALGO = OlapAggregationSumAlgo.NEUMAIER;

    /**
     * Always uses the compensated Neumaier sum, whatever SUM_ALGO is set to.
     */
    public static OlapScalarEntityFactColumn.Aggregator createHP() {
        return OlapAggregationSumAlgo.NEUMAIER.create();
    }

    public static OlapScalarEntityFactColumn.Aggregator create() {
        return SUM_ALGO.create();
    }

    private double sum = 0;
    private boolean hit = false;

    /**
     * Plain addition converts the long to double, so values above 2^53 can lose precision.
     */
    @Override
    public void aggregate(long value) {
        this.sum += value;
        this.hit = true;
    }

    @Override
    public boolean isEmpty() {
        return !hit;
    }

    @Override
    public void aggregate(double value) {
        this.sum += value;
        this.hit = true;
    }

    @Override
    public double aggregation() {
        return sum;
    }

    @Override
    public double asDoubleValue() {
        return aggregation();
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // With no input the result is empty rather than 0.0.
        if (hit) {
            return new OlapNumericEntity(sum);
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
