/*
 * Runs table row processing tasks on a thread pool whose name is the prefix followed by
 * "-tbl-proc", for example prefix 3 gives "3-tbl-proc". Its executing context turns every failure
 * into an OlapBuilderErrorException before reporting it: builder errors pass through unchanged,
 * while any other throwable or runtime exception becomes an UNEXPECTED_ERROR carrying the error's
 * text. In every case the error is logged only when reportException returns true.
 */
package rallemex.iccube.builder.executor.rowprocessing;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorService;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.Serializable;

/**
 * Support the execution of the table row processing task.
 */
public class OlapBuilderTableRowProcessingThreadPoolExecutorService extends OlapThreadPoolExecutorService<OlapBuilderContext> {
    public OlapBuilderTableRowProcessingThreadPoolExecutorService(int prefix, int threadCount) {
        super(prefix + "-tbl-proc", threadCount);
    }

    @Override
    protected ExecutingContext doCreateExecutingContext(String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, OlapBuilderContext context, int queueSize) {
        return new ProcessingExecutingContext(type, schedulingPolicy, context, queueSize);
    }

    /**
     * Created per execution through doCreateExecutingContext with the type, scheduling policy,
     * builder context and queue size passed through unchanged.
     */
    public static class ProcessingExecutingContext extends ExecutingContext<OlapBuilderContext> {
        ProcessingExecutingContext(String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, OlapBuilderContext executionContext, int queueSize) {
            super(type, schedulingPolicy, executionContext, queueSize);
        }

        @Override
        protected void reportResolvedException(OlapBuilderContext executionContext, Throwable error) {
            CdRuntimeException unexpected = createUnexpectedException(error);
            if (reportException(unexpected)) {
                OlapLoggers.BUILDER_TABLE.error("table processing unexpected exception", unexpected);
            }
        }

        @Override
        protected void reportResolvedRuntimeException(OlapBuilderContext executionContext, RuntimeException error) {
            CdRuntimeException unexpected = createUnexpectedException(error);
            if (reportException(unexpected)) {
                OlapLoggers.BUILDER_TABLE.error("table processing unexpected exception", unexpected);
            }
        }

        @Override
        protected void reportResolvedCdRuntimeException(OlapBuilderContext executionContext, CdRuntimeException error) {
            // A builder error already carries its own error code, so it is reported as it is; any
            // other CdRuntimeException is treated as unexpected and wrapped.
            if (error instanceof OlapBuilderErrorException) {
                if (reportException(error)) {
                    OlapLoggers.BUILDER_TABLE.error("table processing exception", error);
                }
            } else {
                CdRuntimeException unexpected = createUnexpectedException(error);
                if (reportException(unexpected)) {
                    OlapLoggers.BUILDER_TABLE.error("table processing unexpected exception", unexpected);
                }
            }
        }

        /**
         * The single message parameter is error.toString(), which gives the exception class name
         * followed by its message, if it has one.
         */
        private CdRuntimeException createUnexpectedException(Throwable error) {
            return new OlapBuilderErrorException(
                    error,
                    OlapBuilderErrorCode.UNEXPECTED_ERROR,
                    new Serializable[]{error.toString()}
            );
        }
    }
}
