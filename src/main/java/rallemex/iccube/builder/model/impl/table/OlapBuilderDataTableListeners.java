/*
 * Keeps an ordered list of table listeners and broadcasts each table processing callback to them
 * in registration order. The lifecycle events are pre-init, init, started, rows completed,
 * completed and finally, and each one reaches every listener. The row events stop at the first
 * listener that returns false and return false themselves, which skips the later listeners and the
 * debug log. Most events also write a debug line when the context asks for incremental-load row
 * logging, and that line is written after all listeners have been called.
 */
package rallemex.iccube.builder.model.impl.table;

import rallemex.common.collection.CdAction;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import static java.lang.String.format;

public class OlapBuilderDataTableListeners {
    private final List<IOlapBuilderTableListener> listeners = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it affect later broadcasts.
     */
    public List<IOlapBuilderTableListener> listeners() {
        return listeners;
    }

    /**
     * True only if every listener is for fact building, which also makes it true when there are no
     * listeners.
     */
    public boolean isForFactBuilding() {
        for (IOlapBuilderTableListener listener : listeners) {
            if (!listener.isForFactBuilding()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void addListener(IOlapBuilderTableListener listener) {
        // Null is rejected when added, so the broadcast loops never call a null listener.
        if (listener == null) {
            throw new RuntimeException("internal error: inconsistent table listeners usage");
        }
        this.listeners.add(listener);
    }

    public void removeListener(IOlapBuilderTableListener listener) {
        // Removes only the first matching listener, found by equals.
        this.listeners.remove(listener);
    }

    public void clearAllListeners() {
        this.listeners.clear();
    }

    /**
     * Applies the action to each listener in registration order.
     */
    public void forEachListener(CdAction<IOlapBuilderTableListener> action) {
        for (IOlapBuilderTableListener listener : listeners) {
            action.apply(listener);
        }
    }

    public void fireTableProcessingPreInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingPreInit(context, tabularData);
        }
        // The log line is written only after every listener has handled the event.
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(format("[incr-load-rows] processing-pre-init [%s:%s]",
                tabularData.isView(), tabularData.getName()));
        }
    }

    public void fireTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingInit(context, tabularData);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(format("[incr-load-rows] processing-init [%s:%s]",
                tabularData.isView(), tabularData.getName()));
        }
    }

    public void fireTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingStarted(context, tabularData);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(format("[incr-load-rows] processing-started [%s:%s]",
                tabularData.isView(), tabularData.getName()));
        }
    }

    public boolean fireTableNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData,
                                   IOlapBuilderTabularDataDef originalTable,
                                   List<IOlapBuilderDataColumnDef> columns,
                                   @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                   int rowNb, IOlapBuilderTableRow data) {
        for (IOlapBuilderTableListener listener : listeners) {
            // The tabular data and original table arrive in the opposite order from the listener
            // signature, which takes the original table first, so they are swapped here.
            if (!listener.onNewRow(context, originalTable, tabularData, columns, partitionKey, rowNb, data)) {
                return false;
            }
        }
        // Here the context may be null, and the log is then skipped; the other fire methods call
        // the context without this check.
        if (context != null && context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(format("[incr-load-rows] processing-row [%s:%s] [%s:%s] [%s] [%s]",
                tabularData.isView(), tabularData.getName(),
                originalTable.isView(), originalTable.getName(), partitionKey, rowNb));
        }
        return true;
    }

    /**
     * Batch variant of fireTableNewRow: batchRowOffset is passed through unchanged, and the log
     * records it along with the batch size.
     */
    public boolean fireTableNewRows(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData,
                                    IOlapBuilderTabularDataDef originalTable,
                                    List<IOlapBuilderDataColumnDef> columns,
                                    @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                    int batchRowOffset,
                                    List<IOlapBuilderTableRow> rows) {
        for (IOlapBuilderTableListener listener : listeners) {
            // One refusal stops the whole batch for the remaining listeners, not just a single
            // row.
            if (!listener.onNewRows(context, originalTable, tabularData, columns, partitionKey, batchRowOffset, rows)) {
                return false;
            }
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(format("[incr-load-rows] processing-rows [%s:%s] [%s:%s] [%s] [%s] [%s]",
                tabularData.isView(), tabularData.getName(),
                originalTable.isView(), originalTable.getName(), partitionKey, batchRowOffset, rows.size()));
        }
        return true;
    }

    /**
     * Per-partition variant of the rows-completed event; unlike the lifecycle events, neither
     * rows-completed method writes a log line.
     */
    public void fireTableRowsProcessingCompleted(OlapBuilderContext context,
                                                 IOlapBuilderTabularDataDef tabularData,
                                                 IOlapBuilderTablePartitionKey tablePartitionKey) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableRowsProcessingCompleted(context, tabularData, tablePartitionKey);
        }
    }

    public void fireTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableRowsProcessingCompleted(context, tabularData);
        }
    }

    public void fireTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingCompleted(context, tabularData);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(format("[incr-load-rows] processing-completed [%s:%s]",
                tabularData.isView(), tabularData.getName()));
        }
    }

    /**
     * Final event, which reaches every listener since no return value can stop the loop.
     */
    public void fireTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingFinally(context, tabularData);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(format("[incr-load-rows] processing-finally [%s:%s]",
                tabularData.isView(), tabularData.getName()));
        }
    }
}
