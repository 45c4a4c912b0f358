/*
 * Lifecycle contract for code that consumes the rows of a tabular source. Processing runs through
 * pre-init, init and started, then row delivery, then the completed and finally hooks. Only init,
 * started and onNewRow must be implemented. The remaining hooks default to doing nothing, and
 * debug defaults to the simple class name.
 */
package rallemex.iccube.builder.model.builders;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderTableListener {

    default String debug() {
        return getClass().getSimpleName();
    }

    boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector);

    boolean isForFactBuilding();

    default void onTableProcessingPreInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) { }

    void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData);

    void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData);

    boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data);

    /**
     * Delivers a batch by calling onNewRow for each row in list order. Before each call, the
     * context's processing row number is set to batchRowOffset plus the index. For example, with
     * an offset of 100 and three rows, rows 100, 101 and 102 are set and delivered. The first
     * false stops the batch: the remaining rows are not delivered and false is returned. An empty
     * batch returns true.
     */
    default boolean onNewRows(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int batchRowOffset, List<IOlapBuilderTableRow> rows) {
        int count = rows.size();
        for (int ii=0; ii<count; ii++) {
            int rowNb = batchRowOffset + ii;
            context.setProcessingRowNumber(rowNb);

            IOlapBuilderTableRow row = rows.get(ii);
            if (!onNewRow(context, originalTable,tabularData,columns,partition, rowNb, row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The per-partition overload and the overload without a partition are separate hooks, and both
     * do nothing by default.
     */
    default void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData, IOlapBuilderTablePartitionKey tablePartitionKey) {
    }

    default void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    }

    default void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) { }

    default void onTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) { }
}
