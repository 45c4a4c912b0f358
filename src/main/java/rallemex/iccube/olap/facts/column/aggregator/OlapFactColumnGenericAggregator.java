/*
 * Folds scalar entities one at a time through the shared entity aggregation routine. The measure
 * and aggregation type used are fixed at construction. The running result starts as null and is
 * passed back in as the accumulator on every call. At the end it is converted for operator use, or
 * becomes the empty entity if nothing arrived.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnGenericAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private final OlapMember measure;
    private final OlapAggregationType aggregationType;
    /**
     * Stays null until the first value arrives; after that it holds the running aggregate returned
     * by the routine.
     */
    private OlapScalarEntity scalarEntity;

    public OlapFactColumnGenericAggregator(OlapMember measure, OlapAggregationType aggregationType) {
        this.measure = measure;
        this.aggregationType = aggregationType;
    }

    @Override
    public void aggregate(OlapScalarEntity value) {
        scalarEntity = OlapAbstractScalarEntity.aggregate(null, measure, scalarEntity, value, aggregationType);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return scalarEntity != null
                ? scalarEntity.asEntityForOperator()
                : OlapEmptyEntity.INSTANCE;
    }
}
