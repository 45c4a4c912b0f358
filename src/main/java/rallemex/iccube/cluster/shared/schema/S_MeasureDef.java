/*
 * Holds a measure's name, its index into the facts columns, its cube data type and its aggregation
 * type, and owns an S_MeasureRef that points back to this object. One constructor takes a builder
 * measure definition. The other takes plain values and leaves measureDef null. getFactsColumnName
 * returns null in the second case, while getCubeDataTypeDecoration and isEmptyIsZero read
 * measureDef directly.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public class S_MeasureDef {
    private final OlapAggregationType hierarchyAggregationType;
    private final S_MeasureRef ref;
    private final String name;
    private final S_MeasureIndex index;
    private final OlapBuilderInputType cubeDataType;
    private final boolean emptyIsZeroAsDouble;
    private final IOlapBuilderMeasureDef measureDef;

    public S_MeasureDef(
            IOlapBuilderMeasureDef measureDef,
            // unused
            S_MeasureGroupDef measureGroup,
            S_MeasureIndex index,
            OlapBuilderInputType cubeDataType,
            OlapAggregationType hierarchyAggregationType,
            boolean emptyIsZeroAsDouble) {
        this.measureDef = measureDef;
        this.name = measureDef.getName();
        // The ref is built from the name and bound to this object right away, so resolving the
        // ref, for example in S_MeasureGroupDef.resolveMeasure, returns this instance.
        this.ref = new S_MeasureRef(name);
        this.ref.setReferenced(this);
        this.index = index;
        this.cubeDataType = cubeDataType;
        this.hierarchyAggregationType = hierarchyAggregationType;
        this.emptyIsZeroAsDouble = emptyIsZeroAsDouble;
    }

    public S_MeasureDef(
            String name,
            S_MeasureIndex index,
            OlapBuilderInputType dbType,
            OlapAggregationType hierarchyAggregationType,
            boolean emptyIsZeroAsDouble) {
        this.hierarchyAggregationType = hierarchyAggregationType;
        this.emptyIsZeroAsDouble = emptyIsZeroAsDouble;
        this.name = name;
        this.ref = new S_MeasureRef(name);
        this.ref.setReferenced(this);
        this.index = index;
        this.cubeDataType = dbType;

        this.measureDef = null;
    }

    public S_MeasureRef getRef() {
        return ref;
    }

    public String getName() {
        return name;
    }

    public S_MeasureIndex getIndex() {
        return index;
    }

    /**
     * A measure is an alias when its definition index and facts column index differ; see
     * S_MeasureIndex.
     */
    public boolean isAlias() {
        return index.isAlias();
    }

    public int getFactsColumnIndex() {
        return index.getFactsColumnIndex();
    }

    public OlapBuilderInputType getCubeDataType() {
        return cubeDataType;
    }

    @Nullable
    public OlapBuilderColumnDecorationType getCubeDataTypeDecoration() {
        // Reads the decoration from the builder definition rather than from a stored field, so it
        // needs an instance made with the first constructor.
        return measureDef.getFactDataTypeDecoration();
    }

    public OlapAggregationType getHierarchyAggregationType() {
        return hierarchyAggregationType;
    }

    public boolean isEmptyIsZero() {
        return measureDef.emptyIsZero();
    }

    public OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity scalar) {
        // The zero replaces the scalar only when the definition's empty-is-zero flag is set and
        // the scalar is MDX null. emptyIsZeroAsDouble chooses which zero entity is built; every
        // other scalar is returned unchanged.
        return isEmptyIsZero() && scalar.isMdxNull() ? OlapNumericEntity.asZeroForEmpty(emptyIsZeroAsDouble) : scalar;
    }

    @Nullable
    public String getFactsColumnName() {
        // Returns null for instances made from plain values, which have no builder definition.
        return measureDef == null ? null : measureDef.getColumn().getName();
    }
}
