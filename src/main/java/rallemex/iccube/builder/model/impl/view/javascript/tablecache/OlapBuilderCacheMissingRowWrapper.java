/*
 * Stands in for a row that does not exist in a cached table, such as the neighbour before the
 * first row or after the last. It keeps the table's definition and columns but returns null for
 * every value and ignores writes. Every navigation call returns the same object, so chained
 * lookups such as prevRow().prevRow() stay missing instead of failing. Callers can tell it apart
 * through isMissing() and an index of -1.
 */
package rallemex.iccube.builder.model.impl.view.javascript.tablecache;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.pub.view.IOlapCachedTable;
import rallemex.iccube.pub.view.IOlapCachedTableRow;
import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapDataTableDef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderCacheMissingRowWrapper implements IOlapCachedTableRowWrapper {
    private final OlapBuilderCacheTableWrapper tableWrapper;

    OlapBuilderCacheMissingRowWrapper(OlapBuilderCacheTableWrapper tableWrapper) {
        this.tableWrapper = tableWrapper;
    }

    @Override
    public OlapBuilderContext context() {
        return tableWrapper.tableCache.context();
    }

    @Override
    public IOlapDataTableDef getTableDef() {
        return tableWrapper.getTableDef();
    }

    @Override
    public Comparable get(IOlapColumnDef columnDef) {
        // Every value reads as null, whatever the column.
        return null;
    }

    @Nullable
    @Override
    public Comparable get(String columnName) {
        return null;
    }

    @Override
    public List<? extends IOlapColumnDef> getColumns() {
        return tableWrapper.getColumns();
    }

    @Override
    public IOlapColumnDef getColumn(String columnName) {
        return tableWrapper.getColumn(columnName);
    }

    /**
     * Writes are dropped, since there is no cached row to hold them.
     */
    @Override
    public void set(String columnName, Comparable newValue) {

    }

    @Override
    public void set(IOlapColumnDef columnDef, Comparable newValue) {

    }

    @Override
    public IOlapCachedTableRow prevRowNotNull(String columnName) {
        // Navigating from a missing row stays on it.
        return this;
    }

    @Override
    public IOlapCachedTableRow nextRowNotNull(String columnName) {
        return this;
    }

    @Override
    public IOlapCachedTableRow prevRow() {
        return this;
    }

    @Override
    public IOlapCachedTableRow nextRow() {
        return this;
    }

    @Nullable
    @Override
    public IOlapCachedTableRow row(int rowNumber) {
        // Access by number still goes to the table, so a valid number reaches a real row.
        return tableWrapper.row(rowNumber);
    }

    @Override
    public int index() {
        return -1;
    }

    @Override
    public IOlapCachedTable table() {
        return tableWrapper;
    }

    @Override
    public boolean isMissing() {
        return true;
    }
}
