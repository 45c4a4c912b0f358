/*
 * Connection for buffer data sources whose open and close hooks do no work, so opening and closing
 * only change the open flag kept by the base connection.
 */
package rallemex.iccube.builder.datasource.buffer;

import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

public class OlapBuilderBufferConnection
    extends OlapBuilderAbstractConnection<OlapBuilderBufferDataSource>
{
  public OlapBuilderBufferConnection(OlapBuilderBufferDataSource dataSource)
  {
    super(dataSource);
  }

  @Override
  protected void onOpen(OlapRuntimeContext context)
      throws OlapBuilderErrorException
  {
    // nothing to open
  }

  @Override
  protected void onClose()
  {
    // nothing to close
  }
}
