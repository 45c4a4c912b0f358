/*
 * Runs fact cell evaluation tasks for MDX statements, either on a thread pool or on the calling
 * thread. The configuration's thread count decides at construction whether a pool exists. execute
 * picks multi-threaded processing only when the pool exists and the context allows it; otherwise
 * it drains the task factory inline. Either way, a context that is cancelling after the tasks ran
 * turns into a cancellation exception. Each instance gets a sequential id from a static counter.
 */
package rallemex.iccube.olap.eval.facts.cells;

import rallemex.iccube.common.executor.OlapThreadPoolExecutorServiceListenerAdapter;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskExecutor;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorConfiguration;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.executor.OlapMdxCellThreadPoolExecutorService;
import rallemex.iccube.olap.executor.OlapMdxThreadPoolExecutorService;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public class OlapMdxCellExecutor {

    /**
     * Incremented once per instance, so getCurrentUid returns the latest id handed out, or 0 if no
     * executor has been created.
     */
    public static final AtomicInteger UID_GENERATOR = new AtomicInteger();

    private final int                                uid = UID_GENERATOR.incrementAndGet();
    private final OlapMdxExecutorConfiguration configuration;
    private final int                           threadCount;
    private final int                           singleMdxQueueSize;
    @Nullable
    private final OlapMdxThreadPoolExecutorService executorService;

    public OlapMdxCellExecutor(OlapMdxExecutorConfiguration configuration) {
        OlapLoggers.MDX_EVALUATION.info(
            "[mdx] create executor [" +
            configuration.getThreadCount() +
            "][" +
            configuration.getQueueSize() +
            "]"
        );
        this.configuration      = configuration;
        this.threadCount        = configuration.getThreadCount();
        this.singleMdxQueueSize = configuration.getQueueSize();

        // A thread count of zero or less means no pool, so every execution runs single-threaded
        // and getQueuedTaskCount reports -1.
        if (threadCount > 0) {
            this.executorService = new OlapMdxCellThreadPoolExecutorService(threadCount);
        }
        else {
            this.executorService = null;
        }
    }

    public int getUid() {
        return uid;
    }

    public static int getCurrentUid() {
        return UID_GENERATOR.get();
    }

    public OlapMdxExecutorConfiguration getConfiguration() {
        return configuration;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getQueuedTaskCount() {
        return executorService == null ? -1 : executorService.getQueuedTaskCount();
    }

    public void shutdownNow() {
        OlapLoggers.GENERAL.info("[MDX-CELL] shutdown requested");

        if (executorService != null) {
            executorService.shutdownNow();
        }
        OlapLoggers.GENERAL.info("[MDX-CELL] bye");
    }

    public void execute(OlapMdxStatementExecutionContext context, OlapFactsCellEvaluationTaskFactory cellTasks)
        throws OlapMdxEvaluationCancelled
    {
        if ((executorService != null) &&  context.isMultiThreadCellProcessingOk()) {
            executeMT(context, cellTasks);
        }
        else {
            executeST(context, cellTasks);
        }

        // Checked after both paths because the factory simply stops producing tasks on
        // cancellation rather than throwing, so the cancellation would otherwise go unreported.
        if (context.isCancelling()) {
            throw new OlapMdxEvaluationCancelled();
        }
    }

    private void executeST(OlapMdxStatementExecutionContext context, OlapFactsCellEvaluationTaskFactory cellTasks) {
        try {
            // init, the task loop and done run in order on the calling thread; done sits in
            // finally so it also runs after an exception thrown by a task or by next.
            cellTasks.init();

            IOlapFactsCellEvaluationTask cellTask;
            while ((cellTask = cellTasks.next()) != null) {
                OlapThreadPoolExecutorTaskExecutor.execute(cellTask);
            }
        }
        finally {
            cellTasks.done();
        }
    }

    private void executeMT(OlapMdxStatementExecutionContext context, OlapFactsCellEvaluationTaskFactory tasks) {
        if (executorService == null) {
            throw new RuntimeException("internal error : missing executor service");
        }
        // The pool receives the per-statement queue size and the factory; the listener only logs
        // exceptions thrown while generating the next task.
        executorService.processTasks(
            context,
            singleMdxQueueSize,
            tasks,
            new OlapThreadPoolExecutorServiceListenerAdapter() {
                @Override
                public void onNextTaskException(RuntimeException ex) {
                    OlapLoggers.MDX_EVALUATION.error("MDX eval. unexpected cell task generation exception", ex);
                }
            }
        );
    }
}
