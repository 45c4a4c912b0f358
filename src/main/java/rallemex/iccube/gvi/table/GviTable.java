/*
 * Holds a table as ordered column descriptions plus rows, and keeps every row as wide as the
 * column list. addColumn pads each existing row with a null cell for the new column's type. addRow
 * checks each cell's type against the column at the same index, then pads any missing trailing
 * cells. A map from column id to index rejects duplicate ids.
 */
package rallemex.iccube.gvi.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GviTable {

    private List<GviColumnDescription> columns;
    private Map<String, Integer> columnIndexById;
    private List<GviTableRow> rows;
    private Map<String, Object> customProperties = null;

    public GviTable() {
        this.columns = new ArrayList<>();
        this.columnIndexById = new HashMap<>();
        this.rows = new ArrayList<>();
    }

    public List<GviColumnDescription> getColumnDescriptions() {
        return columns;
    }

    public List<GviTableRow> getRows() {
        return rows;
    }

    public void addColumn(final GviColumnDescription columnDescription) {
        String columnId = columnDescription.getId();
        if (columnIndexById.containsKey(columnId)) {
            throw new RuntimeException("Column Id [" + columnId + "] already in table description");
        }
        // The index recorded is the position the column is about to take: a third column gets 2,
        // which matches its cell index in every row.
        columnIndexById.put(columnId, columns.size());
        columns.add(columnDescription);
        for (GviTableRow row : rows) {
            row.addCell(new GviTableCell(GviValue.getNullValueFromValueType(columnDescription.getType())));
        }
    }

    public void addRow(GviTableRow row) {
        List<GviTableCell> cells = row.getCells();
        // A row may be shorter than the column list but not longer; an empty row passes and is
        // filled entirely with null cells.
        if (cells.size() > columns.size()) {
            throw new RuntimeException("Row has too many cells: %d. Should be at most of size : %d".formatted(cells.size(), columns.size()));
        }
        for (int cc = 0; cc < cells.size(); cc++) {
            String cellType = cells.get(cc).getType();
            String columnType = columns.get(cc).getType();
            if (!cellType.equals(columnType)) {
                throw new RuntimeException("Cell type [%s] does not match column type [%s] at index : %d".formatted(cellType, columnType, cc));
            }
        }
        for (int cc = cells.size(); cc < columns.size(); cc++) {
            row.addCell(new GviTableCell(GviValue.getNullValueFromValueType(columns.get(cc).getType())));
        }
        rows.add(row);
    }

    public void setCustomProperty(String propertyKey, Object propertyValue) {
        if (customProperties == null) {
            customProperties = new HashMap<>();
        }
        // The map is created before this null check, so a rejected call can still leave an empty
        // map behind.
        if (propertyKey == null || propertyValue == null) {
            throw new RuntimeException("Null keys/values are not allowed.");
        }
        customProperties.put(propertyKey, propertyValue);
    }
}
