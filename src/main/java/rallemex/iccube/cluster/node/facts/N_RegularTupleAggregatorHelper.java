/*
 * Wraps one fact tuple and one measure member for aggregation, and sends every request to the
 * measure group together with the request context, the tuple and the optional hierarchy overrides,
 * visual totals and sub-cubes captured at construction. The measure reference and its resolved
 * definition are fixed once in the constructor and shared by all methods: the name, the
 * empty-to-zero conversion and the null lookup come from them. The aggregation type comes from the
 * measure member instead. Aggregation, cardinality and emptiness checks all recompute through the
 * measure group on each call, and none of their results are cached here.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_RegularTupleAggregatorHelper extends N_AggregatorHelper {
    private final N_MdxRequestContext context;
    private final GFContext dtContext;
    private final S_FactTupleDef tupleDef;
    private final S_MeasureRef measureRef;
    private final S_MeasureDef measureDef;
    private final OlapMeasureMember measure;
    private final @Nullable S_TupleDimensionalityDef overwrittenHierarchies;
    private final @Nullable S_VisualTotalsDef visualTotals;
    private final @Nullable List<S_RequestSubCubeDef> subCubes;

    public N_RegularTupleAggregatorHelper(N_MdxRequestContext context, GFContext dtContext, N_MeasureGroup measureGroup, S_FactTupleDef tupleDef,
            OlapMeasureMember measure, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
            @Nullable List<S_RequestSubCubeDef> subCubes) {
        super(measureGroup);
        this.context = context;
        this.dtContext = dtContext;
        this.tupleDef = tupleDef;
        this.measure = measure;
        // Only the first cluster reference of the measure is used, so the member must carry at
        // least one, or construction fails with an index error.
        this.measureRef = measure.getClusterRefs()[0];
        // Resolved once against this measure group, so every later call works with the same
        // definition.
        this.measureDef = measureGroup.resolveMeasure(measureRef);
        this.overwrittenHierarchies = overwrittenHierarchies;
        this.visualTotals = visualTotals;
        this.subCubes = subCubes;
    }

    @Override
    public boolean isDrillthroughActive() {
        return context.isDrillthroughActive();
    }

    @Override
    public OlapAggregationType getAggregationType() {
        // Taken from the member's hierarchy aggregation type, not from the resolved measure
        // definition.
        return measure.getHierarchyAggregationType();
    }

    @Override
    public String getMeasureName() {
        return measureDef.getName();
    }

    @Override
    public boolean hasNulls() {
        boolean hasNulls = measureGroup.hasNulls(measureRef);
        return hasNulls;
    }

    public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter() {
        // Always requests NO_EMPTY, whatever aggregation type the caller uses elsewhere, and
        // passes the nullable overrides, visual totals and sub-cubes through unchanged.
        return measureGroup.getFastNonEmptyFilter(context, dtContext, tupleDef, measure, OlapAggregationType.NO_EMPTY, measureDef, overwrittenHierarchies, visualTotals, subCubes);
    }

    @Override
    public OlapScalarEntity aggregate(OlapAggregationType aggregationType) {
        // The caller picks the aggregation type, so the same helper can compute different
        // aggregations of one tuple.
        OlapScalarEntity res = measureGroup.aggregateTuple(context, dtContext, tupleDef, measure, aggregationType, measureDef, overwrittenHierarchies, visualTotals, subCubes);
        return res;
    }

    @Override
    public long cardinality() {
        // Unlike aggregation, the count depends only on the tuple and its filters, not on the
        // measure.
        long cardinality = measureGroup.cardinality(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        return cardinality;
    }

    @Override
    public boolean isNoEmpty() {
        // Uses the same tuple and filters as cardinality, without the measure.
        boolean noEmpty = measureGroup.isNoEmpty(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        return noEmpty;
    }

    @Override
    public OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity scalar) {
        OlapScalarEntity res = measureDef.toEmptyZeroIfNeeded(scalar);
        return res;
    }
}
