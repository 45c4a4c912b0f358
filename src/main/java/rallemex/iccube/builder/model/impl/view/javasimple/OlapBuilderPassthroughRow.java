/*
 * Exposes one row of a builder table to user Java view code through the read-only row interface.
 * Reads are forwarded to the wrapped IOlapBuilderTableRow after the requested column is translated
 * into the underlying table's column, either by name or through the view-to-underlying column map.
 * The nested DataWrapper presents the table's name and selected columns as the row's table
 * definition.
 */
package rallemex.iccube.builder.model.impl.view.javasimple;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapDataTableDef;
import rallemex.iccube.pub.view.IOlapReadOnlyDataRow;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OlapBuilderPassthroughRow implements IOlapReadOnlyDataRow {

    /**
     * Maps a view column to its underlying column and is tried first when reading by column
     * definition.
     */
    private final Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> mapViewToUnderlying;
    /**
     * Maps a column name to its underlying column; it is the only lookup for reads by name and the
     * fallback for reads by column definition.
     */
    private final Map<String, IOlapBuilderDataColumnDef> mapUnderlyingRowName;
    private final IOlapBuilderTableRow row;
    private final int rowNb;
    private IOlapDataTableDef table;

    public OlapBuilderPassthroughRow(IOlapBuilderTabularDataDef table,
                                     Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> mapViewToUnderlying,
                                     Map<String, IOlapBuilderDataColumnDef> mapUnderlyingRowName,
                                     IOlapBuilderTableRow row,
                                     int rowNb) {
        this.mapViewToUnderlying = mapViewToUnderlying;
        this.mapUnderlyingRowName = mapUnderlyingRowName;
        this.row = row;
        this.rowNb = rowNb;
        this.table = new DataWrapper(table);
    }

    /**
     * Reading by name throws a JAVA_INTERFACE_ERROR for a name missing from mapUnderlyingRowName
     * rather than returning null.
     */
    @Override
    public Comparable get(String columnName) {
        final IOlapBuilderDataColumnDef underlyingCol = getColumnDef(columnName);
        return row.getJavaNativeDataValue(underlyingCol);
    }

    @Override
    public IOlapDataTableDef getTableDef() {
        return table;
    }

    /**
     * Reading by column definition does not throw for an unknown column: it tries the view map,
     * then the column's name, and returns null when both miss. The argument must be an
     * IOlapBuilderDataColumnDef, otherwise the cast fails.
     */
    @Override
    public Comparable get(IOlapColumnDef iColumn) {
        IOlapBuilderDataColumnDef viewCol = (IOlapBuilderDataColumnDef) iColumn;
        IOlapBuilderDataColumnDef columnDef = mapViewToUnderlying.get(viewCol);
        columnDef = columnDef != null ? columnDef : mapUnderlyingRowName.get(iColumn.getName());
        return columnDef == null ? null : row.getJavaNativeDataValue(columnDef);
    }

    @NotNull
    private IOlapBuilderDataColumnDef getColumnDef(String columnName) {
        final IOlapBuilderDataColumnDef underlyingCol = mapUnderlyingRowName.get(columnName);
        if (underlyingCol == null) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.JAVA_INTERFACE_ERROR,
                    "When evaluating a user java code in a view, " + "unknown column name '" + columnName + " in table/view '" + table.getName() + "'");
        }

        return underlyingCol;
    }

    public static class DataWrapper implements IOlapDataTableDef {

        private final IOlapBuilderTabularDataDef tabularDataDef;

        public DataWrapper(IOlapBuilderTabularDataDef tabularDataDef) {
            this.tabularDataDef = tabularDataDef;
        }

        @Override
        public String getName() {
            return this.tabularDataDef.getName();
        }

        @Override
        public List<? extends IOlapColumnDef> getColumns() {
            return this.tabularDataDef.getSelectedColumns();
        }

        /**
         * Two wrappers are equal when they wrap equal table definitions, so wrappers built for
         * separate rows of one table compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            DataWrapper that = (DataWrapper) o;
            return Objects.equals(this.tabularDataDef, that.tabularDataDef);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.tabularDataDef);
        }
    }
}
