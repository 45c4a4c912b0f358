/*
 * A row backed by an Object array, where getDataImpl returns a column's raw value from the array
 * at that column definition's index.
 */
package rallemex.iccube.builder.datasource.common;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.OlapBuilderAbstractTableRow;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableRow extends OlapBuilderAbstractTableRow {
    private final Object[] values;

    public OlapBuilderTableRow(Object[] values) {
        this.values = values;
    }

    @Override
    public @Nullable Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
        // The column index must fall inside the array, or the array access throws; a null entry is
        // returned as null.
        Object value = this.values[columnDef.getIndex()];
        return value;
    }
}
