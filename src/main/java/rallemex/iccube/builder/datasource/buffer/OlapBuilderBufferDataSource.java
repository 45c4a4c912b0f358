/*
 * Data source for in-memory buffers that is hidden from the UI, reports type "buffer", supports no
 * table discovery and refuses cached tables. Each createConnection call returns a new
 * OlapBuilderBufferConnection and ignores the context and refresh flag.
 */
package rallemex.iccube.builder.datasource.buffer;

import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderBufferDataSource
    extends OlapBuilderBaseDataSource<OlapBuilderBufferConnection>
{
  @Override
  public boolean isExcludedFromUI()
  {
    return true;
  }

  @Override
  protected String getReportDataSourceType()
  {
    return "buffer";
  }

  @Override
  protected String getReportDataSourceTypeCaption()
  {
    return "Buffer";
  }

  @Override
  public boolean isDiscoverTablesSupported()
  {
    return false;
  }

  @Override
  @Nullable
  public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes()
  {
    // Returns null rather than an empty list, so callers must handle the nullable result.
    return null;
  }

  @Override
  public OlapBuilderBufferConnection createConnection(OlapRuntimeContext context,
      boolean forceRefresh)
  {
    return new OlapBuilderBufferConnection(this);
  }

  @Override
  public boolean acceptCachedTable()
  {
    return false;
  }
}
