/*
 * Records one measure definition's source column, aggregation type and fact data type with its
 * decoration, and decides whether another measure definition can use the same facts column. The
 * constructor reads these values from the definition once and keeps them. isOkForMeasure compares
 * them with a second definition, and isSameDataType does the type part of that check.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;

import org.jetbrains.annotations.Nullable;

public class S_MeasureColumn {
    private final IOlapBuilderMeasureDef measureDef;
    private final int measureDefIndex;
    private final IOlapBuilderDataColumnDef column;
    private final OlapAggregationType hierarchyAggregationType;
    private final OlapBuilderInputType cubeDataType;
    @Nullable
    private final OlapBuilderColumnDecorationType cubeDataTypeDecoration;

    public S_MeasureColumn(IOlapBuilderMeasureDef measureDef, int measureDefIndex) {
        this.measureDef = measureDef;
        this.measureDefIndex = measureDefIndex;
        this.column = measureDef.getColumn();
        this.hierarchyAggregationType = measureDef.getAggregationType();
        this.cubeDataType = measureDef.getFactDataType();
        this.cubeDataTypeDecoration = measureDef.getFactDataTypeDecoration();
    }

    /**
     * Returns the index given to the constructor as is; it is not worked out from the column.
     */
    public int getFactsColumnIndex() {
        return measureDefIndex;
    }

    public String getFactsColumnName() {
        return column.getName();
    }

    /**
     * The columns must be equal first. If either side is DISTINCT_COUNT, both must be
     * DISTINCT_COUNT and have the same data type; COUNT follows the same rule. Any other pair of
     * aggregations matches on data type alone. For example, SUM and MAX on the same column with
     * the same type give true, while SUM against COUNT gives false.
     */
    public boolean isOkForMeasure(IOlapBuilderMeasureDef otherMeasureDef) {
        IOlapBuilderDataColumnDef otherColumn = otherMeasureDef.getColumn();
        if (!column.equals(otherColumn)) {
            return false;
        }

        OlapAggregationType otherHierarchyAggregationType = otherMeasureDef.getAggregationType();
        if (hierarchyAggregationType == OlapAggregationType.DISTINCT_COUNT ||
                otherHierarchyAggregationType == OlapAggregationType.DISTINCT_COUNT) {
            return hierarchyAggregationType == otherHierarchyAggregationType && isSameDataType(otherMeasureDef);
        } else if (hierarchyAggregationType == OlapAggregationType.COUNT ||
                otherHierarchyAggregationType == OlapAggregationType.COUNT) {
            return hierarchyAggregationType == otherHierarchyAggregationType && isSameDataType(otherMeasureDef);
        } else {
            return isSameDataType(otherMeasureDef);
        }
    }

    private boolean isSameDataType(IOlapBuilderMeasureDef otherMeasureDef) {
        OlapBuilderInputType otherCubeDataType = otherMeasureDef.getFactDataType();
        OlapBuilderColumnDecorationType otherCubeDataTypeDecoration = otherMeasureDef.getFactDataTypeDecoration();
        // Both the type and the decoration are compared with ==, so two null decorations count as
        // a match.
        return cubeDataType == otherCubeDataType && cubeDataTypeDecoration == otherCubeDataTypeDecoration;
    }
}
