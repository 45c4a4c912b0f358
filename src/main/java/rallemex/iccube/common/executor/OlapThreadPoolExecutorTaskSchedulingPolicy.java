package rallemex.iccube.common.executor;

/**
 * How the tasks of one executing context are scheduled against those of the other contexts sharing
 * the pool (see {@link OlapThreadPoolExecutorOrderedFutureTaskQueue}).
 */
public enum OlapThreadPoolExecutorTaskSchedulingPolicy {

	/**
	 * The tasks go to a queue shared by every context, in the order they are offered.
	 */
	NONE,

	/**
	 * The tasks of a context run one at a time, in the order they are offered.
	 */
	POST_ORDER,

	/**
	 * The tasks of a context may run at the same time; a context with no running task is served
	 * first.
	 */
	PARTITION,

}
