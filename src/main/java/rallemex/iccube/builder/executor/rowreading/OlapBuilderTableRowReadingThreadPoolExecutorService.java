/*
 * Thread-pool service for table reading, with a per-call executing context that turns task
 * failures into builder errors. Reading a table that fails with an OlapBuilderErrorException is
 * reported as that error; any other Throwable, RuntimeException or CdRuntimeException is wrapped
 * as UNEXPECTED_ERROR. Each error is logged only when the inherited reportException returns true.
 */
package rallemex.iccube.builder.executor.rowreading;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorService;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.Serializable;

public class OlapBuilderTableRowReadingThreadPoolExecutorService
        extends OlapThreadPoolExecutorService<OlapBuilderContext> {

    public OlapBuilderTableRowReadingThreadPoolExecutorService(int prefix, int threadCount) {
        // The prefix passed in is the executor count, so the pool's name reads like "1-tbl-read".
        super(prefix + "-tbl-read", threadCount);
    }

    /**
     * Called by the base service to create a context for each processTasks run, so the
     * reading-specific error handling replaces the default.
     */
    @Override
    protected ExecutingContext doCreateExecutingContext(
            String type,
            OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy,
            OlapBuilderContext context,
            int queueSize) {
        return new ReadingExecutingContext(type,
                                           schedulingPolicy,
                                           context,
                                           queueSize);
    }

    public static class ReadingExecutingContext
            extends OlapThreadPoolExecutorService.ExecutingContext<OlapBuilderContext> {

        ReadingExecutingContext(
                String type,
                OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy,
                OlapBuilderContext executionContext,
                int queueSize) {
            super(type,
                  schedulingPolicy,
                  executionContext,
                  queueSize);
        }

        @Override
        protected void reportResolvedException(OlapBuilderContext executionContext, Throwable error) {
            CdRuntimeException unexpected = createUnexpectedException(error);
            if (reportException(unexpected)) {
                OlapLoggers.BUILDER_TABLE.error("table reading unexpected exception", unexpected);
            }
        }

        @Override
        protected void reportResolvedRuntimeException(OlapBuilderContext executionContext, RuntimeException error) {
            CdRuntimeException unexpected = createUnexpectedException(error);
            if (reportException(unexpected)) {
                OlapLoggers.BUILDER_TABLE.error("table reading unexpected exception", unexpected);
            }
        }

        @Override
        protected void reportResolvedCdRuntimeException(OlapBuilderContext executionContext, CdRuntimeException error) {
            // Builder errors already carry a code and parameters, so they are reported as they are
            // rather than wrapped.
            if (error instanceof OlapBuilderErrorException) {
                if (reportException(error)) {
                    OlapLoggers.BUILDER_TABLE.error("table reading exception",
                                                    error);
                }

                return;
            }

            CdRuntimeException unexpected = createUnexpectedException(error);
            if (reportException(unexpected)) {
                OlapLoggers.BUILDER_TABLE.error("table reading unexpected exception", unexpected);
            }
        }

        /**
         * The original error is kept as the cause, and its toString is the only message parameter.
         * For example, an IllegalStateException("x") yields the parameter
         * "java.lang.IllegalStateException: x".
         */
        private CdRuntimeException createUnexpectedException(Throwable error) {
            return new OlapBuilderErrorException(error,
                                                 OlapBuilderErrorCode.UNEXPECTED_ERROR,
                                                 new Serializable[]{error.toString()});
        }
    }
}
