/*
 * Reader that returns rows from a list one at a time. doNextRow returns each row up to a limit
 * fixed at construction and then returns null to mark the end.
 */
package rallemex.iccube.builder.datasource.buffer;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.List;

public class OlapBuilderBufferDataTableRowReader
    extends OlapBuilderAbstractTableRowReader<OlapBuilderBufferDataTable, OlapBuilderBufferConnection>
{
  private final List<? extends IOlapBuilderTableRow> buffer;
  private final int size;
  /**
   * Index of the next row to return; it starts at 0 as the field default.
   */
  private int idx;

  public OlapBuilderBufferDataTableRowReader(OlapBuilderContext context,
      OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderBufferDataTable table,
      List<? extends IOlapBuilderTableRow> buffer)
  {
    super(context, connectionPool, maxRowCount, table, table.getName());
    this.buffer = buffer;
    // A negative maxRowCount means no limit; for example, maxRowCount 10 over 25 rows reads 10,
    // while -1 reads all 25.
    this.size = maxRowCount >= 0 ? Math.min(maxRowCount, buffer.size()) : buffer.size();
  }

  @Override
  public void doInit()
  {
    // nothing to initialize
  }

  @Override
  public boolean isRowSafe()
  {
    return true;
  }

  @Override
  public IOlapBuilderTableRow doNextRow()
  {
    if (idx < size)
    {
      return buffer.get(idx++);
    }
    return null;
  }

  @Override
  public void done()
  {
    super.done();
  }
}
