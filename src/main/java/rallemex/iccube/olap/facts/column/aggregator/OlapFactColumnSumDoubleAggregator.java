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
     * This is a mutable static, shared by every caller of create() on a thread with no statement
     * algorithm. Changing it switches the sum algorithm for all later such aggregators.
     */
    public static OlapAggregationSumAlgo SUM_ALGO = OlapAggregationSumAlgo.NEUMAIER;

    /**
     * The algorithm of the statement running on this thread, inherited by the threads it starts;
     * null leaves SUM_ALGO in use. Kept per thread so that statements running at the same time
     * do not change each other's sums.
     */
    public static final InheritableThreadLocal<OlapAggregationSumAlgo> STATEMENT_SUM_ALGO = new InheritableThreadLocal<>();

    public static OlapAggregationSumAlgo sumAlgo() {
        final OlapAggregationSumAlgo algo = STATEMENT_SUM_ALGO.get();
        return algo != null ? algo : SUM_ALGO;
    }

    /**
     * Always uses the compensated Neumaier sum, whatever SUM_ALGO is set to.
     */
    public static OlapScalarEntityFactColumn.Aggregator createHP() {
        return OlapAggregationSumAlgo.NEUMAIER.create();
    }

    public static OlapScalarEntityFactColumn.Aggregator create() {
        return sumAlgo().create();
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
