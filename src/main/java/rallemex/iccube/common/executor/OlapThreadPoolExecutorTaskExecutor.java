package rallemex.iccube.common.executor;

/**
 * Runs a task, whether on a pool thread or inline on the caller thread.
 */
public abstract class OlapThreadPoolExecutorTaskExecutor {

	/**
	 * No instances; only the static execute is meant to be called.
	 */
	private OlapThreadPoolExecutorTaskExecutor() {
	}

	public static void execute(IOlapThreadPoolExecutorTask task) {
		task.execute();
	}
}
