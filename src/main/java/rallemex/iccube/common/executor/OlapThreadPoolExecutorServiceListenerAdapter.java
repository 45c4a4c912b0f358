package rallemex.iccube.common.executor;

/**
 * Listener that reacts to none of the events; subclasses override the ones they need.
 */
public class OlapThreadPoolExecutorServiceListenerAdapter implements IOlapThreadPoolExecutorServiceListener {

	@Override
	public void onProcessTasksStarted() {
	}

	@Override
	public void onWaitingForTaskProcessingCompletion(int cancelledTaskCount) {
	}

	@Override
	public void onWaitingForTaskProcessingCompleted() {
	}

	@Override
	public void onProcessTasksCompleted() {
	}

	/**
	 * The same exception is also reported to the executing context, so ignoring it here does not
	 * hide it.
	 */
	@Override
	public void onNextTaskException(RuntimeException e) {
	}
}
