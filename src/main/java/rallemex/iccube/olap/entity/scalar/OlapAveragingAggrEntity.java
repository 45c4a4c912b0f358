/*
 * Numeric accumulator used for AVG_LEAVES aggregation. It keeps a running sum and count beside the
 * inherited value, and that value always holds sum divided by count. Averages merge by adding sums
 * and counts, not by averaging averages, so the leaf weighting stays right. A non-constant
 * instance is updated in place, while a constant one yields a new accumulator. asNonAggregating
 * drops the sum and count and keeps only the average.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;

public class OlapAveragingAggrEntity extends OlapNumericEntity implements IAggregationScalarEntity {
    private static final long serialVersionUID = -4138102597018139546L;

    /**
     * Together these are the state that is merged. The inherited value is recomputed from them
     * after each merge.
     */
    private double sum;
    private int count;

    /**
     * Copying from another accumulator keeps its sum and count. A plain number becomes a
     * one-element average, for example 7 gives sum 7 and count 1.
     */
    public OlapAveragingAggrEntity(OlapNumericEntity one, boolean constant) {
        super(one.value(), constant);
        if (one instanceof OlapAveragingAggrEntity) {
            final OlapAveragingAggrEntity aggrEntity = (OlapAveragingAggrEntity)one;
            this.sum = aggrEntity.sum;
            this.count = aggrEntity.count;
        } else {
            this.sum = one.value();
            this.count = 1;
        }
    }

    /**
     * The value is sum / count in double arithmetic, so a count of 0 gives Infinity or NaN and no
     * exception. For example, sum 10 with count 4 gives a value of 2.5.
     */
    public OlapAveragingAggrEntity(double sum, int count) {
        super(sum / count);
        this.sum = sum;
        this.count = count;
    }

    private OlapAveragingAggrEntity(CdXmlaSchemaType kind, double value, boolean constant, double sum, int count) {
        super(kind, value, constant);
        this.sum = sum;
        this.count = count;
    }

    /**
     * Keeps only the current average with its kind. The sum and count are dropped, so later merges
     * can no longer weight this value.
     */
    @Override
    public OlapScalarEntity asNonAggregating(boolean constant) {
        return new OlapNumericEntity(this.kind, this.value, constant);
    }

    @Override
    protected OlapScalarEntity doAsConstant() {
        return new OlapAveragingAggrEntity(this.kind, this.value, true, this.sum, this.count);
    }

    @Override
    public OlapNumericEntity aggregate(
        OlapMember[] members,
        OlapMember measure,
        OlapScalarEntity entity,
        OlapAggregationType aggregationType
    ) {
        // MDX nulls add nothing to either the sum or the count, so the average is unchanged.
        if (entity.isMdxNull()) {
            return this;
        }

        // Only numeric entities can be averaged. Any other type fails with a type-mismatch error
        // that names it.
        if (!(entity instanceof OlapNumericEntity)) {
            throw new OlapEvaluationException(
                IOlapEvaluationExceptionContext.NULL,
                OlapErrorCode.TYPE_MISMATCH,
                "numeric",
                entity.getFriendlyTypeName()
            );
        }

        switch (aggregationType) {
            case AVG_LEAVES:
                int count_;
                double sum_;
                // Merging another accumulator adds both its sum and its count. For example, sum 6
                // and count 2, merged with sum 4 and count 2, give sum 10, count 4 and value 2.5.
                // A plain number adds one: sum 6 and count 2 plus 9 give sum 15, count 3 and value
                // 5.
                if (entity instanceof OlapAveragingAggrEntity) {
                    final OlapAveragingAggrEntity avgEntity = (OlapAveragingAggrEntity)entity;
                    count_ = this.count + avgEntity.count;
                    sum_ = this.sum + avgEntity.sum;
                } else {
                    final OlapNumericEntity numEntity = (OlapNumericEntity)entity;
                    count_ = this.count + 1;
                    sum_ = this.sum + numEntity.value();
                }
                final double value_ = sum_ / count_;

                // A non-constant accumulator mutates and returns itself, which avoids an
                // allocation per leaf. A constant one is left untouched, and the merge returns a
                // fresh non-constant accumulator instead.
                if (!constant) {
                    this.count = count_;
                    this.sum = sum_;
                    this.value = value_;
                    return this;
                }
                return new OlapAveragingAggrEntity(this.kind, value_, false, sum_, count_);
            // An averaging accumulator is only created for AVG_LEAVES, so any other type here is
            // reported as an internal error.
            default:
                throw new RuntimeException(
                    "internal error: inconsistent aggregation for AVERAGING entity [" + aggregationType + "]");
        }
    }


    @Override
    public String toStringForDebugger() {
        return "AVG: " + this.value + " [sum:" + this.sum + "][count:" + this.count + "]";
    }
}
