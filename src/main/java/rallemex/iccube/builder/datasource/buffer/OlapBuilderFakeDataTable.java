/*
 * Placeholder table that holds only an id, a name and columns. Requests for row readers get an
 * empty list, so nothing is read for it. Asking for a full-table reader, or invoking any of the
 * row-processing callbacks, throws a RuntimeException marked as an internal error, so those paths
 * fail loudly if reached.
 */
package rallemex.iccube.builder.datasource.buffer;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A pure fake table class to handle the incremental load
 */
public class OlapBuilderFakeDataTable
    extends OlapBuilderBaseDataTable<IOlapBuilderConnection>
{
  public OlapBuilderFakeDataTable(String id, String tableName, List<IOlapBuilderDataColumnDef> columns)
  {
    super(tableName, columns);

    setId(id);
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    return "Fake Table (Incr. Load)";
  }

  @Override
  protected List<IOlapBuilderTableRowReader> doCreateRowReaders(OlapBuilderContext context,
      OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
      OlapBuilderConnectionPool connectionPool,
      @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions,
      int maxRowCount)
  {
    // Returns an empty, mutable list rather than a reader over no rows, so a caller looping over
    // the readers does no work for this table.
    return new ArrayList<>();
  }

  @Override
  protected IOlapBuilderTableRowReader<IOlapBuilderConnection> doCreateFullTableRowReader(OlapBuilderContext context,
      OlapBuilderConnectionPool connectionPool, int maxRowCount)
  {
    // Unlike doCreateRowReaders, this path has no empty result to offer, so it fails instead of
    // returning a reader.
    throw new RuntimeException("internal error : unexpected fake table usage");
  }

  @Override
  public void onTableRowProcessingStarted(OlapBuilderContext context)
  {
    // Each throwing callback carries its own tag in the message, such as processing-started or
    // new-rows, so the error text alone shows which callback was reached.
    throw new RuntimeException("internal error : unexpected fake table usage (processing-started)");
  }

  @Override
  public void onNewRow(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb,
      IOlapBuilderTableRow data)
  {
    throw new RuntimeException("internal error : unexpected fake table usage (new-row)");
  }

  @Override
  public void onNewRows(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, List<IOlapBuilderTableRow> rows,
      int batchRowOffset)
  {
    throw new RuntimeException("internal error : unexpected fake table usage (new-rows)");
  }

  @Override
  public void onTableProcessingCompleted(OlapBuilderContext context)
  {
    throw new RuntimeException("internal error : unexpected fake table usage (processing-completed)");
  }

  @Override
  public void onTableProcessingFinally(OlapBuilderContext context)
  {
    throw new RuntimeException("internal error : unexpected fake table usage (processing-finally)");
  }
}
