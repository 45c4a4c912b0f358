/*
 * Counts by summing. Long and double inputs go into separate totals, while TRUE booleans and
 * non-null comparables each add one. The result is a double if any double arrived, else an
 * integer, else the empty entity.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnCountAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private long sum = 0;
    /**
     * Double inputs are kept apart so that a count made only of longs stays an integer.
     */
    private double sumd = 0;
    private boolean hit = false;
    private boolean hitd = false;

    @Override
    public void aggregate(long value) {
        this.sum += value;
        this.hit = true;
    }

    @Override
    public void aggregate(double value) {
        this.sumd += value;
        this.hitd = true;
    }

    @Override
    public void aggregate(OlapScalarEntity value) {
        // Only the shared TRUE instance is counted. The check compares identity, not equality, so
        // false and any other entity add nothing.
        if (value == OlapBooleanEntity.TRUE) {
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
        // Any double input turns the whole result into a double. For example, longs totalling 3
        // plus doubles totalling 1.5 give 4.5.
        if (hitd) {
            return new OlapNumericEntity(OlapNumericEntity.DOUBLE_TYPE, sum + sumd);
        }
        if (hit) {
            return new OlapNumericEntity(OlapNumericEntity.INT_TYPE, sum);
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
