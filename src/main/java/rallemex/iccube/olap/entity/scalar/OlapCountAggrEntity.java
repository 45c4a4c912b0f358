/*
 * Counts values during cube aggregation, keeping the running count in the numeric value inherited
 * from OlapNumericEntity. Each aggregated value adds either its own numeric value or one. A
 * non-constant count grows in place, while a constant one yields a new non-constant entity on each
 * step.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMember;

public class OlapCountAggrEntity extends OlapNumericEntity implements IAggregationScalarEntity {
    private static final long serialVersionUID = -5738931646997727799L;

    public OlapCountAggrEntity(OlapAbstractScalarEntity entity) {
        super(0l, false);
        // Starting from zero and non-constant, the first entity is counted through the same path
        // as later ones; an MDX null leaves the count at zero.
        aggregate(null, null, entity, OlapAggregationType.COUNT);
    }

    public OlapCountAggrEntity(long count) {
        super(count);
    }

    private OlapCountAggrEntity(CdXmlaSchemaType kind, double value, boolean constant) {
        super(kind, value, constant);
    }

    @Override
    public OlapScalarEntity asNonAggregating(boolean constant) {
        return new OlapNumericEntity(kind, value, constant);
    }

    @Override
    protected OlapScalarEntity doAsConstant() {
        return new OlapCountAggrEntity(kind, value, true);
    }

    @Override
    public OlapNumericEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
        if (entity.isMdxNull()) {
            return this;
        }

        switch (aggregationType) {
            case COUNT: {
                double newValue;
                // Numeric inputs add their value, so partial counts merge: 3 aggregated with a
                // numeric 5 gives 8. Any other value adds one, giving 4.
                if (entity instanceof OlapNumericEntity) {
                    OlapNumericEntity aggrEntity = ((OlapNumericEntity) entity);
                    newValue = this.value + aggrEntity.value;
                } else {
                    newValue = this.value + 1;
                }

                if (!constant) {
                    this.value = newValue;
                    return this;
                }

                return new OlapCountAggrEntity(kind, newValue, false);
            }
            default:
                throw new RuntimeException("internal error: inconsistent aggregation for COUNTING entity [" + aggregationType + "]");
        }
    }

    @Override
    public String toStringForDebugger() {
        return "COUNT: " + this.value;
    }
}
