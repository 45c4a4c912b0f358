/*
 * Aggregates a vector of measures from one measure group for one tuple. The same overwritten
 * hierarchies, visual totals and request sub-cubes are passed to the measure group for
 * aggregation, cardinality and the no-empty check alike. The constructor accepts only measure
 * vectors whose hierarchy aggregation is SUM. aggregate resolves each measure and, when any of
 * them treats empty as zero, keeps the resolved definitions; toEmptyZeroIfNeeded converts a result
 * only after such an aggregate call and otherwise returns its input unchanged.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.scalar.OlapCellMeasureVectorScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_MeasureVectorTupleAggregatorHelper extends N_AggregatorHelper {
    private final N_MdxRequestContext context;
    private final GFContext gfContext;
    private final S_FactTupleDef tupleDef;
    private final S_MeasureRef[] measureRefs;
    private final OlapAggregationType aggregationType;
    @Nullable
    private final S_TupleDimensionalityDef overwrittenHierarchies;
    @Nullable
    private final S_VisualTotalsDef visualTotals;
    @Nullable
    private final List<S_RequestSubCubeDef> subCubes;
    private final OlapMeasureVectorMember measure;
    /**
     * Set only by aggregate, and only when a resolved measure has empty-is-zero; otherwise it
     * stays null.
     */
    @Nullable
    private S_MeasureDef[] measureDefs;

    public N_MeasureVectorTupleAggregatorHelper(N_MdxRequestContext context, GFContext gfContext, N_MeasureGroup measureGroup, S_FactTupleDef tupleDef, OlapMeasureVectorMember measure, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes) {
        super(measureGroup);
        this.context = context;
        this.gfContext = gfContext;
        this.tupleDef = tupleDef;
        this.measureRefs = measure.getClusterRefs();
        aggregationType = measure.getHierarchyAggregationType();
        // Any other hierarchy aggregation type fails construction with a RuntimeException naming
        // the type.
        if (aggregationType != OlapAggregationType.SUM) {
            throw new RuntimeException("internal error: inconsistent measures-vector processing [" + aggregationType.name() + "]");
        }
        this.overwrittenHierarchies = overwrittenHierarchies;
        this.visualTotals = visualTotals;
        this.subCubes = subCubes;
        this.measure = measure;
    }

    @Override
    public boolean isDrillthroughActive() {
        return context.isDrillthroughActive();
    }

    @Override
    public OlapAggregationType getAggregationType() {
        return aggregationType;
    }

    @Override
    public String getMeasureName() {
        // For a measure group named Sales this yields "MeasuresVector-Sales".
        return "MeasuresVector-" + measureGroup.getMeasureGroupName();
    }

    @Override
    public boolean hasNulls() {
        boolean hasNulls = measureGroup.hasNulls();
        return hasNulls;
    }

    /**
     * Measures are resolved in measureRefs order, so measureDefs[i] and aggregationTypes[i] belong
     * to measureRefs[i]; each measure contributes its own hierarchy aggregation type.
     */
    @Override
    public OlapScalarEntity aggregate(OlapAggregationType aggregationType) {
        S_MeasureDef[] measureDefs = new S_MeasureDef[measureRefs.length];
        OlapAggregationType[] aggregationTypes = new OlapAggregationType[measureRefs.length];
        boolean requireEmptyZeroProcessing = false;
        for (int ii = 0; ii < measureRefs.length; ii++) {
            S_MeasureRef measureRef = measureRefs[ii];
            S_MeasureDef measureDef = measureGroup.resolveMeasure(measureRef);
            measureDefs[ii] = measureDef;
            aggregationTypes[ii] = measureDef.getHierarchyAggregationType();
            // One empty-is-zero measure is enough to enable conversion for the whole vector.
            requireEmptyZeroProcessing |= measureDef.isEmptyIsZero();
        }

        // The field keeps the definitions from the latest aggregate call that needed conversion; a
        // call without such measures leaves it unchanged.
        if (requireEmptyZeroProcessing) {
            this.measureDefs = measureDefs;
        }
        OlapScalarEntity res = measureGroup.aggregateTuple(context, gfContext, tupleDef, measure, measureRefs, measureDefs, aggregationTypes, overwrittenHierarchies, visualTotals, subCubes);
        return res;
    }

    @Override
    public long cardinality() {
        long cardinality = measureGroup.cardinality(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        return cardinality;
    }

    @Override
    public boolean isNoEmpty() {
        boolean noEmpty = measureGroup.isNoEmpty(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        return noEmpty;
    }

    /**
     * Converts only vector cell results, and only after aggregate has stored the definitions; any
     * other scalar passes through.
     */
    @Override
    public OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity scalar) {
        if (measureDefs != null && scalar instanceof OlapCellMeasureVectorScalarEntity entities) {
            scalar = entities.toEmptyZeroIfNeeded(measureDefs);
        }
        return scalar;
    }
}
