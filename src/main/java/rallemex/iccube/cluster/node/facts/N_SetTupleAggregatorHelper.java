/*
 * Answers the same aggregation-helper questions for a tuple evaluated inside a set, by using the
 * set-tuple variants of the measure group. Unlike the regular helper, it holds no measure of its
 * own: the measure definition is read from the set evaluator context on every call. The name, the
 * aggregation type, the null lookup and the empty-to-zero conversion therefore follow whatever
 * measure that context currently returns.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

public class N_SetTupleAggregatorHelper extends N_AggregatorHelper {
    private final GFContext gfContext;
    private final N_SetEvaluatorContext context;
    private final S_FactTupleDef tupleDef;

    public N_SetTupleAggregatorHelper(N_SetEvaluatorContext context, GFContext gfContext, N_MeasureGroup measureGroup, S_FactTupleDef tupleDef) {
        super(measureGroup);
        this.context = context;
        this.gfContext = gfContext;
        this.tupleDef = tupleDef;
    }

    @Override
    public boolean isDrillthroughActive() {
        return context.isDrillthroughActive();
    }

    @Override
    public OlapAggregationType getAggregationType() {
        // Here the aggregation type comes from the measure definition's hierarchy aggregation
        // type, since there is no measure member.
        S_MeasureDef measureDef = getMeasureDef();
        return measureDef.getHierarchyAggregationType();
    }

    @Override
    public String getMeasureName() {
        S_MeasureDef measureDef = getMeasureDef();
        return measureDef.getName();
    }

    /**
     * Not cached, so a context that changes its measure between calls changes every result that
     * uses it.
     */
    private S_MeasureDef getMeasureDef() {
        return context.getMeasureDef();
    }

    @Override
    public boolean hasNulls() {
        // The reference is derived from the context's current definition each time, rather than
        // stored.
        S_MeasureRef measureRef = context.getMeasureDef().getRef();
        boolean hasNulls = measureGroup.hasNulls(measureRef);
        return hasNulls;
    }

    @Override
    public OlapScalarEntity aggregate(OlapAggregationType aggregationType) {
        // The set context is passed whole, with the GF context first, instead of a measure and
        // separate filters.
        OlapScalarEntity res = measureGroup.aggregateSetTuple(gfContext, context, tupleDef, aggregationType);
        return res;
    }

    @Override
    public long cardinality() {
        long cardinality = measureGroup.cardinalitySetTuple(context, tupleDef);
        return cardinality;
    }

    @Override
    public boolean isNoEmpty() {
        boolean noEmpty = measureGroup.isNoEmptySetTuple(context, tupleDef);
        return noEmpty;
    }

    @Override
    public OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity scalar) {
        S_MeasureDef measureDef = getMeasureDef();
        OlapScalarEntity res = measureDef.toEmptyZeroIfNeeded(scalar);
        return res;
    }
}
