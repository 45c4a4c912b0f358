/*
 * Extends the read-only row with column metadata and setters by name or definition. List and array
 * values are wrapped in comparable collection types so they go through the single Comparable
 * setter.
 */
package rallemex.iccube.pub.view;

import com.sun.istack.Nullable;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdComparableList;

import java.util.List;

public interface IOlapDataTableRow extends IOlapReadOnlyDataRow {
    List<? extends IOlapColumnDef> getColumns();

    IOlapColumnDef getColumn(String columnName);

    void set(String columnName, Comparable value);

    void set(IOlapColumnDef columnDef, Comparable value);
    default @Nullable Comparable convertValue(IOlapColumnDef columnDef, @Nullable Comparable value) {
        // Null stays null; any other value goes through the column type's converter, which also
        // receives the column name.
        return value==null ? null : columnDef.getType().getTypeConverter().toJavaNativeValue(columnDef.getName(), value);
    }

    /**
     * The cast makes the call resolve to set(String, Comparable) rather than to one of the generic
     * overloads.
     */
    default <T extends Comparable> void set(String columnName, List<T> values) {
        set(columnName, (Comparable) new CdComparableList(values));
    }

    default <T extends Comparable> void set(String columnName, T[] values) {
        set(columnName, new CdComparableArray(values));
    }
}
