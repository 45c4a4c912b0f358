/*
 * Handle on one row of a cached table, addressed by its row number. Reads and writes resolve the
 * column to an index in the table cache and go straight to the stored value, so the wrapper holds
 * no values of its own. Navigation builds handles for neighbouring rows through the table wrapper.
 * When it runs off either end, or finds no non-null value, it returns a missing-row wrapper
 * instead of failing.
 */
package rallemex.iccube.builder.model.impl.view.javascript.tablecache;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.pub.view.IOlapCachedTable;
import rallemex.iccube.pub.view.IOlapCachedTableRow;
import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapDataTableDef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderCacheRowWrapper implements IOlapCachedTableRowWrapper {
    private final OlapBuilderCacheTableWrapper tableWrapper;
    private final OlapBuilderTableCache tableCache;
    /**
     * Zero-based position in the table cache; prevRow treats 0 as the first row.
     */
    private final int rowNumber;

    OlapBuilderCacheRowWrapper(OlapBuilderCacheTableWrapper tableWrapper, int rowNumber) {
        this.tableWrapper = tableWrapper;
        this.rowNumber = rowNumber;
        tableCache = tableWrapper.tableCache;
    }

    @Override
    public OlapBuilderContext context() {
        return tableCache.context();
    }

    @Override
    public IOlapDataTableDef getTableDef() {
        return tableWrapper.getTableDef();
    }

    @Override
    public Comparable get(IOlapColumnDef columnDef) {
        int columnIdx = tableCache.getExistingColumnIndex(columnDef);
        return tableCache.getValue(rowNumber, columnIdx);
    }

    @Override
    public Comparable get(String columnName) {
        int columnIdx = tableCache.getExistingColumnIndex(columnName);
        return tableCache.getValue(rowNumber, columnIdx);
    }

    @Override
    public List<? extends IOlapColumnDef> getColumns() {
        return tableWrapper.getColumns();
    }

    @Override
    public IOlapColumnDef getColumn(String columnName) {
        return tableWrapper.getColumn(columnName);
    }

    @Override
    public void set(String columnName, Comparable newValue) {
        int columnIdx = tableCache.getExistingColumnIndex(columnName);
        // The value passes through convertValue with the column's definition before it is stored.
        // The name is looked up twice, once for the index and once for the definition.
        Comparable typedValue = convertValue(tableWrapper.getColumn(columnName), newValue);
        tableCache.setValue(rowNumber, columnIdx, typedValue);
    }

    @Override
    public void set(IOlapColumnDef columnDef, Comparable newValue) {
        int columnIdx = tableCache.getExistingColumnIndex(columnDef);
        Comparable typedValue = convertValue(columnDef, newValue);
        tableCache.setValue(rowNumber, columnIdx, typedValue);
    }

    @Override
    public IOlapCachedTableRow prevRowNotNull(String columnName) {
        // A result of -1 means no earlier row has a non-null value in the column, and a
        // missing-row wrapper is returned instead of null.
        int idx = tableCache.getPrevRowNotNull(rowNumber, columnName);
        if (idx == -1)
            return new OlapBuilderCacheMissingRowWrapper(tableWrapper);
        return tableWrapper.row(idx);
    }

    @Override
    public IOlapCachedTableRow nextRowNotNull(String columnName) {
        int idx = tableCache.getNextRowNotNull(rowNumber, columnName);
        if (idx == -1)
            return new OlapBuilderCacheMissingRowWrapper(tableWrapper);
        return tableWrapper.row(idx);
    }

    @Override
    public IOlapCachedTableRow prevRow() {
        // Row 0 has no predecessor, so it gets a missing-row wrapper.
        return rowNumber == 0? new OlapBuilderCacheMissingRowWrapper(tableWrapper) : tableWrapper.row(rowNumber - 1);
    }

    @Override
    public IOlapCachedTableRow nextRow() {
        // With a count of 5, row 4 checks 5 >= 5 and gets a missing-row wrapper, while row 3 gets
        // row 4.
        return rowNumber + 1 >= tableWrapper.count()? new OlapBuilderCacheMissingRowWrapper(tableWrapper) : tableWrapper.row(rowNumber + 1);
    }

    @Nullable
    @Override
    public IOlapCachedTableRow row(int rowNumber) {
        // Any row of the table can be reached by number, not only neighbours. The parameter hides
        // the rowNumber field.
        return tableWrapper.row(rowNumber);
    }

    @Override
    public int index() {
        return rowNumber;
    }

    @Override
    public IOlapCachedTable table() {
        return tableWrapper;
    }

    @Override
    public boolean isMissing() {
        return false;
    }
}
