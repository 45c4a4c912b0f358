/*
 * Pairs a table definition with its loaded rows, each row carrying the row number in slot 0.
 * getColumns mirrors that layout by putting a synthetic integer "Line/Row" column first, then the
 * selected columns. sort builds a new instance whose row values follow the table's sorted
 * selected-column order, and marks it with sortedColumns so getColumns lists the columns in that
 * same order.
 */
package rallemex.iccube.builder.model.impl.table;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OlapBuilderBaseDataTableRows {
    /**
     * True only for instances produced by sort; it picks which column list getColumns reports,
     * keeping the headers aligned with the value order.
     */
    private final boolean sortedColumns;
    private final IOlapBuilderTabularDataDef table;
    private final List<OlapBuilderBaseDataTableRow> rows;

    public OlapBuilderBaseDataTableRows(IOlapBuilderTabularDataDef table, List<OlapBuilderBaseDataTableRow> rows) {
        this(false, table, rows);
    }

    public OlapBuilderBaseDataTableRows(boolean sortedColumns, IOlapBuilderTabularDataDef table, List<OlapBuilderBaseDataTableRow> rows) {
        this.sortedColumns = sortedColumns;
        this.table = table;
        this.rows = rows;
    }

    public List<IOlapBuilderDataColumnDef> getColumns() {
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        // This synthetic column describes slot 0 of every row, the row number, so data columns
        // line up from index 1.
        columns.add(new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "Integer", "Line/Row"));
        if (!sortedColumns) {
            columns.addAll(table.getSelectedColumns());
        } else {
            columns.addAll(table.getSortedSelectedColumns());
        }
        return columns;
    }

    public List<OlapBuilderBaseDataTableRow> getRows() {
        return rows;
    }

    public OlapBuilderBaseDataTableRows sort() {
        List<IOlapBuilderDataColumnDef> columns = table.getSelectedColumns();
        List<IOlapBuilderDataColumnDef> sortedColumns = table.getSortedSelectedColumns();
        Map<String, Integer> columnsPos = IOlapBuilderDataTableDef.createAllColumnsPositions(columns);
        Map<String, Integer> sortedColumnsPos = IOlapBuilderDataTableDef.createAllColumnsPositions(sortedColumns);
        // If any sorted column name is missing from the selected columns, no reordering is done
        // and this same instance is returned.
        if (!isConsistent(columnsPos, sortedColumnsPos)) {
            return this;
        }
        int[] positions = new int[columns.size()];
        for (int ii = 0; ii < columns.size(); ii++) {
            IOlapBuilderDataColumnDef column = columns.get(ii);
            // positions[ii] takes the position sortedColumnsPos gives to the ii-th selected
            // column; if the map gives each name its index, columns [A, B] with sorted [B, A]
            // yield [1, 0].
            positions[ii] = sortedColumnsPos.get(column.getName());
        }
        List<OlapBuilderBaseDataTableRow> sRows = new ArrayList<>();
        for (OlapBuilderBaseDataTableRow row : rows) {
            sRows.add(row.sort(positions));
        }
        return new OlapBuilderBaseDataTableRows(true, table, sRows);
    }

    private static boolean isConsistent(Map<String, Integer> columnsPos, Map<String, Integer> sortedColumnsPos) {
        Set<String> columnsPosKeys = columnsPos.keySet();
        Set<String> sortedColumnsPosKeys = sortedColumnsPos.keySet();
        // Only checks that the sorted names are a subset of the selected names; extra selected
        // names pass this check.
        return columnsPosKeys.containsAll(sortedColumnsPosKeys);
    }
}
