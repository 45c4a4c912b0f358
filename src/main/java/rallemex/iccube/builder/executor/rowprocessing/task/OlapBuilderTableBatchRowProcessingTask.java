/*
 * Runs one batch of table rows through the row-processing steps inherited from
 * OlapBuilderTableRowProcessingTask. For facts processing, the whole batch goes to executeRows in
 * a single call. Otherwise the rows are handed to executeRow one at a time, each with its absolute
 * row number.
 */
package rallemex.iccube.builder.executor.rowprocessing.task;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRowBatch;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTask;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableBatchRowProcessingTask<CONNECTION extends IOlapBuilderConnection> extends
        OlapBuilderTableRowProcessingTask<CONNECTION> {

    /**
     * The rows to process, plus the offset of the first row within the table's row stream.
     */
    private final OlapBuilderTableRowBatch batch;

    public OlapBuilderTableBatchRowProcessingTask(OlapBuilderContext context,
                                                  IOlapBuilderDataTableDef<CONNECTION> table,
                                                  String fullNameForEndUser,
                                                  @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                                  OlapBuilderTableRowBatch batch) {
        super(context, table, fullNameForEndUser, partitionKey);
        this.batch = batch;
    }

    @Override
    public void execute() {
        if (context.isForFactsProcessing()) {
            // Facts processing takes the whole list with only the batch offset, so executeRows
            // must number the rows itself from that start.
            executeRows(batch.getRows(),
                        batch.getOffset());
            return;
        }

        List<IOlapBuilderTableRow> rows = batch.getRows();
        int rowsSize = rows.size();
        for (int idx = 0; idx < rowsSize; idx++) {
            IOlapBuilderTableRow row = rows.get(idx);
            // The row number is the batch offset plus the position in the batch. For example,
            // offset 1000 and idx 3 give row 1003, so numbering stays continuous across batches.
            executeRow(row,
                       batch.getOffset() + idx);
        }
    }
}
