/*
 * Gathers the rows of a builder data table into SQL tidy columns through a row listener that the
 * constructor registers. Each delivered row is appended until the request is cancelling or the row
 * limit is hit. toTidyTable is called once after the rows have been delivered: it finishes every
 * column and wraps them with the counts.
 */
package rallemex.iccube.tidytable.sql;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SqlTidyTableHelper {

    private final int maxRowCount;
    private final List<SqlTidyTableColumn> tidyColumns = new ArrayList<>();

    private boolean maxRowCountReached = false;
    private int rowCount = 0;

    public SqlTidyTableHelper(IOlapBuilderDataTableDef<?> table, @Nullable Integer maxRowCount) {
        // A null limit means no limit.
        this.maxRowCount = maxRowCount != null ? maxRowCount : Integer.MAX_VALUE;
        table.addListener(new OlapBuilderAbstractTableListener() {
            @Override
            public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow row) {
                // Only the context, columns and row are passed on, and the boolean result goes
                // back to the table's listener call.
                return SqlTidyTableHelper.this.onNewRow(context, columns, row);
            }
        });
    }

    private boolean onNewRow(OlapBuilderContext context, List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
        if (context.isCancelling()) {
            return false;
        }
        // Example with a limit of 2: rows one and two are counted and stored, while the third call
        // sets the flag and returns false without adding anything, so rowCount stays 2.
        if (rowCount >= maxRowCount) {
            maxRowCountReached = true;
            return false;
        }
        rowCount++;
        // The columns are created from the first accepted row. Later rows are matched by position,
        // so they need the same column order and no more columns than the first.
        if (tidyColumns.isEmpty()) {
            for (IOlapBuilderDataColumnDef column : columns) {
                tidyColumns.add(new SqlTidyTableColumn(column.getName()));
            }
        }
        final int size = columns.size();
        for (int idx = 0; idx < size; idx++) {
            final IOlapBuilderDataColumnDef column = columns.get(idx);
            final OlapScalarEntity<?> value = row.getJavaNativeDataValueAsScalarEntity(column);
            final SqlTidyTableColumn tidyColumn = tidyColumns.get(idx);
            tidyColumn.addScalarEntity(value);
        }
        return true;
    }

    public SqlTidyTable toTidyTable() {
        // inferType must run before freeze, which drops the per-row types. A second call to
        // toTidyTable would therefore fail.
        for (SqlTidyTableColumn tidyColumn : tidyColumns) {
            tidyColumn.inferType();
            tidyColumn.compact();
            tidyColumn.freeze();
        }
        // Passes the live column list and the counts. The table's factory then runs setNaN on each
        // column.
        return SqlTidyTable.create(tidyColumns, rowCount, maxRowCount, maxRowCountReached);
    }

}
