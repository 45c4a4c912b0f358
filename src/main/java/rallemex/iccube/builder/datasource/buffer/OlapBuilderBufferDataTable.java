/*
 * Table whose rows live in an in-memory list instead of being read from a source. addRow copies
 * the selected columns of an incoming row into a new row array sized by the highest column index.
 * Readers made by doCreateFullTableRowReader walk that same list, and sizeOf estimates memory by
 * adding the table, list and row sizes.
 */
package rallemex.iccube.builder.datasource.buffer;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderBufferDataTable
    extends OlapBuilderBaseDataTable<OlapBuilderBufferConnection>
{
  /**
   * Shallow size of this class, computed on the first sizeOf call and then shared by all
   * instances; -1 means not yet computed.
   */
  private static long SHALLOW_SIZE_OF = -1;

  private final ArrayList<OlapBuilderBufferDataTableRow> buffer = new ArrayList<>();

  public OlapBuilderBufferDataTable(String id, String tableName, List<IOlapBuilderDataColumnDef> columns)
  {
    this(id, tableName, columns, null);
  }

  public OlapBuilderBufferDataTable(String id, String tableName, List<IOlapBuilderDataColumnDef> columns,
      @Nullable OlapIncrementalLoadStrategy strategy)
  {
    super(tableName, columns);
    setIncrementalLoadStrategy(strategy);
    setId(id);
  }

  @Override
  protected IOlapBuilderTableRowReader<OlapBuilderBufferConnection> doCreateFullTableRowReader(OlapBuilderContext context,
      OlapBuilderConnectionPool connectionPool, int maxRowCount)
  {
    // The reader receives the live list, not a copy.
    return new OlapBuilderBufferDataTableRowReader(context, connectionPool, maxRowCount, this, buffer);
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    return "Buffer Table";
  }

  public int size()
  {
    return buffer.size();
  }

  public long sizeOf()
  {
    // shallowSizeOf
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    // shallowSizeOf(buffer)
    size += CdRamUsageEstimator.shallowSizeOfEx(buffer);
    for (OlapBuilderBufferDataTableRow row : buffer)
    {
      size += row.sizeOf();
    }

    return size;
  }

  public void addRow(IOlapBuilderTableRow data)
  {
    // be sure the row size can contain all the column index of the table !
    List<IOlapBuilderDataColumnDef> cols = getSelectedColumns();
    int colsSize = cols.size();
    // Cells are placed by column index, not by position in the selected list, so the array must
    // reach the largest index. For example, indexes 0, 3 and 5 give a row of 6 slots, and slots 1,
    // 2 and 4 stay null. With no selected columns, maxIndex stays -1 and the row has no slots.
    int maxIndex = -1;
    for (IOlapBuilderDataColumnDef col : cols)
    {
      int colIndex = col.getIndex();
      if (colIndex > maxIndex)
      {
        maxIndex = colIndex;
      }
    }

    int rowSize = maxIndex + 1;
    OlapBuilderBufferDataTableRow row = new OlapBuilderBufferDataTableRow(rowSize);
    buffer.add(row);
    for (int ii = 0; ii < colsSize; ii++)
    {
      IOlapBuilderDataColumnDef column = cols.get(ii);
      Comparable cell = data.getJavaNativeDataValue(column);
      row.put(column, cell);
    }
  }

  public boolean hasData()
  {
    return !buffer.isEmpty();
  }

  public void clearData()
  {
    buffer.clear();
  }

  public List<OlapBuilderBufferDataTableRow> getData()
  {
    // Returns the internal list itself, so changes made by callers change the table's buffer.
    return buffer;
  }

  @Nullable
  @Override
  protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext context)
  {
    // No reader is offered for reading this table from a table cache, and
    // decorateRowReaderForTableCache below returns the given reader unchanged.
    return null;
  }

  @Override
  protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext context,
      IOlapBuilderTableRowReader reader)
  {
    return reader;
  }
}
