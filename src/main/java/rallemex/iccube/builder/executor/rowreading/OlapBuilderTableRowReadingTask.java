/*
 * Reads one table, given by an OlapBuilderTableRowReadingTaskInfo, as a single executor task. It
 * builds a processing-task factory from the reader info and the optional browsing info, then
 * passes it to the context's builder processing executor. Once that call returns, it tells the
 * table's processing info that this reader has finished.
 */
package rallemex.iccube.builder.executor.rowreading;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.executor.common.OlapBuilderTableProcessingInfo;
import rallemex.iccube.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskExecutor;
import rallemex.iccube.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTask;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableRowReadingTask<CONNECTION extends IOlapBuilderConnection> implements
        IOlapThreadPoolExecutorTask {
    private final OlapBuilderContext context;
    private final OlapBuilderTableRowReadingTaskInfo<CONNECTION>
            tableReaderInfo;
    /**
     * Null when the build is not browsing a data table; it is passed unchanged to the
     * processing-task factory.
     */
    @Nullable
    private final IOlapBuilderBrowsingDataTableInfo browsingInfo;

    public OlapBuilderTableRowReadingTask(OlapBuilderContext context,
                                          OlapBuilderTableRowReadingTaskInfo<CONNECTION> tableReaderInfo,
                                          @Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {
        this.context = context;
        this.tableReaderInfo = tableReaderInfo;
        this.browsingInfo = browsingInfo;
    }

    @Override
    public void execute() {
        // The raw type here drops the CONNECTION parameter; the factory is built from the same
        // reader info and browsing info this task holds.
        OlapBuilderTableRowProcessingTaskFactory tasks = new OlapBuilderTableRowProcessingTaskFactory<>(
                context, tableReaderInfo, browsingInfo);
        OlapBuilderTableRowProcessingTaskExecutor executor = context.getBuilderProcessingExecutor();
        executor.process(context,
                         tasks);

        OlapBuilderTableProcessingInfo tableInfo = tableReaderInfo.getTableInfo();
        IOlapBuilderTableRowReader<CONNECTION> tableReader = tableReaderInfo.getTableReader();
        // This runs only after process has returned and is skipped if process throws, so a failed
        // read is never reported to the table info as completed.
        tableInfo.onTableReaderProcessingCompleted(tableReader);
    }

}
