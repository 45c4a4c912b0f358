/*
 * Chooses between sequential and thread-pool reading of tables and runs the tasks a
 * OlapBuilderTableRowReadingTaskFactory produces. The constructor fixes the mode for the
 * executor's lifetime: a pool is created only when async reading is licensed and the configured
 * thread count is positive. process sends each factory either to the in-thread loop or to the pool
 * service. A static counter tracks how many executors exist; it names the pool and is decremented
 * by shutdownNow.
 */
package rallemex.iccube.builder.executor.rowreading;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorServiceListener;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskExecutor;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableRowReadingTaskExecutor {
    /**
     * Shared by every instance: incremented on construction and decremented on shutdownNow. It is
     * not a unique id, because a new executor created after a shutdown can reuse a number.
     */
    private static final AtomicInteger count = new AtomicInteger();

    @Nullable
    final OlapBuilderTableRowReadingThreadPoolExecutorService service;
    /**
     * Queue size passed to the pool for each processTasks call; it is -1 in sequential mode, where
     * it is never used.
     */
    private final int singleLoadReadingQueueSize;

    public OlapBuilderTableRowReadingTaskExecutor(boolean asyncReadLicensed, OlapProperties properties) {
        count.incrementAndGet();

        int threadCount = properties.getLoadReadingThreadCount();
        // A thread count of 0 or less, or a missing licence, forces sequential reading whatever
        // the other properties say.
        boolean async = asyncReadLicensed && threadCount > 0;
        if (async) {
            // The current count becomes the pool's name prefix. For example, with two live
            // executors the service is named "2-tbl-read".
            service = new OlapBuilderTableRowReadingThreadPoolExecutorService(count.get(), threadCount);
            singleLoadReadingQueueSize = properties.getLoadReadingQueueSize();

            if (OlapLoggers.GENERAL.isInfoEnabled()) {
                OlapLoggers.GENERAL.info(
                        "[builder-reading-executor   ] count        : " + count.get());
                OlapLoggers.GENERAL.info("[builder-reading-executor   ] load request : " +
                                                 properties.getActiveLoadCount());
                OlapLoggers.GENERAL.info(
                        "[builder-reading-executor   ] thread count : " + threadCount);
                OlapLoggers.GENERAL.info(
                        "[builder-reading-executor   ] queue size   : " + singleLoadReadingQueueSize);
                OlapLoggers.GENERAL.info("[builder-reading-executor   ] batch size   : " +
                                                 properties.getLoadReadingRowBatch());
            }
        } else {
            service = null;
            singleLoadReadingQueueSize = -1;

            if (OlapLoggers.GENERAL.isInfoEnabled()) {
                OlapLoggers.GENERAL.info(
                        "[builder-reading-executor   ] thread count : sequential");
            }
        }
    }

    /**
     * Returns -1 in sequential mode, so callers can tell "no pool" apart from an empty queue (0).
     */
    public int getQueuedTaskCount() {
        return service == null ?
                -1 :
                service.getQueuedTaskCount();
    }

    public boolean isAsynchronous() {
        return service != null;
    }

    public void shutdownNow() {
        // The count is decremented even when there is no pool, which keeps it in step with the
        // increment the constructor always makes.
        count.decrementAndGet();

        if (OlapLoggers.GENERAL.isInfoEnabled()) {
            OlapLoggers.GENERAL.info(
                    "[builder-reading-executor   ] shutdown requested (" + count.get() + ")");
        }

        if (service != null) {
            service.shutdownNow();
        }

        if (OlapLoggers.GENERAL.isInfoEnabled()) {
            OlapLoggers.GENERAL.info("[builder-reading-executor   ] bye");
        }
    }

    /**
     * The mode was fixed at construction, so the same executor always takes the same branch.
     */
    public void process(OlapBuilderContext context, OlapBuilderTableRowReadingTaskFactory tasks) {
        if (service == null) {
            processSequential(context,
                              tasks);
            return;
        }

        processAsynchronous(context,
                            tasks);
    }

    private void processSequential(OlapBuilderContext context, OlapBuilderTableRowReadingTaskFactory tasks) {
        Logger logger = context.getLoggers().builderTable();
        if (logger.isDebugEnabled()) {
            logger.debug("table(s) seq. reading task started");
        }

        // init is called before the first next, and done is in finally so it still runs if init,
        // next or a task throws.
        try {
            tasks.init();

            OlapBuilderTableRowReadingTask task;
            // The factory signals the end by returning null. Tasks run one after another, so a
            // task that throws stops the remaining tables from being read.
            while ((task = tasks.next()) != null) {
                OlapThreadPoolExecutorTaskExecutor.execute(task);
            }
        } finally {
            tasks.done();

            if (logger.isDebugEnabled()) {
                logger.debug("table(s) seq. reading task completed");
            }
        }
    }

    private void processAsynchronous(OlapBuilderContext context, OlapBuilderTableRowReadingTaskFactory tasks) {
        // Only reached through process when service is non-null; the check guards any other
        // caller.
        if (service == null) {
            throw new RuntimeException("internal error: missing builder reading service");
        }

        Logger logger = context.getLoggers().builderTable();
        // The logging listener is created only when debug is enabled at call time; otherwise the
        // shared empty listener avoids the per-event checks.
        service.processTasks(context,
                             singleLoadReadingQueueSize,
                             tasks,
                             (logger.isDebugEnabled() ?
                                     new LoggingListener(logger) :
                                     IOlapThreadPoolExecutorServiceListener.EMPTY_LISTENER));
    }

    /**
     * Turns pool lifecycle events into debug messages. Each method re-checks the level because it
     * may change while tasks are running.
     */
    private static class LoggingListener implements IOlapThreadPoolExecutorServiceListener {
        private final Logger logger;

        public LoggingListener(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void onProcessTasksStarted() {
            if (logger.isDebugEnabled()) {
                logger.debug("table(s) async. reading task started");
            }
        }

        @Override
        public void onWaitingForTaskProcessingCompletion(int taskCount) {
            if (logger.isDebugEnabled()) {
                logger.debug("table(s) async. waiting for reading task completed (" + taskCount + ")");
            }
        }

        @Override
        public void onWaitingForTaskProcessingCompleted() {
            if (logger.isDebugEnabled()) {
                logger.debug("table(s) async.waiting for reading task completed done");
            }
        }

        @Override
        public void onProcessTasksCompleted() {
            if (logger.isDebugEnabled()) {
                logger.debug("table(s) async. reading task completed");
            }
        }

        @Override
        public void onNextTaskException(RuntimeException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("table(s) async. reading task generation error", ex);
            }
        }
    }
}
