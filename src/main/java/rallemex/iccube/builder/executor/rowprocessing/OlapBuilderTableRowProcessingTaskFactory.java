/*
 * Reads rows from one table partition through a row reader, groups them into batches and wraps
 * each batch in a processing task handed out by next. init resets the counters and starts the
 * reader, next yields tasks until it returns null, and done closes the reader and fires the
 * completion callbacks. A shared row counter and timestamps drive a progress report every 100,000
 * rows and a final read-completed report to the table processing info. done notifies completion
 * either per partition, for a partitioned facts table, or once for the whole table when the table
 * info says its last reader has finished.
 */
package rallemex.iccube.builder.executor.rowprocessing;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableResolvedRow;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRowBatch;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.executor.common.OlapBuilderTableProcessingInfo;
import rallemex.iccube.builder.executor.rowprocessing.task.OlapBuilderTableBatchRowProcessingTask;
import rallemex.iccube.builder.executor.rowreading.OlapBuilderTableRowReadingTaskInfo;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Produce and manage the row processing task.
 */
public class OlapBuilderTableRowProcessingTaskFactory<CONNECTION extends IOlapBuilderConnection>
        implements IOlapThreadPoolExecutorTaskFactory {
    /**
     * Progress interval in rows; as a double, count % PERIOD_ROW_COUNT is computed in floating
     * point, so for example count 200000 gives 0 and triggers a report.
     */
    private static final double PERIOD_ROW_COUNT = 100_000d;

    private final OlapBuilderContext context;
    @Nullable
    private final IOlapBuilderBrowsingDataTableInfo browsingInfo;
    private final IOlapBuilderTableRowReader<CONNECTION> rowReader;
    private final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy;
    private final IOlapBuilderDataTableDef<CONNECTION> table;
    private final OlapBuilderTableProcessingInfo tableInfo;
    /**
     * Number of non-empty rows put in each task; fixed at construction.
     */
    private final int batchSize;
    /**
     * Set by the first next call, which restarts startMS there so that the overall speed is
     * measured from the first task request rather than from init; init does not clear it.
     */
    private boolean hasSetupStartTimeMS;
    private long startMS;
    /**
     * Rows returned by the reader, including empty rows that are skipped and never batched.
     */
    private long count;
    /**
     * Start of the current progress period, moved forward after each periodic report.
     */
    private long periodStartMS;

    public OlapBuilderTableRowProcessingTaskFactory(OlapBuilderContext context,
                                                    OlapBuilderTableRowReadingTaskInfo<CONNECTION> rowReaderInfo,
                                                    @Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {
        this.context = context;
        this.rowReader = rowReaderInfo.getTableReader();
        this.processingSchedulingPolicy = rowReaderInfo.getProcessingSchedulingPolicy();
        this.browsingInfo = browsingInfo;
        this.table = this.rowReader.getTable();
        this.tableInfo = rowReaderInfo.getTableInfo();
        // When browsing, each task holds one row, so the browsing isDone check at the start of
        // doNextTask runs before every row is read.
        if (browsingInfo == null) {
            OlapProperties properties = context.getEngineContext().getOlapEngineProperties();
            this.batchSize = properties.getLoadReadingRowBatch();
        } else {
            batchSize = 1;
        }
        hasSetupStartTimeMS = false;
    }

    public String getTableName() {
        return table.getName();
    }

    public String getRowReaderName() {
        return rowReader.getName();
    }

    @Override
    public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
        return processingSchedulingPolicy;
    }

    @Override
    public void init() {
        startMS = System.currentTimeMillis();
        count = 0;
        periodStartMS = startMS;
        // The table info is told that the partition read started before the reader itself is
        // initialised.
        tableInfo.onTablePartitionReadStarted(context, rowReader);
        rowReader.init();
    }

    @Override
    @Nullable
    public final OlapBuilderTableRowProcessingTask next() {
        // A cancelling context ends task production at once, without reading further rows and
        // without the final read-completed report.
        if (context.isCancelling()) {
            return null;
        }
        if (!hasSetupStartTimeMS) {
            startMS = System.currentTimeMillis();
            hasSetupStartTimeMS = true;
        }
        return nextTask();
    }

    @Override
    public void done() {
        rowReader.done();
        tableInfo.onTablePartitionProcessingCompleted(context, rowReader);
        boolean factsProcessing = context.isForFactsProcessing();
        boolean canFireTableRowsProcessingCompleted = true;
        if (factsProcessing) {
            IOlapBuilderTablePartitionKey tablePartitionKey = rowReader.getPartitionKey();
            // A partition key on a partitioned facts table fires the per-partition notification
            // here and blocks the whole-table facts notification further down.
            if (tablePartitionKey != null && isFactsTablePartitioned()) {
                Logger logger = context.getLoggers().builderTable();
                logger.info("table [%s] facts rows processing completed [partition:%s] (notification)"
                        .formatted(table.getName(), tablePartitionKey));
                table.onTableRowsProcessingCompleted(context, tablePartitionKey);
                logger.info("table [%s] facts rows processing completed [partition:%s] (done)"
                        .formatted(table.getName(), tablePartitionKey));
                canFireTableRowsProcessingCompleted = false;
            }
        }
        // Returns whether this reader's completion finishes the whole table; only then is
        // table-level completion reported.
        boolean tableDone = tableInfo.onTableRowProcessingDone(rowReader);
        if (tableDone) {
            OlapLoggers.BUILDER.info("table [%s] processing completed ".formatted(table.getName()));
            tableInfo.onTableProcessingCompleted(context);
        }
        // The whole-table facts notification requires facts processing, a finished table, and that
        // no per-partition notification was sent above.
        if (factsProcessing && tableDone && canFireTableRowsProcessingCompleted) {
            Logger logger = context.getLoggers().builderTable();
            logger.info("table [%s] facts rows processing completed (notification)".formatted(table.getName()));
            table.onTableRowsProcessingCompleted(context);
            logger.info("table [%s] facts rows processing completed (done)".formatted(table.getName()));
        }
    }

    /**
     * True only for a non-view table whose listeners contain exactly one distinct
     * OlapBuilderFactBuilder and that builder reports partitioning; none or several fact builders
     * give false, and the set makes a builder registered twice count once.
     */
    private boolean isFactsTablePartitioned() {
        if (table.isView()) {
            return false;
        }
        Set<OlapBuilderFactBuilder> listeners = new HashSet<>();
        table.forEachListener(listener -> {
            if (listener instanceof OlapBuilderFactBuilder facts) {
                listeners.add(facts);
            }
        });
        if (listeners.size() == 1) {
            Optional<OlapBuilderFactBuilder> facts = listeners.stream().findFirst();
            return facts.get().isTablePartitioned();
        }
        return false;
    }

    @Nullable
    protected OlapBuilderTableRowProcessingTask nextTask() {
        OlapBuilderTableRowProcessingTask task = doNextTask();
        // A null task means no more rows will come, so the final progress (using overall speed)
        // and read-completed reports are sent; for example 500000 rows over 10000 ms give 50000
        // rows/sec, and an elapsed time of 0 makes the double division Infinity or NaN, which the
        // int cast turns into Integer.MAX_VALUE or 0.
        if (task == null) {
            long elapsedMS = System.currentTimeMillis() - startMS;
            int speed = (int) (count * 1000d / elapsedMS);
            OlapBuilderTableRowProcessingTaskExecutor processingExecutor = context.getBuilderProcessingExecutor();
            int queuedTaskCount = processingExecutor.getQueuedTaskCount();
            long queueTaskSize = processingExecutor.getQueueTaskSize();
            tableInfo.onTablePartitionReadProgress(
                    context,
                    rowReader,
                    count,
                    speed,
                    queuedTaskCount,
                    queueTaskSize);
            tableInfo.onTablePartitionReadCompleted(context, rowReader, count);
            Logger logger = context.getLoggers().builderTable();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("table [%s] [ partition : %s ] has read %s total rows [ rows/sec : %s ]",
                        table.getName(),
                        rowReader.getName(),
                        CdStringUtils.formatNice(count),
                        CdStringUtils.formatNice(speed)
                ));
            }
        }
        return task;
    }

    @Nullable
    private OlapBuilderTableRowProcessingTask doNextTask() {
        // Do not read the next row once browsing is done.
        if (browsingInfo != null && browsingInfo.isDone()) {
            return null;
        }
        try {
            OlapBuilderTableRowProcessingTaskExecutor processingExecutor = context.getBuilderProcessingExecutor();
            OlapBuilderTableRowBatch batch = null;
            // Reads rows until the batch reaches batchSize or the reader returns null; each call
            // starts with no batch.
            while (true) {
                IOlapBuilderTableRow row = rowReader.nextRow();
                if (row != null) {
                    // Counted before the empty check, so empty rows still advance count and
                    // progress.
                    onNextRow(processingExecutor);
                    if (row.isEmpty()) {
                        continue;
                    }
                    // When the reader reports the row is not safe, the values of the table's
                    // selected columns are copied into a new resolved row before it is batched;
                    // otherwise the row object itself is kept.
                    if (!rowReader.isRowSafe()) {
                        batch = addRowToBatch(batch, createShareableRow(table.getAllColumns(), row));
                    } else {
                        batch = addRowToBatch(batch, row);
                    }
                    // For example with batchSize 1000 the 1000th non-empty row returns a task, and
                    // the next call begins a fresh batch.
                    if (batch.size() >= batchSize) {
                        return new OlapBuilderTableBatchRowProcessingTask<>(
                                context,
                                table,
                                rowReader.getFullTableNameForEndUser(),
                                rowReader.getPartitionKey(),
                                batch
                        );
                    }
                } else {
                    // Ensure not empty batch execution request
                    if (batch == null || (batch.isEmpty())) {
                        return null;
                    } else {
                        return new OlapBuilderTableBatchRowProcessingTask<>(
                                context,
                                table,
                                rowReader.getFullTableNameForEndUser(),
                                rowReader.getPartitionKey(),
                                batch
                        );
                    }
                }
            }
        } catch (CdRuntimeException ex) {
            // An OlapBuilderErrorException flagged to ignore the data line is rethrown unchanged;
            // every other failure is logged and rewrapped with LINE_TABLE_ON_PROCESS_LINE, the
            // end-user table name and the reader's end-user row number.
            if (ex instanceof OlapBuilderErrorException rowException) {
                if (rowException.isIgnoreDataLine()) {
                    throw ex;
                }
            }
            OlapLoggers.BUILDER_TABLE.error("table row error", ex);
            OlapBuilderError error = new OlapBuilderError(
                    ex.getError(),
                    OlapBuilderErrorCode.LINE_TABLE_ON_PROCESS_LINE,
                    rowReader.getFullTableNameForEndUser(),
                    rowReader.rowNumberForEndUser());
            throw new OlapBuilderErrorException(ex, error);
        }
    }

    private OlapBuilderTableRowBatch addRowToBatch(@Nullable OlapBuilderTableRowBatch batch, IOlapBuilderTableRow row) {
        if (batch == null) {
            // The batch is created lazily on its first row and records the reader's rowNb read
            // just after that row was returned.
            batch = new OlapBuilderTableRowBatch(rowReader.rowNb());
        }
        batch.addRow(row);
        return batch;
    }

    /**
     * Create a shareable row holding only the values of the columns selected for the table.
     */
    public static IOlapBuilderTableRow createShareableRow(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
        // Values are placed at each column's getIndex, so indexes must lie in 0 to size minus 1;
        // columns not selected for the table leave null in their slot.
        Comparable[] values = new Comparable[columns.size()];
        for (IOlapBuilderDataColumnDef column : columns) {
            if (column.isForTableSelect()) {
                values[column.getIndex()] = row.getJavaNativeDataValue(column);
            }
        }
        return new OlapBuilderTableResolvedRow(values);
    }

    private void onNextRow(OlapBuilderTableRowProcessingTaskExecutor processingExecutor) {
        ++count;
        // For example, if 100000 rows took 4000 ms in this period, periodSpeed is 25000; the table
        // info receives the period speed while the debug log shows both overall and period speeds.
        if ((count % PERIOD_ROW_COUNT) == 0) {
            long elapsedMS = System.currentTimeMillis() - startMS;
            int speed = (int) (count * 1000d / elapsedMS);
            long periodMS = System.currentTimeMillis() - periodStartMS;
            int periodSpeed = (int) (PERIOD_ROW_COUNT * 1000d / periodMS);
            int queuedTaskCount = processingExecutor.getQueuedTaskCount();
            long queueTaskSize = processingExecutor.getQueueTaskSize();
            tableInfo.onTablePartitionReadProgress(
                    context,
                    rowReader,
                    count,
                    periodSpeed,
                    queuedTaskCount,
                    queueTaskSize);
            Logger logger = context.getLoggers().builderTable();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(
                        "table [%s] [ partition : %s ] has read %s rows [ rows/sec (t) : %s ] [ rows/sec (i) : %s ] [ processing-queue : %d / %d ]",
                        table.getName(),
                        rowReader.getName(),
                        CdStringUtils.formatNice(count),
                        CdStringUtils.formatNice(speed),
                        CdStringUtils.formatNice(periodSpeed),
                        queuedTaskCount,
                        queueTaskSize
                ));
            }
            // Reset after reporting and logging, so the time spent on them counts toward the next
            // period.
            periodStartMS = System.currentTimeMillis();
        }
    }
}
