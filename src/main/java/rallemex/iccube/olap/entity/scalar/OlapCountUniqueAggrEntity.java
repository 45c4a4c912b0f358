/*
 * Computes a distinct count during aggregation. Each non-null value is offered to a sorted list
 * ordered by OlapScalarOperators.COMPARATOR_FOR_UNIQUE, and after each addition the numeric value
 * is reset to the list size. Only non-constant entities own such a list. Constant ones hold a
 * fixed value and reject further aggregation with an internal error.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.collection.CdPaginatedSortedList;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.request.request.IcCubeRequest;

import org.jetbrains.annotations.Nullable;

public class OlapCountUniqueAggrEntity extends OlapNumericEntity implements IAggregationScalarEntity {
    private static final long serialVersionUID = -5375690270346985320L;

    /**
     * Null exactly when built as constant through the three-argument constructor, which is why
     * aggregate refuses to add to a constant entity.
     */
    @Nullable
    private final CdPaginatedSortedList<OlapScalarEntity> sortedList;

    public OlapCountUniqueAggrEntity(OlapAbstractScalarEntity entity) {
        super(0L, false);

        this.sortedList = new CdPaginatedSortedList(OlapScalarOperators.COMPARATOR_FOR_UNIQUE);
        aggregate(null, null, entity, OlapAggregationType.DISTINCT_COUNT);
    }

    public OlapCountUniqueAggrEntity(CdXmlaSchemaType kind, double value, boolean constant) {
        super(kind, value, constant);
        if (!constant) {
            this.sortedList = new CdPaginatedSortedList(OlapScalarOperators.COMPARATOR_FOR_UNIQUE);
        } else {
            this.sortedList = null;
        }
    }

    @Override
    public OlapScalarEntity asNonAggregating(boolean constant) {
        return new OlapNumericEntity(kind, value, constant);
    }

    @Override
    protected OlapScalarEntity doAsConstant() {
        if (constant) {
            return this;
        }

        // The constant copy keeps the current value but has no list, so it can no longer collect
        // values.
        return new OlapCountUniqueAggrEntity(kind, value, true);
    }

    @Override
    public OlapNumericEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
        if (entity.isMdxNull()) {
            return this;
        }

        switch (aggregationType) {
            case DISTINCT_COUNT:
                // Each addition checks for request cancellation first, so long aggregations can
                // stop between values.
                IcCubeRequest.assertNotCancelled("count-unique-aggr-entity");
                if (!this.constant) {
                    this.sortedList.addIfMissing(entity);
                    // The value is recomputed from the list size rather than incremented, so it
                    // always equals the number of entries the list holds.
                    this.value = this.sortedList.size();
                    return this;
                }
                throw new RuntimeException("internal error: inconsistent aggregation for CONSTANT UNIQUE COUNTING entity");
            default:
                throw new RuntimeException("internal error: inconsistent aggregation for UNIQUE COUNTING entity [" + aggregationType + "]");
        }
    }

    @Override
    public String toStringForDebugger() {
        return "DISTINCT_COUNT: " + this.value;
    }
}
