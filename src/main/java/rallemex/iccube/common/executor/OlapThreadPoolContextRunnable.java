package rallemex.iccube.common.executor;

class OlapThreadPoolContextRunnable implements Runnable {

	final OlapThreadPoolExecutorService.ExecutingContext executingContext;
	final IOlapThreadPoolExecutorTask task;

	OlapThreadPoolContextRunnable(OlapThreadPoolExecutorService.ExecutingContext executingContext, IOlapThreadPoolExecutorTask task) {
		this.executingContext = executingContext;
		this.task = task;
	}

	@Override
	public void run() {
		// The task body runs only if the context agrees; once it has run, a context already marked
		// done is treated as an internal inconsistency.
		if (executingContext.willExecuteTask()) {
			OlapThreadPoolExecutorTaskExecutor.execute(task);
			if (executingContext.isDone()) {
				throw new RuntimeException("internal error: inconsistent " + executingContext.getType() + " execution (5)");
			}
		}
	}
}
