/*
 * Provides a named table that has no rows and is bound to the empty data source and connection.
 * Its cache, restore and offline-read hooks return null, and its decorating hooks return the
 * reader they were given unchanged. The full-table reader is an
 * OlapBuilderEmptyDataTableRowReader, which returns no rows. buildEmpty links a new table and a
 * new empty data source to each other, while EMPTY_FOR_TEST is one shared instance built without a
 * data source.
 */
package rallemex.iccube.builder.datasource.empty;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.validation.OlapBuilderBaseDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * A table without rows; does not work, except for name.
 */
@XmlRootElement(name = "emptyDatatable")
public class OlapBuilderEmptyDataTable
  extends OlapBuilderBaseDataTable<OlapBuilderEmptyConnection>
{
  /**
   * Shared instance named "FOR TEST"; unlike buildEmpty it is never given a data source.
   */
  public static final OlapBuilderEmptyDataTable EMPTY_FOR_TEST = new OlapBuilderEmptyDataTable("FOR TEST");

  /**
   * Private no-arg constructor that JAXB uses when unmarshalling an emptyDatatable element.
   */
  private OlapBuilderEmptyDataTable()
  {
  }

  protected OlapBuilderEmptyDataTable(String name)
  {
    super(name);
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    return "Empty Table";
  }

  @Override
  public boolean isNameReadOnly()
  {
    // The name stays editable, the one property this table really supports.
    return false;
  }

  @Override
  @Nullable
  protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext context)
  {
    // There is no cached data, so no cache reader is created.
    return null;
  }

  @Override
  protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext context, IOlapBuilderTableRowReader reader)
  {
    // Adds no cache layer; the caller's reader comes back unchanged. The backup and offline-write
    // hooks below do the same.
    return reader;
  }

  @Override
  protected IOlapBuilderTableRowReader decorateRowReaderForBackup(OlapBuilderContext context, IOlapBuilderTableRowReader reader,
                                                                  boolean tablePartition)
  {
    return reader;
  }

  @Override
  @Nullable
  protected IOlapBuilderTableRowReader createRowReaderForRestore(OlapBuilderContext context, boolean tablePartition)
  {
    // No backup exists to restore, so there is no reader whatever tablePartition is.
    return null;
  }

  @Override
  protected IOlapBuilderTableRowReader decorateRowReaderForOfflineWrite(
    OlapBuilderContext context, IOlapBuilderTableRowReader reader)
  {
    return reader;
  }

  @Override
  protected IOlapBuilderTableRowReader createRowReaderForOfflineRead(OlapBuilderContext context,
                                                                     @Nullable IOlapBuilderTablePartitionKey partitionKey)
  {
    // No offline data, for any partition key or for none.
    return null;
  }

  @Override
  protected IOlapBuilderTableRowReader<OlapBuilderEmptyConnection> doCreateFullTableRowReader(
    OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount)
  {
    // maxRowCount is passed through, but the reader ends before any row.
    return new OlapBuilderEmptyDataTableRowReader(context, connectionPool, maxRowCount, this);
  }

  @Override
  public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderEmptyConnection>, IOlapBuilderDataTableDef<OlapBuilderEmptyConnection>> getValidator()
  {
    return new OlapBuilderBaseDataTableValidator<>();
  }

  public static OlapBuilderEmptyDataTable buildEmpty(String name)
  {
    // For name "Sales" the table is "Sales-EmptyDTable", and the data source's constructor turns
    // "Sales-EmptyDSource" into "Sales-EmptyDSource-EMPTY-DS".
    OlapBuilderEmptyDataTable td = new OlapBuilderEmptyDataTable(name + "-EmptyDTable");
    OlapBuilderEmptyDataSource ds = new OlapBuilderEmptyDataSource(name + "-EmptyDSource");

    // Links both ways: the table points at its source, and the source lists the table.
    td.setDataSource(ds);
    ds.addTable(td);

    return td;
  }
}
