/*
 * Contract for an in-memory table whose rows are addressed by index and column name. It offers
 * column statistics, distinct values, grouping, filtering, lookup of the first matching row, edits
 * of single values or of every matching value, filling of missing values, and sorting.
 */
package rallemex.iccube.pub.view;

import rallemex.iccube.builder.model.impl.view.javascript.tablecache.OlapBuilderCacheRowWrapper;

import java.util.ArrayList;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public interface IOlapCachedTable {
    OlapBuilderCacheRowWrapper row(int index);

    int count();

    @Nullable Object min(String columnName);
    @Nullable Object max(String columnName);
    @Nullable Object sum(String columnName);

    int countNotNull(String columnName);

    Object[] distinct(String columnName);
    Object[][] distinct(String[] columnNames);

    Object aggregate(String columnName, String aggType);

    ArrayList<String> columns();
    
    Stream<OlapBuilderCacheRowWrapper> stream();
    
    IOlapCachedTable groupBy(String[] groupColumns, String[] aggColumns, String[] aggFuncs);

    IOlapCachedRowList filter(String columnName, Object value);

    /**
     * Takes column names and values as two parallel arrays.
     */
    IOlapCachedRowList filter(String[] columnNames, Object[] values);

    IOlapCachedTableRow firstMatching(String columnName, Object value);

    IOlapCachedTableRow firstMatching(String[] columnNames, Object[] values);

    Comparable get(int rowNum, String columnName);

    void set(int rowNum, String column, Comparable newValue);

    /**
     * Both the old and the new value may be null, as their annotations allow.
     */
    void replace(String column, @Nullable Comparable oldValue, @Nullable Comparable newValue);

    void fillMissingPrev(String column);
    
    void fillMissingNext(String column);
    
    void sortAsc(String... column);
    
    void sortDesc(String... column);
}
