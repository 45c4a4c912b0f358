/*
 * Wraps an optional extra thread pool used to run MDX evaluation tasks. The constructor creates
 * the pool only when the configured thread count is positive; otherwise the executor stays
 * inactive. Callers should check isActivated before calling execute, which passes a task factory
 * and the configured queue size to the pool and then reports cancellation of the statement
 * context. Each instance takes a sequential uid from one static counter.
 */
package rallemex.iccube.olap.eval.extra;

import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorServiceListenerAdapter;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorConfiguration;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.executor.OlapMdxExtraThreadPoolExecutorService;
import rallemex.iccube.olap.executor.OlapMdxThreadPoolExecutorService;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public class OlapMdxExtraExecutor {

    /**
     * Shared by all instances; getCurrentUid reads the last issued uid without incrementing it.
     */
    public static final AtomicInteger UID_GENERATOR = new AtomicInteger();

    /**
     * Set once at construction from the shared counter, so the first instance gets 1, the second
     * 2, and so on.
     */
    private final int uid = UID_GENERATOR.incrementAndGet();

    private final OlapMdxExecutorConfiguration configuration;
    @Nullable
    private final OlapMdxThreadPoolExecutorService service;
    private final int queueSize;

    public OlapMdxExtraExecutor(OlapMdxExecutorConfiguration configuration) {
        this.configuration = configuration;

        final int threadCount = configuration.getThreadCount();
        // A thread count of zero or less leaves service null, so isActivated returns false and
        // execute throws.
        if (threadCount > 0) {
            service = new OlapMdxExtraThreadPoolExecutorService(threadCount);
        } else {
            service = null;
        }
        queueSize = configuration.getQueueSize();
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

    public boolean isActivated() {
        return service != null;
    }

    public void shutdownNow() {
        OlapLoggers.GENERAL.info("[MDX-EXTRA] shutdown requested");
        if (service != null) {
            service.shutdownNow();
        }
        OlapLoggers.GENERAL.info("[MDX-EXTRA] bye");
    }

    public void execute(OlapMdxStatementExecutionContext sContext, IOlapThreadPoolExecutorTaskFactory tasks) throws OlapMdxEvaluationCancelled {
        if (service == null) {
            throw new RuntimeException("internal error: inconsistent usage of MDX extra. processor");
        }
        // Exceptions reported through onNextTaskException are only logged here and are not
        // rethrown to the caller.
        service.processTasks(sContext, queueSize, tasks, new OlapThreadPoolExecutorServiceListenerAdapter() {
            @Override
            public void onNextTaskException(RuntimeException ex) {
                OlapLoggers.MDX_EVALUATION.error("MDX extra. unexpected task generation exception", ex);
            }
        });
        // Checked after processTasks returns, so a cancellation raised during processing reaches
        // the caller as the checked OlapMdxEvaluationCancelled.
        if (sContext.isCancelling()) {
            throw new OlapMdxEvaluationCancelled();
        }
    }

}
