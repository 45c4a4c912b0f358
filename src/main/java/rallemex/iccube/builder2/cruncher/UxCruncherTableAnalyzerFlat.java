/*
 * Collects, for each selected column of one table, how often each distinct value occurs, null
 * included. It then compares two such profiles to find column pairs whose value sets overlap.
 * analyse feeds the counts row by row, and link reads only what was gathered so far. link pairs
 * every column of this table with every same-typed column of the other, and findCoincidence turns
 * each overlapping pair into a Coincidence holding distinct-value totals and overlap counts.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

public class UxCruncherTableAnalyzerFlat implements IUxCruncherTableAnalyzer {

    private final IOlapBuilderTabularDataDef table;
    private final List<IOlapBuilderDataColumnDef> columns;
    /**
     * Column to (value to occurrences); a column gets its entry on the first analysed row, so
     * before any row every column is absent.
     */
    private final Map<IOlapBuilderDataColumnDef, Map<Comparable, MutableInt>> values;
    private int rowCount = 0;

    public UxCruncherTableAnalyzerFlat(IOlapBuilderTabularDataDef table) {
        this.columns = table.getSelectedColumns();
        this.table = table;
        values = new HashMap<>();
    }

    Map<IOlapBuilderDataColumnDef, Map<Comparable, MutableInt>> getValues() {
        return values;
    }

    @Override
    public boolean analyse(IOlapBuilderTableRow row) {
        // Each column's value, null included, bumps its own count; for example, values a, a, b
        // give {a=2, b=1}.
        for (int i = 0; i < columns.size(); i++) {
            IOlapBuilderDataColumnDef column = columns.get(i);
            Map<Comparable, MutableInt> ret = values.computeIfAbsent(column, k -> new HashMap<>());
            @Nullable Comparable val = row.getJavaNativeDataValue(column);
            ret.computeIfAbsent(val, v -> new MutableInt(0)).increment();
        }
        rowCount++;
        // Never asks the caller to stop, so every row is counted.
        return true;
    }

    public List<Coincidence> link(UxCruncherTableAnalyzerFlat other) {
        return link(other, null);
    }

    /**
     * Compares every same-typed column pair, so work grows with the product of both column counts;
     * this table is always side 1 of each result.
     */
    public List<Coincidence> link(UxCruncherTableAnalyzerFlat other, @Nullable BiPredicate<OlapBuilderBaseDataTable, IOlapBuilderDataColumnDef> filter) {
        List<Coincidence> list = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            IOlapBuilderDataColumnDef col = columns.get(i);
            for (int j = 0; j < other.columns.size(); j++) {
                IOlapBuilderDataColumnDef otherCol = other.columns.get(j);
                if (col.getType() == otherCol.getType()) {
                    @Nullable Coincidence res = findCoincidence(table, other.table, col, otherCol, values.get(col), other.values.get(otherCol));
                    if (res != null) {
                        list.add(res);
                    }
                }
            }
        }
        return list;
    }

    private Coincidence findCoincidence(IOlapBuilderTabularDataDef table1, IOlapBuilderTabularDataDef table2, IOlapBuilderDataColumnDef col1, IOlapBuilderDataColumnDef col2, Map<Comparable, MutableInt> values1, Map<Comparable, MutableInt> values2) {
        // A column with no analysed rows has no map and cannot match.
        if (values1 == null || values2 == null) return null;
        Set<Comparable> keys1 = values1.keySet();
        Set<Comparable> keys2 = values2.keySet();

        @Nullable Comparable val1 = CdCollections.firstNotNull(keys1);
        @Nullable Comparable val2 = CdCollections.firstNotNull(keys2);
        // All-null columns are skipped, as are pairs whose first non-null values have different
        // Java classes.
        if (val1 == null || val2 == null || val1.getClass() != val2.getClass()) return null;

        // Both counts include a shared null. For example, keys1 {a, b, c} and keys2 {b, c} give
        // key2InKeys1 = 2 and key1InKeys2 = 2, with totals 3 and 2.
        int key2InKeys1 = (int) keys2.stream().filter(values1::containsKey).count();
        int key1InKeys2 = (int) keys1.stream().filter(values2::containsKey).count();
        int totalKey1 = keys1.size();
        int totalKey2 = keys2.size();

        if (key2InKeys1 == 0 && key1InKeys2 == 0) return null;
        return new Coincidence(table1, table2, col1, col2, totalKey1, totalKey2, key2InKeys1, key1InKeys2);
    }

    @Override
    public String toString() {
        return table.toString();
    }

    public String getTableName() {
        return table.getName();
    }

    public int getRowCount() {
        return rowCount;
    }


    /**
     * Overlap statistics between one column of each table, as built by findCoincidence.
     */
    public static class Coincidence {

        private final IOlapBuilderTabularDataDef table1, table2;
        private final IOlapBuilderDataColumnDef col1, col2;
        private final int key2InKeys1;
        private final int key1InKeys2;
        private final int totalKey1;
        private final int totalKey2;

        public Coincidence(IOlapBuilderTabularDataDef table1, IOlapBuilderTabularDataDef table2, IOlapBuilderDataColumnDef col1, IOlapBuilderDataColumnDef col2, int totalKey1, int totalKey2, int key2InKeys1, int key1InKeys2) {
            this.table1 = table1;
            this.table2 = table2;
            this.col1 = col1;
            this.col2 = col2;
            this.key2InKeys1 = key2InKeys1;
            this.key1InKeys2 = key1InKeys2;
            this.totalKey1 = totalKey1;
            this.totalKey2 = totalKey2;
        }


        /**
         * True when both columns hold the same set of distinct values. The {a, b, c} versus {b, c}
         * case fails because only 2 of col1's 3 values appear in col2.
         */
        public boolean perfectMatch() {
            return key1InKeys2 == totalKey1 && key2InKeys1 == totalKey2;
        }


        @Override
        public String toString() {
            return table1.toString() + ":" + col1 + " -> " + table2.toString() + ":" + col2 + " -> ";
        }

    }
}
