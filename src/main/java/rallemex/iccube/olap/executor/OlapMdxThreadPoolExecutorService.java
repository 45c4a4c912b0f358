/*
 * Adapts the generic pool to MDX evaluation: it flags itself as MDX and supplies an executing
 * context whose error hooks turn whatever a task threw into an OlapEvaluationException before
 * reporting it. Each of the three hooks converts the error, asks reportException whether to log
 * it, and if so logs it to the MDX evaluation logger. The log message tells which kind of
 * throwable arrived. Evaluation exceptions pass through unchanged, so they keep their own error
 * code.
 */
package rallemex.iccube.olap.executor;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorService;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.select.context.IOlapExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

public abstract class OlapMdxThreadPoolExecutorService extends OlapThreadPoolExecutorService<IOlapExecutionContext>
{
  public OlapMdxThreadPoolExecutorService (String type, int threadCount)
  {
    super(type, threadCount);
  }

  @Override
  public boolean isMdx ()
  {
    return true;
  }
  
  /**
   * The base pool calls this factory hook, and returning the nested subclass is what sends task
   * failures through the MDX-specific reporting below.
   */
  @Override
  protected OlapThreadPoolExecutorService.ExecutingContext doCreateExecutingContext (String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, IOlapExecutionContext context, int queueSize)
  {
    return new ExecutingContext(type, schedulingPolicy, context, queueSize);
  }
  
  public static class ExecutingContext extends OlapThreadPoolExecutorService.ExecutingContext<IOlapExecutionContext>
  {
    public ExecutingContext (String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, IOlapExecutionContext executionContext, int queueSize)
    {
      super(type, schedulingPolicy, executionContext, queueSize);
    }

    @Override
    protected void reportResolvedException (IOlapExecutionContext executionContext, Throwable error)
    {
      CdRuntimeException unexpected = createUnexpectedException(executionContext, error);
      // Logging happens only when reportException returns true for the converted exception.
      if (reportException(unexpected))
        OlapLoggers.MDX_EVALUATION.error("MDX evaluation unexpected exception", unexpected);
    }
    
    @Override
    protected void reportResolvedRuntimeException (IOlapExecutionContext executionContext, RuntimeException error)
    {
      CdRuntimeException unexpected = createUnexpectedException(executionContext, error);
      if (reportException(unexpected))
        OlapLoggers.MDX_EVALUATION.error("MDX evaluation unexpected (runtime) exception", unexpected);
    }
    
    @Override
    protected void reportResolvedCdRuntimeException (IOlapExecutionContext executionContext, CdRuntimeException error)
    {
      CdRuntimeException unexpected = createUnexpectedException(executionContext, error);
      if (reportException(unexpected))
        OlapLoggers.MDX_EVALUATION.error("MDX evaluation unexpected (runtime-x) exception", unexpected);
    }

    /**
     * Maps a throwable to an evaluation exception. An existing OlapEvaluationException is returned
     * as is, a StackOverflowError becomes CALC_MEMBER_STACK_OVERFLOW, and anything else becomes
     * SELECT_EVAL_UNEXPECTED_ERROR. The new exceptions are built from the original throwable, the
     * context's exception data and the original message.
     */
    private CdRuntimeException createUnexpectedException(IOlapExecutionContext executionContext, Throwable error)
    {
      if (error instanceof OlapEvaluationException evalError)
      {
        if (evalError.isCausedBy(OlapErrorCode.SELECT_MAX_CELL_COUNT))
          return evalError;
        return evalError;
      }
      // StackOverflowError is an Error, not an Exception, so among the three hooks only
      // reportResolvedException can pass one here.
      if (error instanceof StackOverflowError)
        return new OlapEvaluationException(error, executionContext.asExceptionContext(), OlapErrorCode.CALC_MEMBER_STACK_OVERFLOW, error.getMessage());
      return new OlapEvaluationException(error, executionContext.asExceptionContext(), OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, error.getMessage());
    }
  }
}
