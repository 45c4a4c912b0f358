/*
 * Maps each measure of a facts definition to a shared column descriptor. Measures that read the
 * same data column, and that a descriptor accepts, share that one descriptor. create fills the map
 * once, and getColumn only reads from it.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class S_FactsMeasureColumns {
    private final IOlapBuilderBaseFactsDef factsDef;
    private final Map<IOlapBuilderMeasureDef, S_MeasureColumn> columns;

    private S_FactsMeasureColumns(IOlapBuilderBaseFactsDef factsDef, Map<IOlapBuilderMeasureDef, S_MeasureColumn> columns) {
        this.factsDef = factsDef;
        this.columns = columns;
    }
    /**
     * Measures are grouped by data column. Each measure reuses the first descriptor in its group
     * that accepts it, or else adds a new descriptor built from this measure and its position. For
     * example, if measures 0 and 2 use the same column and descriptor 0 accepts measure 2, both
     * map to descriptor 0.
     */
    public static S_FactsMeasureColumns create(IOlapBuilderBaseFactsDef factsDef) {
        Map<IOlapBuilderMeasureDef, S_MeasureColumn> measureColumnInfos = new HashMap<>();
        Map<IOlapBuilderDataColumnDef, List<S_MeasureColumn>> columnInfos = new HashMap<>();
        List<IOlapBuilderMeasureDef> measureDefs = factsDef.getMeasures();
        int measureDefsSize = measureDefs.size();
        for(int measureDefIndex = 0; measureDefIndex < measureDefsSize; measureDefIndex++) {
            IOlapBuilderMeasureDef measureDef = measureDefs.get(measureDefIndex);
            IOlapBuilderDataColumnDef column = measureDef.getColumn();
            List<S_MeasureColumn> infos = columnInfos.computeIfAbsent(column, def->new ArrayList<>());
            S_MeasureColumn columnInfo = getColumnInfo(infos, measureDef);
            if(columnInfo == null) {
                infos.add(columnInfo = new S_MeasureColumn(measureDef, measureDefIndex));
            }
            measureColumnInfos.put(measureDef, columnInfo);
        }
        return new S_FactsMeasureColumns(factsDef, measureColumnInfos);
    }

    /**
     * Returns null for a measure that was not part of the facts definition.
     */
    public S_MeasureColumn getColumn(IOlapBuilderMeasureDef measureDef) {
        return columns.get(measureDef);
    }
    @Nullable
    private static S_MeasureColumn getColumnInfo(List<S_MeasureColumn> infos, IOlapBuilderMeasureDef measureDef) {
        for(S_MeasureColumn info : infos) {
            if(info.isOkForMeasure(measureDef)) {
                return info;
            }
        }
        return null;
    }
}
