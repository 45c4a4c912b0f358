/*
 * Buffers every incoming row, sorts the buffer when the table ends and replays it downstream in
 * that order, leaving the ordering to subclasses through sort. onProcessingInit maps each view
 * column to the underlying column of the same name, onNewRow copies values into buffered rows
 * keyed by view column, and onTableProcessingCompleted sorts and fires them, numbering rows from
 * zero. onTableProcessingFinally drops the buffer, so each run needs onProcessingInit again.
 */
package rallemex.iccube.builder.model.impl.view.sort;

import rallemex.common.utils.CdClassUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseSingleTableDataView;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderBaseSortDataViewLogic<VIEW extends OlapBuilderBaseSingleTableDataView>
    extends OlapBuilderSingleTableDataViewLogic<VIEW>
{
  /**
   * Guards the buffer list that onNewRow appends to.
   */
  private final Object LOCK = new Object();

  private List<OlapBuilderBufferDataTableRow> bufferTableRows;
  private IOlapBuilderTabularDataDef originalTable;
  /**
   * Underlying column for each view column at the same index, so onNewRow needs no name lookup per
   * row.
   */
  private List<IOlapBuilderDataColumnDef> underlyingColumnDefs;


  protected OlapBuilderBaseSortDataViewLogic(VIEW view)
  {
    super(view);
  }

  @Override
  protected void onProcessingInit(OlapBuilderContext context)
  {
    super.onProcessingInit(context);
    bufferTableRows = new ArrayList<>();
    originalTable = null;
    underlyingColumnDefs = new ArrayList<>();
    IOlapBuilderTabularDataDef underlying = ((OlapBuilderBaseSingleTableDataView) view).getDirectUnderlying();
    List<IOlapBuilderDataColumnDef> underlyingSelectedColumns = underlying.getSelectedColumns();
    List<IOlapBuilderDataColumnDef> viewSelectedColumns = ((OlapBuilderBaseSingleTableDataView) view).getSelectedColumns();

    for (int cc = 0; cc < viewSelectedColumns.size(); cc++)
    {
      IOlapBuilderDataColumnDef viewColumnDef = viewSelectedColumns.get(cc);
      // same position as the view's selected columns
      IOlapBuilderDataColumnDef underlyingColumnDef = OlapBuilderDataColumn.lookupColumn(underlyingSelectedColumns, viewColumnDef.getName());
      underlyingColumnDefs.add(underlyingColumnDef);
    }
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
    List<IOlapBuilderDataColumnDef> viewSelectedColumns = ((OlapBuilderBaseSingleTableDataView) view).getSelectedColumns();
    // Rows are stored under the view's column definitions, which are what sort implementations
    // compare on.
    OlapBuilderBufferDataTableRow row = new OlapBuilderBufferDataTableRow(viewSelectedColumns.size());

    for (int cc = 0; cc < viewSelectedColumns.size(); cc++)
    {
      IOlapBuilderDataColumnDef viewColumnDef = viewSelectedColumns.get(cc);
      IOlapBuilderDataColumnDef underlyingColumnDef = underlyingColumnDefs.get(cc);

      row.put(viewColumnDef, data.getJavaNativeDataValue(underlyingColumnDef));
    }
    // Remembered for the replay, which passes it with every emitted row.
    this.originalTable = originalTable;

    synchronized (LOCK)
    {
      bufferTableRows.add(row);
    }

    return true;
  }

  @Override
  public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
  {
    // An empty table fires nothing but still completes the base processing.
    if(!bufferTableRows.isEmpty())
    {
      List<OlapBuilderBufferDataTableRow> rows = sort(bufferTableRows);
      for (int i = 0; i < rows.size(); i++)
      {
        OlapBuilderBufferDataTableRow row = rows.get(i);
        // The position in the sorted list becomes the row number; a false return from downstream
        // stops the replay.
        if (!((OlapBuilderBaseSingleTableDataView) view).fireTableNewRow(context, originalTable, null, i, row))
        {
          break;
        }
      }
    }
    super.onTableProcessingCompleted(context, tabularData);
  }

  /**
   * Receives the full buffer and returns the rows in output order; the result may be the same list
   * sorted in place.
   */
  protected abstract List<OlapBuilderBufferDataTableRow> sort(List<OlapBuilderBufferDataTableRow> bufferTableRows);

  @Override
  public void onTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
  {
    if (bufferTableRows != null)
    {
      // Releasing the buffer frees the rows held for this run; onProcessingInit allocates a new
      // one.
      bufferTableRows = null;
    }
    super.onTableProcessingFinally(context, tabularData);
  }

  /**
   * Builds view copies of every underlying selected column, or an empty list when there is no
   * underlying table.
   */
  @NotNull
  protected List<IOlapBuilderDataColumnDef> getSelectedColumnsFromUnderlying()
  {
    List<IOlapBuilderDataColumnDef> selected = new ArrayList<>();
    IOlapBuilderTabularDataDef underlying = ((OlapBuilderBaseSingleTableDataView) view).getDirectUnderlying();
    if (underlying != null)
    {
      for (IOlapBuilderDataColumnDef columnDef : underlying.getSelectedColumns())
      {
        selected.add(columnDef.duplicateForView(null));
      }
    }
    return selected;
  }

  /**
   * Sorts in place by the given columns in order, the first unequal column deciding; true for
   * sortOrder means descending, and a null column list leaves the rows as they are.
   */
  protected static void sortColumns(List<OlapBuilderBufferDataTableRow> bufferTableRows, @Nullable List<IOlapBuilderDataColumnDef> sortingCols, boolean sortOrder)
  {
    if(sortingCols != null)
    {
      bufferTableRows.sort((o1, o2) -> {
        for (int i = 0; i < sortingCols.size(); i++)
        {
          IOlapBuilderDataColumnDef columnDef = sortingCols.get(i);
          Comparable v1 = o1.getJavaNativeDataValue(columnDef);
          Comparable v2 = o2.getJavaNativeDataValue(columnDef);

          int val = CdClassUtils.compareTo(v1, v2);
          if (val != 0)
          {
            // Example: rows (1, 5) and (1, 3) tie on the first column and differ on the second, so
            // ascending puts (1, 3) first and descending negates the result to put (1, 5) first.
            return sortOrder ? -val : val;
          }
        }
        // List.sort is stable, so rows equal on every sorting column keep their arrival order.
        return 0;
      });
    }
  }
}
