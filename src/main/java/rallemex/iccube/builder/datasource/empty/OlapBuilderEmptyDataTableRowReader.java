/*
 * Supplies a row reader with no rows. Initialization does nothing and doNextRow returns null on
 * every call, so no row is ever handed out. The reader takes its table's name, and done only
 * defers to the base class. isRowSafe answers true.
 */
package rallemex.iccube.builder.datasource.empty;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

/**
 * A reader that does nothing.<br>
 */
public class OlapBuilderEmptyDataTableRowReader
  extends OlapBuilderAbstractTableRowReader<IOlapBuilderDataTableDef<OlapBuilderEmptyConnection>, OlapBuilderEmptyConnection>
{
  protected OlapBuilderEmptyDataTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                               int maxRowCount, IOlapBuilderDataTableDef<OlapBuilderEmptyConnection> table)
  {
    // The table's name is also passed as the reader's name.
    super(context, connectionPool, maxRowCount, table, table.getName());
  }

  @Override
  public boolean isRowSafe()
  {
    return true;
  }

  @Override
  public void doInit()
  {
  }

  @Override
  public IOlapBuilderTableRow doNextRow()
  {
    // Null on every call: this reader never yields a row.
    return null;
  }

  @Override
  public void done()
  {
    super.done();
  }
}
