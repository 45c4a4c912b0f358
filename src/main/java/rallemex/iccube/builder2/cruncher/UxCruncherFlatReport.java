/*
 * Read-only view over a finished flat analysis of one table. It holds, per column, the occurrences
 * of each distinct value, along with the table name and row count. It answers per-value counts,
 * distinct counts and the most frequent values, and toUxStructure renders all columns as a
 * commented text block.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

public class UxCruncherFlatReport {
  /**
   * For each column, maps each distinct value to its number of occurrences.
   */
  private final Map<IOlapBuilderDataColumnDef, Map<Comparable, MutableInt>> values;
  private final int rowCount;
  private String tableName;

  private UxCruncherFlatReport(Map<IOlapBuilderDataColumnDef, Map<Comparable, MutableInt>> values, String tableName, int rowCount) {
    this.values = values;
    this.tableName = tableName;
    this.rowCount = rowCount;
  }

  /**
   * Returns null for a null analysis, which is what crunchTable relies on when distincts is off.
   */
  @Nullable
  public static UxCruncherFlatReport build(@Nullable UxCruncherTableAnalyzerFlat analysis) {
    if (analysis == null) {
      return null;
    }
    return new UxCruncherFlatReport(analysis.getValues(), analysis.getTableName(), analysis.getRowCount());
  }

  /**
   * The column must be present in the map. A value never seen returns 0.
   */
  public int getExistingCount(IOlapBuilderDataColumnDef col, Comparable value) {
    MutableInt anInt = values.get(col).get(value);
    return anInt == null ? 0 : anInt.intValue();
  }

  public int getExistingCountUnique(IOlapBuilderDataColumnDef col) {
    return values.get(col).size();
  }

  /**
   * Each column's keys are sorted by descending count and cut to the limit. With withoutNull set,
   * null and the empty string are removed from a copy of the key set, so the stored counts are not
   * changed.
   */
  public Map<IOlapBuilderDataColumnDef, Comparable[]> getTopValues(int limit, boolean withoutNull) {
    Map<IOlapBuilderDataColumnDef, Comparable[]> top100 = new HashMap<>();
    values.forEach((column, valuesForTable) -> {
      Set<Comparable> comparables = valuesForTable.keySet();
      if (withoutNull) {
        comparables = new HashSet<>(comparables);
        comparables.remove(null);
        comparables.remove("");
      }
      Comparable[] keys = CdCollections.copy(comparables, new Comparable[comparables.size()]);
      Arrays.parallelSort(keys, Comparator.comparingInt(o -> -valuesForTable.get(o).intValue()));
      // With limit 100 and 7 distinct values, all 7 are kept.
      Comparable[] top100Keys = Arrays.copyOfRange(keys, 0, Math.min(limit, keys.length));
      top100.put(column, top100Keys);
    });
    return top100;
  }

  public String getTableName() {
    return tableName;
  }

  public int getRowCount() {
    return rowCount;
  }

  /**
   * Columns are listed in ascending order of distinct-value count. Each column shows up to 100 top
   * values, each with its occurrence count in parentheses.
   */
  public String toUxStructure() {
    StringBuilder value = new StringBuilder("\n\n\n#\n# Table " + getTableName() + "\n#\n");
    Map<IOlapBuilderDataColumnDef, Comparable[]> top100 = getTopValues(100, false);
    var sortedCols = new ArrayList<>(top100.keySet());
    sortedCols.sort(Comparator.comparingInt(this::getExistingCountUnique));
    sortedCols.forEach((col) -> {
      Comparable[] values = top100.get(col);
      value.append("\n#").append(col.getName()).append(col.getType().getShortName()).append(" - ").append(getExistingCountUnique(col)).append(" distinct values : ");
      for (int i = 0; i < values.length; i++) {
        Comparable val = values[i];
        int count = getExistingCount(col, val);
        value.append(i == 0 ? "" : ", ").append(val).append(" (").append(count).append(")");
      }
    });

    return value.toString();
  }
}
