/*
 * Provides a data source that holds no discoverable tables, is hidden from the UI and reports its
 * type as "empty". Each createConnection call returns a new no-op OlapBuilderEmptyConnection, and
 * discovery returns an empty list. No table types are offered, cached tables are refused, and a
 * request for a discover table throws. Tables are attached directly with addTable, as
 * OlapBuilderEmptyDataTable.buildEmpty does.
 */
package rallemex.iccube.builder.datasource.empty;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A datasource with no discoverable table in it.
 */
@XmlRootElement(name = "emptyDS")
public class OlapBuilderEmptyDataSource
  extends OlapBuilderBaseDataSource<OlapBuilderEmptyConnection>
{
  /**
   * Public no-arg constructor that JAXB uses when unmarshalling an emptyDS element.
   */
  public OlapBuilderEmptyDataSource()
  {
  }

  protected OlapBuilderEmptyDataSource(String preName)
  {
    // Appends "-EMPTY-DS" to the prefix; buildEmpty("Sales") passes "Sales-EmptyDSource", so the
    // base class receives "Sales-EmptyDSource-EMPTY-DS".
    super(preName + "-EMPTY-DS");
  }

  @Override
  public boolean isExcludedFromUI()
  {
    return true;
  }

  @Override
  protected String getReportDataSourceType()
  {
    return "empty";
  }

  @Override
  protected String getReportDataSourceTypeCaption()
  {
    return "Empty";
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
    // Returns null rather than an empty list, so callers must check for null.
    return null;
  }

  @Override
  public OlapBuilderEmptyConnection createConnection(OlapRuntimeContext context, boolean forceRefresh)
  {
    // forceRefresh and the context are ignored; each call yields a fresh no-op connection.
    return new OlapBuilderEmptyConnection<>(this);
  }

  @Override
  public OlapBuilderBaseDataTable<OlapBuilderEmptyConnection> createEmptyDiscoverTable(String tableName)
  {
    // Discovery is unsupported here (see isDiscoverTablesSupported), so reaching this is treated
    // as a programming error.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public List<String> discoverAllTablesNames(OlapBuilderEmptyConnection openedConnection,
                                             boolean filterSystemSchemas, @Nullable String filter)
  {
    // No tables to list, whatever the filter or schema flag.
    return Collections.emptyList();
  }

  @Override
  public boolean acceptCachedTable()
  {
    return false;
  }
}
