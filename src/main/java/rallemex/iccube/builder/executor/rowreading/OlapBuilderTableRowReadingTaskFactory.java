/*
 * Produces one OlapBuilderTableRowReadingTask per reader info, in list order, for the sequential
 * loop or the thread pool. A cursor advances on each next call, and null marks the end. All tasks
 * share the same context and browsing info. The scheduling policy it reports applies to the
 * reading tasks; each reader info carries its own policy for the later row processing.
 */
package rallemex.iccube.builder.executor.rowreading;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableRowReadingTaskFactory
        implements IOlapThreadPoolExecutorTaskFactory<OlapBuilderTableRowReadingTask> {
    private final OlapThreadPoolExecutorTaskSchedulingPolicy readingSchedulingPolicy;
    private final OlapBuilderContext context;
    private final List<OlapBuilderTableRowReadingTaskInfo> readers;
    @Nullable
    private final IOlapBuilderBrowsingDataTableInfo browsingInfo;
    /**
     * Cursor into readers; it is never reset, so a factory can hand out its tasks only once.
     */
    private int idx;

    public OlapBuilderTableRowReadingTaskFactory(OlapThreadPoolExecutorTaskSchedulingPolicy readingSchedulingPolicy,
                                                 OlapBuilderContext context,
                                                 List<OlapBuilderTableRowReadingTaskInfo> readers,
                                                 @Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {
        this.readingSchedulingPolicy = readingSchedulingPolicy;
        this.context = context;
        this.readers = readers;
        this.browsingInfo = browsingInfo;
    }

    @Override
    public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
        return readingSchedulingPolicy;
    }

    /**
     * Nothing to prepare, since all tasks are built lazily in next.
     */
    @Override
    public void init() {
    }

    @Override
    @Nullable
    public OlapBuilderTableRowReadingTask next() {
        // With an empty readers list, the first call already returns null and no task is created.
        if (idx < readers.size()) {
            OlapBuilderTableRowReadingTaskInfo reader = readers.get(idx++);
            return new OlapBuilderTableRowReadingTask<>(context,
                                                        reader,
                                                        browsingInfo);
        }

        return null;
    }

    /**
     * No resources are held, so there is nothing to release.
     */
    @Override
    public void done() {
    }
}
