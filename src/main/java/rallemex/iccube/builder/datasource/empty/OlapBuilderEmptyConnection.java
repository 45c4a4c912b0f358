/*
 * Stands in for a connection to the empty data source. Opening and closing do no work, and
 * isClosed answers false before and after close. The constructor only passes the data source to
 * the base class.
 */
package rallemex.iccube.builder.datasource.empty;

import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

/**
 * A connection that does nothing and is never closed.
 */
public class OlapBuilderEmptyConnection<DATASOURCE extends OlapBuilderBaseDataSource>
  extends OlapBuilderAbstractConnection<DATASOURCE>
{
  public OlapBuilderEmptyConnection(DATASOURCE dataSource)
  {
    super(dataSource);
  }

  @Override
  protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException
  {
  }

  @Override
  protected void onClose()
  {
  }

  @Override
  public boolean isClosed()
  {
    return false;
  }
}
