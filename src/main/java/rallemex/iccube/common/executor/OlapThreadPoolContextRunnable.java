/*
 * Runs one task on a pool thread, but only if its context still accepts it, with the queuing
 * statement's sum algorithm installed in the thread-local for the run.
 */
package rallemex.iccube.common.executor;

import rallemex.iccube.olap.facts.column.aggregator.OlapAggregationSumAlgo;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;

class OlapThreadPoolContextRunnable implements Runnable {

	final OlapThreadPoolExecutorService.ExecutingContext executingContext;
	final IOlapThreadPoolExecutorTask task;
	/**
	 * The sum algorithm of the statement queuing the task, since the pool threads outlive it.
	 */
	final OlapAggregationSumAlgo sumAlgo = OlapFactColumnSumDoubleAggregator.STATEMENT_SUM_ALGO.get();

	OlapThreadPoolContextRunnable(OlapThreadPoolExecutorService.ExecutingContext executingContext, IOlapThreadPoolExecutorTask task) {
		this.executingContext = executingContext;
		this.task = task;
	}

	@Override
	public void run() {
		if (executingContext.willExecuteTask()) {
			// Saves the pool thread's own value and restores it in finally, so a later task on the
			// same thread never inherits this statement's algorithm, even after an exception.
			final OlapAggregationSumAlgo threadSumAlgo = OlapFactColumnSumDoubleAggregator.STATEMENT_SUM_ALGO.get();
			OlapFactColumnSumDoubleAggregator.STATEMENT_SUM_ALGO.set(sumAlgo);
			try {
				OlapThreadPoolExecutorTaskExecutor.execute(task);
			} finally {
				OlapFactColumnSumDoubleAggregator.STATEMENT_SUM_ALGO.set(threadSumAlgo);
			}
			// A context already done after its task ran is inconsistent; the exception thrown here
			// is captured by the enclosing FutureTask as the task's failure.
			if (executingContext.isDone()) {
				throw new RuntimeException("internal error: inconsistent " + executingContext.getType() + " execution (5)");
			}
		}
	}
}
