/*
 * Future task that wraps an executor task in a context-aware runnable and keeps that context, so
 * the ordered queue can group and schedule tasks by context and policy.
 */
package rallemex.iccube.common.executor;

import java.util.concurrent.FutureTask;

public class OlapThreadPoolContextFutureTask<V> extends FutureTask<V> implements IOlapThreadPoolExecutorFutureTask {

	final OlapThreadPoolExecutorService.ExecutingContext executingContext;

	public OlapThreadPoolContextFutureTask(OlapThreadPoolExecutorService.ExecutingContext executingContext, IOlapThreadPoolExecutorTask task) {
		// No result value is set, so the future always yields null.
		super(new OlapThreadPoolContextRunnable(executingContext, task), null);
		this.executingContext = executingContext;
	}

	public OlapThreadPoolExecutorService.ExecutingContext getExecutingContext() {
		return executingContext;
	}
}
