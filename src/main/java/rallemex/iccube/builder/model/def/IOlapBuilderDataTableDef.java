package rallemex.iccube.builder.model.def;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.goodies.incrload.IncrLoadMarker;
import rallemex.iccube.olap.goodies.incrload.IncrLoadTableSavePoint;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Table of a data source: its columns, the readers of its rows and the listeners told of each row
 * read; validated under its data source.
 */
public interface IOlapBuilderDataTableDef<CONNECTION extends IOlapBuilderConnection> extends IOlapBuilderTabularDataDef, IOlapBuilderValidationEnabled<IOlapBuilderDataSource<CONNECTION>, IOlapBuilderDataTableDef<CONNECTION>> {

  /**
   * Position of each column by name, e.g. [a, b] gives a=0, b=1.
   */
  static Map<String, Integer> createAllColumnsPositions(List<IOlapBuilderDataColumnDef> columns) {
    // A repeated name keeps the position of its last occurrence, e.g. [a, b, a] gives a=2, b=1.
    Map<String, Integer> positions = new HashMap<>();
    for (int ii = 0; ii < columns.size(); ii++) {
      positions.put(columns.get(ii).getName(), ii);
    }
    return positions;
  }

  /**
   * Position of each column of the table by name.
   */
  default Map<String, Integer> createAllColumnsPositions() {
    // Positions index getAllColumns, so they can differ from the positions used by
    // getSelectedColumn.
    return createAllColumnsPositions(getAllColumns());
  }

  @Override
  default boolean isView() {
    // Tables never answer true here; views override it to answer true.
    return false;
  }

  void setName(String name);

  void setDescription(String description);

  IOlapBuilderDataSource<CONNECTION> getDataSource();

  void setDataSource(IOlapBuilderDataSource dataSource);

  String getFileName();

  boolean isDiscoveredInDataSource();

  /**
   * Whether the column types read from the data source are checked against the defined ones;
   * sources without typing have none to check.
   */
  default boolean requiresTableTypeCheck() {
    return !getDataSource().hasNoTyping();
  }

  boolean notCacheInIncrementalLoad();

  void setAllColumns(List<IOlapBuilderDataColumnDef> columns);

  /**
   * Whether the columns must be discovered again when this table is replaced by the given
   * (updated) definition; by default when it reads another table.
   */
  default boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
    // Compares names only, so two tables both without a name count as the same table.
    return !Objects.equals(getName(), newTable.getName());
  }

  /**
   * Writes rows back to the table: the rows of toInsert are added and those of toUpdate updated,
   * both keyed by the values of the key columns. Only tables of a writable data source support it.
   */
  default void updateOrInsert(OlapRuntimeContext runtimeContext, List<IOlapBuilderDataColumnDef> cacheKeyColumns, List<IOlapBuilderDataColumnDef> cacheValueColumns, Map<List<Comparable>, List<Comparable>> toInsert, Map<List<Comparable>, List<Comparable>> toUpdate, int maxBatchSize) throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    // The default throws CdProgrammingException on every call, whatever the maps hold, even when
    // both are empty.
    throw new CdProgrammingException("Not supported");
  }

  IOlapBuilderDataColumnDef getSelectedColumn(int pos);

  IOlapBuilderDataColumnDef getSelectedColumn(String name);

  /**
   * -1 when there is no limit.
   */
  int getRowLimit();

  // Listeners

  void forEachListener(CdAction<IOlapBuilderTableListener> action);

  /**
   * Lets the caller tell whether any listener is there to be told of the rows.
   */
  boolean hasListeners();

  boolean hasPostOrderListener();

  void preInit(OlapBuilderContext context);

  void init(OlapBuilderContext context);

  void onTableRowProcessingStarted(OlapBuilderContext context);

  void onNewRow(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow data);

  void onNewRows(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, List<IOlapBuilderTableRow> rows, int batchRowOffset);

  /**
   * Called per partition key; the overload below takes no key.
   */
  void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTablePartitionKey tablePartitionKey);

  void onTableRowsProcessingCompleted(OlapBuilderContext context);

  void onTableProcessingCompleted(OlapBuilderContext context);

  void onTableProcessingFinally(OlapBuilderContext context);

  // Readers

  List<IOlapBuilderTableRowReader> createRowReaders(OlapBuilderContext context, OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy, OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions, int maxRowCount);

  // Incremental load and partitioning

  @Nullable String getIncrementalLoadColumnName();

  /**
   * The marker is built from the save point of the previous incremental load.
   */
  IncrLoadMarker createIncrLoadMarker(IncrLoadTableSavePoint savePoint);

  boolean hasTablePartitioning();

  /**
   * Full partitioning column name, which may hold a table part; the two X methods below split it.
   */
  @Nullable String getPartitioningColumnName();

  /**
   * Column part of the partitioning column name ("table& &column" gives "column").
   */
  @Nullable String getPartitioningColumnNameX();

  /**
   * Table part of the partitioning column name, null when there is none.
   */
  @Nullable String getPartitioningColumnNameTableX();
}
