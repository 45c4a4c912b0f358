/*
 * Builds an in-memory hash index over one or more columns of an OlapBuilderTableCache and answers
 * lookups, row streams, distinct values and group-by aggregations from it. The constructor scans
 * every row once and maps the list of that row's values in the indexed columns to the row number.
 * A key seen once is stored as a bare Integer and a repeated key as an IntArrayList. Each query
 * method fetches that entry by key and unwraps either form, then reads values or rows back through
 * the table cache or an OlapBuilderCacheTableWrapper. The map is written only in the constructor,
 * so the index is a snapshot of the table at construction time.
 */
package rallemex.iccube.builder.model.impl.view.javascript.tablecache;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.pub.view.IOlapCachedTable;
import rallemex.iccube.pub.view.IOlapCachedTableRow;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableCacheIndex {

    // key values -> single row index (Integer) or several row indexes (IntArrayList)
    private final Map<List<Object>, Object> mapValuesColIdx = new HashMap<>();
    private final OlapBuilderTableCache tableCache;
    private final List<String> colNames;

    public OlapBuilderTableCacheIndex(OlapBuilderTableCache tableCache, List<String> colNames) {
        this.tableCache = tableCache;
        this.colNames = colNames;
        int numValues = 0;
        List<OlapScalarEntityFactColumn> colValues = new ArrayList<>();
        for (int i = 0; i < colNames.size(); i++) {
            final int colIdx = tableCache.getExistingColumnIndex(colNames.get(i));
            OlapScalarEntityFactColumn dataColumn = tableCache.getDataColumn(colIdx);
            colValues.add(dataColumn);
            // The row count is taken from the first indexed column with a non-zero size; with no
            // index columns it stays 0 and the index is empty.
            numValues = numValues != 0 ? numValues : dataColumn.size();
        }
        // Example: indexed values A, B, A on rows 0 to 2 give A mapped to [0, 2] and B mapped to
        // 1; rows inside each list are ascending because they are scanned in order.
        for (int i = 0; i < numValues; i++) {
            // Keys are ArrayLists compared with List equality, so a lookup with any List holding
            // equal values in the same order finds the entry.
            List<Object> key = new ArrayList<>(colNames.size());
            for (int j = 0; j < colValues.size(); j++) {
                OlapScalarEntityFactColumn dataColumn = colValues.get(j);
                key.add(dataColumn.getValueAsObject(i));
            }
            // A first occurrence is stored as a plain Integer; a second one replaces it with a
            // two-element IntArrayList, and later ones append to that list in place.
            Object lookupIdx = mapValuesColIdx.get(key);
            if (lookupIdx == null) {
                mapValuesColIdx.put(key, i);
            } else if (lookupIdx instanceof IntArrayList arrayList) {
                arrayList.add(i);
            } else {
                IntArrayList arrayList = new IntArrayList(2);
                arrayList.add(((Integer) lookupIdx).intValue());
                arrayList.add(i);
                mapValuesColIdx.put(key, arrayList);
            }
        }
    }


    @Nullable
    public Comparable lookupValue(List<Object> lookupValues, String columnName) {
        // The column is resolved before the key lookup, so this happens even when no row matches
        // and null is returned.
        final int idx = tableCache.getExistingColumnIndex(columnName);
        final Object rowList = mapValuesColIdx.get(lookupValues);
        if (rowList == null) {
            return null;
        } else {
            final int first;
            if (rowList instanceof IntArrayList list) {
                first = list.getInt(0);
            } else {
                first = (int) rowList;
            }
            final OlapScalarEntityFactColumn dataColumn = tableCache.getDataColumn(idx);
            // Only the first matching row is read; other rows with the same key are ignored.
            return dataColumn.getValueAsObject(first);
        }
    }


    /**
     * Streams the rows whose indexed values equal lookupValues, giving an empty stream when none
     * match.
     */
    public Stream<OlapBuilderCacheRowWrapper> stream(OlapBuilderCacheTableWrapper tableWrapper, List<Object> lookupValues) {
        final Object rowList = mapValuesColIdx.get(lookupValues);
        return stream(tableWrapper, rowList);
    }

    /**
     * rowList is an index entry: null yields an empty stream, an Integer yields a single row, and
     * an IntArrayList yields one row per element in list order.
     */
    @NotNull
    Stream<OlapBuilderCacheRowWrapper> stream(OlapBuilderCacheTableWrapper tableWrapper, Object rowList) {
        Iterator<OlapBuilderCacheRowWrapper> iterable = new Iterator<>() {
            final IntArrayList list = rowList instanceof IntArrayList ? (IntArrayList) rowList : null;
            final int size = list == null ? 1 : list.size();
            int currRowIdx = -1;

            @Override
            public boolean hasNext() {
                // hasNext advances the cursor itself, moving currRowIdx from -1 to the next
                // position, and next reads the row at that position. The rowList null check makes
                // a missing key produce no rows.
                return rowList != null && currRowIdx < size && ++currRowIdx < size;
            }

            @Override
            public OlapBuilderCacheRowWrapper next() {
                final Integer rowIdx;
                if (list == null) {
                    rowIdx = (int) rowList;
                } else {
                    rowIdx = list.getInt(currRowIdx);
                }
                return tableWrapper.row(rowIdx);
            }
        };

        // Wrapped as a sequential stream of unknown size with no characteristics declared.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterable, 0), false);
    }


    public IOlapCachedTableRow firstMatching(OlapBuilderCacheTableWrapper tableWrapper, List<Object> lookupValues) {
        final Object rowList = mapValuesColIdx.get(lookupValues);
        if (rowList == null) {
            // A key with no rows gives a missing-row wrapper rather than null.
            return new OlapBuilderCacheMissingRowWrapper(tableWrapper);
        } else {
            final int first;
            if (rowList instanceof IntArrayList list) {
                first = list.getInt(0);
            } else {
                first = (int) rowList;
            }
            return new OlapBuilderCacheRowWrapper(tableWrapper, first);
        }
    }


    /**
     * Creates a new cached table with one row per distinct key: the group-by columns take the key
     * values and each aggregation column takes the aggregate over that key's rows. The i-th key
     * value goes to the i-th output column, so groupByColumns must name the index columns in the
     * same order. aggregationColumns and aggregationTypes are paired by position, and each type
     * name must be an OlapAggregationType constant, since valueOf throws otherwise.
     */
    public IOlapCachedTable groupBy(String[] groupByColumns, String[] aggregationColumns, String[] aggregationTypes) {
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        ArrayList<OlapScalarEntityFactColumn> values = new ArrayList<>();


        Stream.concat(Arrays.stream(groupByColumns), Arrays.stream(aggregationColumns)).forEach(columnName -> {
            columns.add(tableCache.getExistingColumn(columnName));
        });

        columns.forEach(column -> {
            values.add(tableCache.createColumn(column));
        });

        List<OlapAggregationType> aggregations = Arrays.stream(aggregationTypes).map(OlapAggregationType::valueOf).collect(Collectors.toList());

        // Output rows follow HashMap iteration order, not the order of the source table.
        for (Map.Entry<List<Object>, Object> entry : mapValuesColIdx.entrySet()) {
            for (int i = 0; i < entry.getKey().size(); i++) {
                Object groupByValue = entry.getKey().get(i);
                values.get(i).addNewValue(groupByValue);
            }
            Object rowList = entry.getValue();
            for (int j = 0; j < aggregationColumns.length; j++) {
                Object val = aggregate(rowList, aggregationColumns[j], aggregations.get(j));
                values.get(groupByColumns.length + j).addNewValue(val);
            }
        }

        // The name reads, for example, "Sales - GroupBy on [Country, Year]".
        OlapBuilderTableCache table = new OlapBuilderTableCache(
                tableCache.context(), columns, values,
                tableCache.getTableName() + " - GroupBy on " + Arrays.toString(groupByColumns));

        return new OlapBuilderCacheTableWrapper(table);
    }

    @Nullable
    Object aggregate(@Nullable Object rowList, String aggregationColumn, OlapAggregationType aggregationType) {
        // A null entry aggregates to null; otherwise the call goes to the table cache overload for
        // a row list or for a single row.
        if (rowList == null) {
            return null;
        } else if (rowList instanceof IntArrayList) {
            return tableCache.aggregate(aggregationColumn, aggregationType, (IntArrayList) rowList);
        } else {
            return tableCache.aggregate(aggregationColumn, aggregationType, (int) rowList);
        }
    }


    /**
     * Counts the rows of an index entry: 0 for null, 1 for a bare Integer, otherwise the list
     * size.
     */
    int count(@Nullable Object rowList) {
        if (rowList == null) {
            return 0;
        } else if (rowList instanceof IntArrayList) {
            return ((IntArrayList) rowList).size();
        } else {
            return 1;
        }
    }

    /**
     * The result shape depends on the key width. A single index column gives one array holding
     * every distinct value. Several columns give one array per distinct key holding its values in
     * column order.
     */
    public Object[][] distinct() {
        if (colNames.size() == 1) {
            Object[] values = mapValuesColIdx.keySet().stream().map(l -> l.get(0)).collect(Collectors.toList()).toArray();
            return new Object[][]{values};
        } else {
            Object[][] values = mapValuesColIdx.keySet().stream().map(l -> l.toArray(new Object[l.size()])).collect(Collectors.toList()).toArray(new Object[][]{});
            return values;
        }
    }

    /**
     * Returns the raw entry, which is null, an Integer row number or an IntArrayList of row
     * numbers; callers must handle all three forms, as count and aggregate do.
     */
    @Nullable
    public Object rows(List<Object> values) {
        return mapValuesColIdx.get(values);
    }

}
