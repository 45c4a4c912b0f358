/*
 * Contract for the pool's pending-task queue: it offers, polls, peeks, removes and counts tasks,
 * can be frozen and unfrozen per schema, and is told when each taken task starts and completes so
 * it can adjust its ordering.
 */
package rallemex.iccube.common.executor;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public interface IOlapThreadPoolExecutorFutureTaskQueue<TASK extends IOlapThreadPoolExecutorFutureTask> {

	void freezeForSchema(Logger logger, String reqUUID, String schema);

	void unfreezeForSchema(Logger logger, String reqUUID, String schema);

	void onTaskProcessingStarted(TASK task);

	void onTaskProcessingCompleted(TASK task);

	void clear();

	int size();

	boolean offer(TASK e);

	boolean remove(Object o);

	@Nullable
	TASK peek();

	@Nullable
	TASK poll();

	<T> T[] toArray_(T[] _tasks);

}
