/*
 * Base class for tasks that push rows from a data table into the builder, one row at a time or as
 * a batch. The processing-facts mode is read once from the engine properties when the task is
 * built; in TABLE mode both row methods return without touching the table. A CdRuntimeException
 * raised by the table is turned into an OlapBuilderErrorException. It is then either thrown or
 * passed to the context's error handler, depending on the context's handleErrors setting.
 * Subclasses supply execute and drive the row methods from it.
 */
package rallemex.iccube.builder.executor.rowprocessing;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTask;
import rallemex.iccube.configuration.component.properties.OlapProcessingFactsMode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderTableRowProcessingTask<CONNECTION extends IOlapBuilderConnection> implements IOlapThreadPoolExecutorTask {

    protected final OlapBuilderContext context;

    /**
     * Captured once at construction, so changing the engine property later does not affect a task
     * that already exists.
     */
    private final OlapProcessingFactsMode mode;
    protected final IOlapBuilderDataTableDef<CONNECTION> table;
    private final String fullNameForEndUser;

    /**
     * May be null; it is passed through to the table unchanged on every row or batch.
     */
    @Nullable
    private IOlapBuilderTablePartitionKey partitionKey;

    public OlapBuilderTableRowProcessingTask(OlapBuilderContext context, IOlapBuilderDataTableDef<CONNECTION> table, String fullNameForEndUser, @Nullable IOlapBuilderTablePartitionKey partitionKey) {
        this.context = context;

        OlapEngineRequestContext engineContext = context.getEngineContext();
        OlapProperties engineProperties = engineContext.getOlapEngineProperties();

        this.mode = engineProperties.getLoadProcessingFactsMode();
        this.table = table;
        this.fullNameForEndUser = fullNameForEndUser;
        this.partitionKey = partitionKey;
    }

    @Override
    public abstract void execute();

    /**
     * Only CdRuntimeException is caught; any other runtime exception propagates to whoever runs
     * the task.
     */
    protected void executeRow(IOlapBuilderTableRow row, int rowNb) {
        if (this.mode == OlapProcessingFactsMode.TABLE) {
            return;
        }

        try {
            table.onNewRow(this.context, partitionKey, rowNb, row);
        } catch (CdRuntimeException ex) {
            OlapBuilderErrorException bEx;

            // An exception already flagged to ignore the data line is forwarded as is, without
            // logging or re-wrapping, so its own error details are kept.
            if (ex instanceof OlapBuilderErrorException && ((OlapBuilderErrorException) ex).isIgnoreDataLine()) {
                bEx = (OlapBuilderErrorException) ex;
            } else {
                OlapLoggers.BUILDER_TABLE.error("table row error (" + rowNb + ")", ex);

                // Wrapping adds the end-user table name and row number, e.g. a failure on row 42
                // reports that table with row 42 under LINE_TABLE_ON_PROCESS_LINE.
                OlapBuilderError error = new OlapBuilderError(ex.getError(), OlapBuilderErrorCode.LINE_TABLE_ON_PROCESS_LINE, this.fullNameForEndUser, rowNb);
                bEx = new OlapBuilderErrorException(ex, error);
            }

            // When the context does not handle errors, the first failing row aborts the task.
            // Otherwise the error is recorded and processing continues with the next call.
            if (!this.context.handleErrors()) {
                throw bEx;
            }

            this.context.onError(bEx);
        }
    }

    /**
     * batchRowOffset is passed to the table to place the batch. It is not used when reporting an
     * error.
     */
    protected void executeRows(List<IOlapBuilderTableRow> rows, int batchRowOffset) {
        if (this.mode == OlapProcessingFactsMode.TABLE) {
            return;
        }

        try {
            table.onNewRows(this.context, partitionKey, rows, batchRowOffset);
        } catch (CdRuntimeException ex) {
            OlapBuilderErrorException bEx;

            if (ex instanceof OlapBuilderErrorException && ((OlapBuilderErrorException) ex).isIgnoreDataLine()) {
                bEx = (OlapBuilderErrorException) ex;
            } else {
                // The reported row number comes from the context's current processing row, not
                // from batchRowOffset plus a position in the list.
                int rowNb = this.context.getProcessingRowNumber();

                OlapLoggers.BUILDER_TABLE.error("table row error in batch (" + rowNb + ")", ex);

                OlapBuilderError error = new OlapBuilderError(ex.getError(), OlapBuilderErrorCode.LINE_TABLE_ON_PROCESS_LINE, this.fullNameForEndUser, rowNb);
                bEx = new OlapBuilderErrorException(ex, error);
            }

            if (!this.context.handleErrors()) {
                throw bEx;
            }

            this.context.onError(bEx);
        }
    }
}
