/*
 * Reads the rows of a table or view by attaching a listener to the tabular data and running its
 * underlying tables through OlapBuilderTableProcessingHelper. The listener hands each row to a
 * predicate that decides whether reading goes on. browseTabularData uses that predicate to fill
 * one page of rows, converting values when asked. readTabularData instead forwards rows to a
 * caller's visitor with an optional row cap. Both public entry points first resolve view columns
 * when a schema is given, and they set up builder load executors around the read and release them
 * in a finally block.
 */
package rallemex.iccube.builder.executor.common;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.iccube.builder.model.impl.browsing.OlapBuilderBrowsingDataTableInfo;
import rallemex.iccube.builder.model.impl.browsing.OlapBuilderBrowsingDataTableInfoWithPredicate;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTableRow;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTableRows;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderTableHelper {

  /**
   * The constructor is private, so this abstract class can never be instantiated or subclassed and
   * only serves its static helpers.
   */
  private OlapBuilderTableHelper() {
  }

  public static OlapBuilderBaseDataTableRows browseTabularData(
      OlapEngineRequestContext engineRequestContext, @Nullable String snapshot,
      OlapBuilderConnectionPool connectionPool, @Nullable IOlapBuilderSchemaDef schemaDef,
      IOlapBuilderTabularDataDef tabularData, boolean convertValues, int pageSize, int pageNumber) {
    // Resolving the view's columns against the schema must come before getSelectedColumns below.
    // Without a schema the view is read as it stands.
    if (schemaDef != null && tabularData instanceof final IOlapBuilderDataViewDef viewDef) {
      OlapBuilderSchemaMain.solveViewsColumnsBestEffortUI(true, schemaDef, viewDef);
    }

    final List<IOlapBuilderDataColumnDef> columns = tabularData.getSelectedColumns();
    // With no selected columns, an empty row set is returned before any executor, connection or
    // listener is touched.
    if (columns.isEmpty()) {
      return new OlapBuilderBaseDataTableRows(tabularData, Collections.emptyList());
    }

    final OlapBuilderBrowsingDataTableInfo tabularDataBrowsingInfo =
        new OlapBuilderBrowsingDataTableInfo(tabularData, pageSize, pageNumber);
    final TableListener tabularDataProcessor = new TableListener(tabularData,
        new Predicate<IOlapBuilderTableRow>() {
          // Counts every row this predicate stores, starting at 1, so the third row passed to
          // onRowBrowsed is numbered 3.
          int rowNb = 1;

          @Override
          public boolean test(final IOlapBuilderTableRow row) {
            // Once the browsing info reports done, returning false makes the listener clear its
            // reading flag and stop the read.
            if (tabularDataBrowsingInfo.isDone()) {
              return false;
            }

            // Values are stored positionally, in the same order as the selected columns.
            final Object[] values = new Object[columns.size()];
            for (int idx = 0; idx < columns.size(); idx++) {
              final IOlapBuilderDataColumnDef column = columns.get(idx);

              final Object nativeValue = row.getJavaNativeDataValue(column);
              // Only non-null scalar values are converted, and only when convertValues is set.
              // Nulls and array columns keep their native value.
              if (nativeValue != null && convertValues && !column.isArray()) {
                // convert through the column type converter
                values[idx] = column.getType().getTypeConverter()
                    .toJavaNativeValue(column.getName(), nativeValue);
              } else {
                values[idx] = nativeValue;
              }
            }

            // stop table reading if page is full
            tabularDataBrowsingInfo.onRowBrowsed(new OlapBuilderBaseDataTableRow(rowNb++, values));
            // Returns false as soon as this row completes the page, so no further row is
            // requested.
            return !tabularDataBrowsingInfo.isDone();
          }
        });

    try {
      // Executors are set up before the read, and the finally block releases them even when
      // reading throws.
      engineRequestContext.setupBuilderLoadExecutors(true);

      readTabularDataEx(engineRequestContext, schemaDef, snapshot, connectionPool, tabularData,
          tabularDataBrowsingInfo, tabularDataProcessor);

      // The result holds only the rows the browsing info kept, not every row read.
      return new OlapBuilderBaseDataTableRows(tabularData, tabularDataBrowsingInfo.getRows());
    } finally {
      engineRequestContext.releaseBuilderLoadExecutors(true);
    }
  }

  /**
   * Reads tabular data.
   *
   * @param visitor Row visitor
   */
  public static boolean readTabularData(OlapEngineRequestContext engineRequestContext,
      @Nullable String snapshot, OlapBuilderConnectionPool connectionPool,
      @Nullable IOlapBuilderSchemaDef schemaDef, IOlapBuilderTabularDataDef tabularData,
      Predicate<IOlapBuilderTableRow> visitor) {
    // Delegates with maxRows set to -1.
    return readTabularData(engineRequestContext, snapshot, connectionPool, schemaDef, tabularData,
        visitor, -1);
  }

  public static boolean readTabularData(OlapEngineRequestContext engineRequestContext,
      @Nullable String snapshot, OlapBuilderConnectionPool connectionPool,
      @Nullable IOlapBuilderSchemaDef schemaDef, IOlapBuilderTabularDataDef tabularData,
      Predicate<IOlapBuilderTableRow> visitor, int maxRows) {
    if (schemaDef != null && tabularData instanceof final IOlapBuilderDataViewDef viewDef) {
      OlapBuilderSchemaMain.solveViewsColumnsBestEffortUI(true, schemaDef, viewDef);
    }

    // The browsing info wraps the visitor and maxRows, and it is itself the predicate handed to
    // the listener.
    final OlapBuilderBrowsingDataTableInfoWithPredicate tabularDataBrowsingInfo =
        new OlapBuilderBrowsingDataTableInfoWithPredicate(tabularData, visitor, maxRows);
    final TableListener tabularDataProcessor =
        new TableListener(tabularData, tabularDataBrowsingInfo);

    try {
      engineRequestContext.setupBuilderLoadExecutors(true);

      // Returns the listener's reading flag, which is true only if processing started and neither
      // cancellation nor the predicate stopped it.
      return readTabularDataEx(engineRequestContext, schemaDef, snapshot, connectionPool,
          tabularData, tabularDataBrowsingInfo, tabularDataProcessor);
    } finally {
      engineRequestContext.releaseBuilderLoadExecutors(true);
    }
  }

  private static boolean readTabularDataEx(OlapEngineRequestContext engineRequestContext,
      IOlapBuilderSchemaDef schemaDef, @Nullable String snapshot,
      OlapBuilderConnectionPool connectionPool, IOlapBuilderTabularDataDef tabularData,
      IOlapBuilderBrowsingDataTableInfo tabularDataBrowsingInfo,
      TableListener tabularDataProcessor) {
    // The listener is attached before processing and detached in finally, so a failed read does
    // not leave it registered on the tabular data.
    tabularData.addListener(tabularDataProcessor);
    try {
      // The post-order policy is fixed here whatever the caller does.
      final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy =
          OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
      final List<IOlapBuilderDataTableDef> tables = tabularData.getUnderlyingTables();

      // Built without a snapshot, the context has offline mode OFF; with one it reads from that
      // snapshot.
      final BuilderContext context = new BuilderContext(engineRequestContext, schemaDef, snapshot);
      // onBuildStarted is called only when a snapshot is named.
      if (snapshot != null) {
        context.onBuildStarted();
      }

      OlapLoggers.BUILDER.debug("read tabular data [" + tabularData.getName() + "]"
          + " process tables : [ "
          + tables.stream().map(t -> t.getName() + ":" + t.getDepth())
          .collect(Collectors.joining(", ")) + " ]");

      OlapBuilderTableProcessingHelper.processTables(context, connectionPool,
          processingSchedulingPolicy, tables, null, tabularDataBrowsingInfo);

      // Stays false if the listener never received onTableProcessingStarted.
      return tabularDataProcessor.reading;
    } finally {
      tabularData.removeListener(tabularDataProcessor);
    }
  }


  /**
   * Builds a table-processing context whose load params set offline mode READ for a named snapshot
   * and OFF otherwise, passing the snapshot name through.
   */
  private static class BuilderContext extends OlapBuilderContext {
    public BuilderContext(OlapEngineRequestContext requestContext, IOlapBuilderSchemaDef schemaDef,
        @Nullable String snapshot) {
      super(requestContext, new OlapEngineLoadSchemaParams(null, false, -1, -1,
          snapshot == null ? OlapEngineOfflineMode.OFF : OlapEngineOfflineMode.READ, snapshot, false),
          OlapBuilderContextMode.TABLE_PROCESSING, null, null, schemaDef);
    }
  }

  /**
   * Bridges table-processing callbacks to a row predicate and records in the reading flag whether
   * processing is still running.
   */
  private static class TableListener extends OlapBuilderAbstractTableListener {
    @Nullable
    private final OlapBuilderBaseDataView view;
    private final Predicate<IOlapBuilderTableRow> visitor;

    private boolean reading;

    private TableListener(IOlapBuilderTabularDataDef tabularData,
        Predicate<IOlapBuilderTableRow> visitor) {
      // The view is kept only when the tabular data is an OlapBuilderBaseDataView. Other kinds of
      // data leave it null.
      this.view =
          tabularData instanceof final OlapBuilderBaseDataView view ? view : null;
      this.visitor = visitor;
    }

    @Override
    public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
      // Post-order listening is delegated to the view with the given cycle detector. Data that is
      // not such a view reports false.
      return this.view != null && this.view.hasPostOrderListener(cycleDetector);
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context,
        IOlapBuilderTabularDataDef tabularData) {
      // Marks that processing began, which is what readTabularDataEx reports unless a later row
      // stops the read.
      this.reading = true;
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context,
        IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData,
        List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition,
        int rowNb, IOlapBuilderTableRow row) {
      // Cancellation is checked before the visitor, so once the context is cancelling, no row
      // reaches the visitor.
      if (context.isCancelling()) {
        // end reading
        this.reading = false;
        return false;
      }

      // A false predicate result stops the read, whether it comes from a full page, a row cap or
      // the caller's visitor.
      if (!this.visitor.test(row)) {
        // filter stop reading by predicate
        this.reading = false;
        return false;
      }

      // Returning true asks for the next row.
      return true;
    }
  }
}
