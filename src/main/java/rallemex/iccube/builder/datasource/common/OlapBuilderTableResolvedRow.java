/*
 * A row backed by an array of Comparable values, where each column's value sits at that column
 * definition's index.
 */
package rallemex.iccube.builder.datasource.common;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableResolvedRow implements IOlapBuilderTableRow {
    private final Comparable[] values;

    public OlapBuilderTableResolvedRow(Comparable[] values) {
        this.values = values;
    }

    @Override
    public @Nullable Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
        // The column index must fall inside the array, or the array access throws; the stored
        // value may be null.
        Comparable value = this.values[columnDef.getIndex()];
        return value;
    }
}
