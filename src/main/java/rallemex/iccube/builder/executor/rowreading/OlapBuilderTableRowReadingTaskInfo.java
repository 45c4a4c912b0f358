/*
 * Immutable holder that ties a table's processing state to the reader that supplies its rows and
 * to the scheduling policy for processing those rows. A reading task uses the table info and
 * reader; the processing policy is kept for the processing stage that follows.
 */
package rallemex.iccube.builder.executor.rowreading;

import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.executor.common.OlapBuilderTableProcessingInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;

public class OlapBuilderTableRowReadingTaskInfo<CONNECTION extends IOlapBuilderConnection> {

    private final OlapBuilderTableProcessingInfo tableInfo;
    private final IOlapBuilderTableRowReader<CONNECTION> tableReader;
    /**
     * Applies to the row-processing tasks created from this reader, not to the reading task
     * itself.
     */
    private final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy;

    public OlapBuilderTableRowReadingTaskInfo(
            OlapBuilderTableProcessingInfo tableInfo,
            IOlapBuilderTableRowReader<CONNECTION> tableReader,
            OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy) {
        this.tableInfo = tableInfo;
        this.tableReader = tableReader;
        this.processingSchedulingPolicy = processingSchedulingPolicy;
    }

    public OlapBuilderTableProcessingInfo getTableInfo() {
        return tableInfo;
    }

    public IOlapBuilderTableRowReader<CONNECTION> getTableReader() {
        return tableReader;
    }

    public OlapThreadPoolExecutorTaskSchedulingPolicy getProcessingSchedulingPolicy() {
        return processingSchedulingPolicy;
    }
}
