/*
 * Writable row of a cached table that knows its index and table and can reach other rows by
 * number, its neighbours, or the nearest earlier or later row with a non-null value in a column.
 */
package rallemex.iccube.pub.view;

public interface IOlapCachedTableRow extends IOlapDataTableRow {
    @Override
    Comparable get(String columnName);

    @Override
    void set(String columnName, Comparable value);

    IOlapCachedTableRow prevRowNotNull(String columnName);

    IOlapCachedTableRow nextRowNotNull(String columnName);
    
    IOlapCachedTableRow prevRow();

    IOlapCachedTableRow nextRow();

    IOlapCachedTableRow row(int rowNum);

    int index();

    IOlapCachedTable table();

    boolean isMissing();
}
