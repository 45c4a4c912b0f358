/*
 * Callbacks for the stages of a task-processing run: start, waiting for completion with the
 * cancelled-task count, end, and exceptions raised while getting the next task.
 */
package rallemex.iccube.common.executor;

public interface IOlapThreadPoolExecutorServiceListener {

	/**
	 * Shared instance built from the adapter class, for callers that need no callbacks.
	 */
	public static IOlapThreadPoolExecutorServiceListener EMPTY_LISTENER = new OlapThreadPoolExecutorServiceListenerAdapter();

	void onProcessTasksStarted();

	void onWaitingForTaskProcessingCompletion(int cancelledTaskCount);

	void onWaitingForTaskProcessingCompleted();

	void onProcessTasksCompleted();

	void onNextTaskException(RuntimeException e);
}
