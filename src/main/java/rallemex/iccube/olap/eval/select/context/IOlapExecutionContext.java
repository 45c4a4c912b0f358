/*
 * Execution context contract that adds the cancellation check and a way to expose itself as the
 * context used for evaluation errors.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.common.IOlapContext;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;

public interface IOlapExecutionContext extends IOlapContext {

  @Override
  boolean isCancelling();

  IOlapEvaluationExceptionContext asExceptionContext();
}
