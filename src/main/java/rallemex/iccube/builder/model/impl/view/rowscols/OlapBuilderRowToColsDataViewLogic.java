/*
 * Pivots rows into columns: each incoming row is split into a key of pass-through column values,
 * one pivot value and its measure values, and rows sharing a key are merged into one output row.
 * doSetupSelectedColumns must run first, since it fixes the pass-through columns and builds one
 * output column per measure and column name; onProcessingInit then resets the per-run state.
 * onNewRow buffers rows, and flushBufferTables lays out each key's values by pivot position and
 * fires them downstream, either when a sorted view meets a new key or when the table ends.
 */
package rallemex.iccube.builder.model.impl.view.rowscols;

import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdSortedList;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderRowToColsDataViewLogic
    extends OlapBuilderSingleTableDataViewLogic<OlapBuilderRowToColsDataView>
{
  /**
   * Guards bufferedTables while onNewRow looks up or adds a key's group.
   */
  private final Object LOCK = new Object();

  /**
   * Distinct pivot values of the whole run, kept in natural order; a value's index is its column
   * offset within each measure's block.
   */
  private CdSortedList<Comparable> measureValues;
  /**
   * Buffered output rows keyed by the list of pass-through values; lists compare element by
   * element, so rows with equal values share one entry.
   */
  private Map<List<Comparable>, ValuesClass> bufferedTables;

  private List<IOlapBuilderDataColumnDef> viewSortColumns;
  private List<IOlapBuilderDataColumnDef> newColumns;

  private IOlapBuilderTabularDataDef originalTable;

  private int rowCount;

  public OlapBuilderRowToColsDataViewLogic(OlapBuilderRowToColsDataView view)
  {
    super(view);
  }

  @Override
  public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver)
  {
    bufferedTables = new HashMap<>();
    IOlapBuilderDataColumnDef rowToColsRefs = view.getRowToColColumnDef();
    List<IOlapBuilderDataColumnDef> measureColDef = view.getMeasureColumnsDef();

    viewSortColumns = new ArrayList<>();
    List<IOlapBuilderDataColumnDef> sortColumns = new ArrayList<>();
    IOlapBuilderTabularDataDef underlying = view.getDirectUnderlying();
    if (underlying != null && rowToColsRefs != null)
    {
      for (IOlapBuilderDataColumnDef columnDef : underlying.getSelectedColumns())
      {
        // The pivot column is matched by name ignoring case and measure columns through
        // lookupColumn; every other column passes through unchanged.
        if (!columnDef.getName().equalsIgnoreCase(rowToColsRefs.getName()) && OlapBuilderDataColumn.lookupColumn(measureColDef, columnDef.getName()) == null)
        {
          // The view copy becomes an output column, while viewSortColumns keeps the underlying
          // definition used to read incoming rows.
          sortColumns.add(columnDef.duplicateForView(null));
          viewSortColumns.add(columnDef);
        }
      }
    }

    List<String> newColumnNames = view.getColumnNames();
    newColumns = new ArrayList<>();
    for (int i = 0; i < measureColDef.size(); i++)
    {
      IOlapBuilderDataColumnDef measCol = measureColDef.get(i);
      for (int j = 0; j < newColumnNames.size(); j++)
      {
        String columnName = newColumnNames.get(j);
        // One column per measure and name, measure by measure: with measures M0, M1 and names a, b
        // the order is M0 a, M0 b, M1 a, M1 b, the prefix being the measure column's string form;
        // a single measure keeps the bare names.
        String colName = (measureColDef.size() == 1 ? "" : measCol + " ") + columnName;
        IOlapBuilderDataColumnDef newCol = measCol.duplicateForView(colName);
        newColumns.add(newCol);
      }
    }
    // Pass-through columns come first and pivot columns after them, the same order
    // flushBufferTables uses when it builds each row's values.
    return union(sortColumns, newColumns);
  }

  public static List union(List list1, List list2)
  {
    ArrayList result = new ArrayList<>(list1);
    result.addAll(list2);
    return result;
  }

  @Override
  protected void onProcessingInit(OlapBuilderContext context)
  {
    super.onProcessingInit(context);
    // Per-run state is reset here so a new run starts with no buffered rows, no pivot values and
    // row numbering from zero.
    bufferedTables = new HashMap<>();
    measureValues = new CdSortedList<Comparable>(Comparator.naturalOrder());
    originalTable = null;
    rowCount = 0;
  }

  @Override
  public boolean onNewRow(OlapBuilderContext context,
                          IOlapBuilderTabularDataDef originalTable,
                          IOlapBuilderTabularDataDef tabularData,
                          List<IOlapBuilderDataColumnDef> columns,
                          @Nullable IOlapBuilderTablePartitionKey partition,
                          int rowNb,
                          IOlapBuilderTableRow data)
  {
    this.originalTable = originalTable;

    IOlapBuilderDataColumnDef rowToColViewColDef = view.getRowToColColumnDef();
    List<IOlapBuilderDataColumnDef> measureViewColDef = view.getMeasureColumnsDef();

    ArrayList<Comparable> keyValues = new ArrayList<>(viewSortColumns.size());
    for (IOlapBuilderDataColumnDef sortColumn : viewSortColumns)
    {
      Comparable val = data.getJavaNativeDataValue(sortColumn);
      keyValues.add(val);
    }

    Comparable rowToColumnValue = data.getJavaNativeDataValue(rowToColViewColDef);
    // Collects the distinct pivot values in sorted order; a value's position in this list picks
    // its output column, unless the view is sorted and its column names hold the value.
    this.measureValues.addIfMissing(rowToColumnValue);

    // This local list shadows the field and holds only this row's measure values, in measure
    // column order.
    ArrayList<Comparable> measureValues = new ArrayList<>(measureViewColDef.size());
    for (int i = 0; i < measureViewColDef.size(); i++)
    {
      Comparable val = data.getJavaNativeDataValue(measureViewColDef.get(i));
      measureValues.add(val);
    }

    synchronized (LOCK)
    {
      ValuesClass values = bufferedTables.get(keyValues);
      if (values == null)
      {
        // A sorted view is taken to receive rows grouped by key, so a new key means the earlier
        // groups are complete and are emitted before the new group starts.
        if (view.isSorted())
        {
          flushBufferTables(context);
        }

        values = new ValuesClass();
        bufferedTables.put(keyValues, values);
      }
      // putIfAbsent keeps the first row's measures when the same key and pivot value occur again.
      values.addValue(rowToColumnValue, measureValues);
    }

    return true;
  }

  @Override
  public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
  {
    // Each distinct pivot value needs its own column; more distinct values than column names would
    // index past the measure's block.
    if (measureValues.size() > view.getColumnNames().size())
    {
      throw new RuntimeException("More values than names in view, need '" + measureValues.size() + "' for values " + measureValues.toString());
    }
    flushBufferTables(context);
    super.onTableProcessingCompleted(context, tabularData);
  }

  private void flushBufferTables(OlapBuilderContext context)
  {
    // Number of column names, which is the stride between one measure's block of columns and the
    // next.
    int rowToColumnValues = view.getColumnNames().size();
    for (Map.Entry<List<Comparable>, ValuesClass> entry : bufferedTables.entrySet())
    {
      List<Comparable> keyValues = entry.getKey();
      ValuesClass newValues = entry.getValue();
      CdArrayList<Comparable> rowValues = new CdArrayList<>();
      rowValues.addAll(keyValues);
      // Only a sorted view lets column names fix a pivot value's position; otherwise the position
      // comes from the sorted pivot values alone.
      newValues.addValues(rowValues, measureValues, view.isSorted() ? view.getColumnNames() : List.of(), rowToColumnValues);

      // Values are read by the column's index, which follows the union order of pass-through then
      // pivot columns.
      IOlapBuilderTableRow row = columnDef -> {
        return rowValues.getExtra(columnDef.getIndex());
      };
      if (!view.fireTableNewRow(context,
                                originalTable,
                                null,
                                rowCount,
                                row))
      {
        // When downstream refuses a row, the remaining entries are not emitted, since the buffer
        // is cleared below anyway.
        break;
      }
      rowCount++;
    }
    bufferedTables.clear();
  }

  @Override
  public void onTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
  {
    if (bufferedTables != null)
    {
      bufferedTables.clear();
    }
    super.onTableProcessingFinally(context, tabularData);
  }

  /**
   * Pivot values seen for one key, each mapped to the measure values of the first row that carried
   * it.
   */
  private static class ValuesClass
  {
    final Map<Comparable, List<Comparable>> map = new HashMap<>();

    public ValuesClass()
    {
    }

    public void addValue(Comparable rowToColumnValue, ArrayList<Comparable> measureValues)
    {
      map.putIfAbsent(rowToColumnValue, measureValues);
    }

    public void addValues(CdArrayList<Comparable> keyValues, CdSortedList<Comparable> measureValues, List<String> columnNames, int rowToColValuesSize)
    {
      int startPos = keyValues.size();

      for (Map.Entry<Comparable, List<Comparable>> entry : map.entrySet())
      {
        Comparable rowToColVal = entry.getKey();
        List<Comparable> value = entry.getValue();

        // Position of this pivot value among all distinct pivot values seen so far. A sorted view
        // emits rows before it has seen every value, so there a value named in the column names
        // takes the position of its name, which a later value does not move.
        int posRowTwoCols = columnNames.indexOf(String.valueOf(rowToColVal));
        if (posRowTwoCols < 0)
        {
          posRowTwoCols = measureValues.indexOf(rowToColVal);
        }

        for (int i = 0; i < value.size(); i++)
        {
          Comparable measureValue = value.get(i);
          // Example: with 2 pass-through values, 3 column names and a pivot value at position 2,
          // measure 1 lands at 2 + 2 + 1 × 3 = 7, the third column of the second measure block.
          keyValues.set(startPos + posRowTwoCols + i * rowToColValuesSize, measureValue);
        }
      }
    }
  }
}
