/*
 * Collects rows in the order they are added, together with a fixed offset given at construction.
 * Emptiness and size are read from the row list.
 */
package rallemex.iccube.builder.datasource.common;

import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderTableRowBatch {
    private final int offset;
    /**
     * Starts empty; rows are only ever appended.
     */
    private final List<IOlapBuilderTableRow> rows = new ArrayList<IOlapBuilderTableRow>();

    public OlapBuilderTableRowBatch(int offset) {
        this.offset = offset;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int size() {
        return rows.size();
    }

    public int getOffset() {
        return this.offset;
    }

    /**
     * Returns the live list, so changes made through it show up in size and isEmpty.
     */
    public List<IOlapBuilderTableRow> getRows() {
        return rows;
    }

    public void addRow(IOlapBuilderTableRow row) {
        rows.add(row);
    }
}
