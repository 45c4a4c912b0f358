/*
 * Pending tasks are held in per-context sub-queues plus one shared sub-queue for NONE-policy
 * tasks, scanned in list order by peek and poll. Each POST_ORDER or PARTITION context gets its own
 * sub-queue, added at the front when its first task is offered. Polling a task from such a
 * sub-queue raises its active count; onTaskProcessingStarted then moves that sub-queue to the back
 * so other contexts are served first. onTaskProcessingCompleted lowers the count and drops the
 * sub-queue once it is idle and empty. POST_ORDER sub-queues hand out one task at a time, and
 * PARTITION sub-queues are passed over while busy unless nothing else is ready.
 */
package rallemex.iccube.common.executor;

import java.lang.reflect.Array;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import rallemex.iccube.common.executor.OlapThreadPoolExecutorService.ExecutingContext;

public class OlapThreadPoolExecutorOrderedFutureTaskQueue extends AbstractQueue<OlapThreadPoolContextFutureTask>
		implements IOlapThreadPoolExecutorFutureTaskQueue<OlapThreadPoolContextFutureTask> {


	/**
	 * List order is the scan order for peek and poll; the NONE sub-queue is never dropped, since
	 * cleanup skips it and a move puts it straight back.
	 */
	private final LinkedList<Queue> queues = new LinkedList<Queue>();

	private final Queue noneQueue = new Queue(OlapThreadPoolExecutorTaskSchedulingPolicy.NONE);


	public OlapThreadPoolExecutorOrderedFutureTaskQueue() {
		// The NONE sub-queue starts as the only entry.
		queues.addLast(noneQueue);
	}


	/**
	 * This queue does not freeze per schema; both calls do nothing.
	 */
	@Override
	public void freezeForSchema(Logger logger, String reqUUID, String schema) {
		// NOP
	}

	@Override
	public void unfreezeForSchema(Logger logger, String reqUUID, String schema) {
		// NOP
	}


	@Override
	public void onTaskProcessingStarted(OlapThreadPoolContextFutureTask task) {
		final ExecutingContext context = task.getExecutingContext();
		final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy = context.getSchedulingPolicy();

		final Queue toMove;
		// The sub-queue must still exist: cleanup only drops it once it has no pending tasks and
		// no active count, and the preceding poll raised that count.
		if (schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER ||
				schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION) {
			Queue queue = null;
			for (Queue availableQueue : queues) {
				if (availableQueue.context == context) {
					queue = availableQueue;
					break;
				}
			}
			toMove = queue;
			if (toMove == null) {
				throw new RuntimeException("internal error : inconsistent available queue usage");
			}
		} else if (schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.NONE) {
			toMove = noneQueue;
		} else {
			throw new RuntimeException("internal error : unexpected scheduling policy [" + schedulingPolicy.name() + ']');
		}

		// Moving to the back rotates contexts; for example [A, B, NONE] becomes [B, NONE, A] when
		// a task of A starts. With one sub-queue there is nothing to reorder.
		if (toMove != null && queues.size() > 1 && queues.remove(toMove)) {
			queues.addLast(toMove);
		}
	}

	@Override
	public void onTaskProcessingCompleted(OlapThreadPoolContextFutureTask task) {
		final ExecutingContext context = task.getExecutingContext();
		final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy = context.getSchedulingPolicy();

		if (schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER ||
				schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION) {
			Queue toCleanup = null;
			for (Queue availableQueue : queues) {
				if (availableQueue.context == context) {
					// Undoes the increment made by Queue.poll for this task.
					availableQueue.activeTaskCount--;
					toCleanup = availableQueue;
					break;
				}
			}
			if (toCleanup == null) {
				throw new RuntimeException("internal error : inconsistent available queue usage");
			}
			// Drops the sub-queue if this was its last running task and none are pending.
			cleanup(toCleanup);
		} else if (schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.NONE) {
			// NOP
		} else {
			throw new RuntimeException("internal error : unexpected scheduling policy [" + schedulingPolicy.name() + ']');
		}
	}


	@Override
	public void clear() {
		// Iterates a copy because cleanup removes sub-queues from the live list, which would break
		// iteration over it.
		final List<Queue> copy = new ArrayList<Queue>(queues);
		for (Queue queue : copy) {
			queue.tasks.clear();
			// Sub-queues with running tasks survive here and are dropped when their last task
			// completes.
			cleanup(queue);
		}
	}

	/**
	 * Keeps the NONE sub-queue and any sub-queue with running tasks, so completion callbacks still
	 * find their context's sub-queue.
	 */
	private void cleanup(Queue toCleanup) {
		if (toCleanup.schedulingPolicy != OlapThreadPoolExecutorTaskSchedulingPolicy.NONE &&
				toCleanup.activeTaskCount <= 0 && toCleanup.tasks.isEmpty()) {
			queues.remove(toCleanup);
		}
	}

	@Override
	public int size() {
		int size = 0;
		for (Queue queue : queues) {
			size += queue.tasks.size();
		}
		return size;
	}

	@Override
	public boolean offer(OlapThreadPoolContextFutureTask task) {
		final ExecutingContext context = task.getExecutingContext();
		final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy = context.getSchedulingPolicy();

		if (schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.NONE) {
			return offerNoneTask(task);
		} else if (schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER ||
				schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION) {
			return offerOtherTask(context, task);
		} else {
			throw new RuntimeException("internal error : unexpected scheduling policy [" + schedulingPolicy.name() + ']');
		}
	}

	private boolean offerNoneTask(OlapThreadPoolContextFutureTask task) {
		// The NONE sub-queue is an unbounded list, so offering always succeeds.
		this.noneQueue.tasks.offer(task);
		return true;
	}

	private boolean offerOtherTask(ExecutingContext context, OlapThreadPoolContextFutureTask task) {
		for (Queue availableQueue : queues) {
			if (availableQueue.context == context) {
				availableQueue.tasks.offer(task);
				return true;
			}
		}
		// A context's first task puts its new sub-queue at the front, so newer contexts come
		// first: offering A then B gives [B, A, NONE].
		final Queue queue = new Queue(context);
		queue.tasks.offer(task);
		queues.addFirst(queue);
		return true;
	}

	@Override
	public boolean remove(Object o) {
		boolean removed = false;
		Queue toCleanup = null;
		for (Queue queue : queues) {
			if (queue.tasks.remove(o)) {
				toCleanup = queue;
				removed = true;
				break;
			}
		}
		if (toCleanup != null) {
			cleanup(toCleanup);
		}
		return removed;
	}

	@Nullable
	@Override
	public OlapThreadPoolContextFutureTask peek() {
		for (Queue queue : queues) {
			// First pass skips busy PARTITION sub-queues; with [P active 1 with 2 pending, NONE
			// with 1 pending] it returns the NONE task first.
			if (queue.schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION && queue.activeTaskCount > 0) {
				continue;
			}
			final OlapThreadPoolContextFutureTask t = queue.peek();
			if (t != null) {
				return t;
			}
		}
		// Second pass falls back to a busy PARTITION sub-queue when nothing else is ready; a busy
		// POST_ORDER sub-queue still returns null.
		for (Queue queue : queues) {
			final OlapThreadPoolContextFutureTask t = queue.peek();
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Nullable
	@Override
	public OlapThreadPoolContextFutureTask poll() {
		for (Queue queue : queues) {
			if (queue.schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION && queue.activeTaskCount > 0) {
				continue;
			}
			// Queue.poll raises the active count of POST_ORDER and PARTITION sub-queues when it
			// hands out a task.
			final OlapThreadPoolContextFutureTask t = queue.poll();
			if (t != null) {
				return t;
			}
		}
		for (Queue queue : queues) {
			final OlapThreadPoolContextFutureTask t = queue.poll();
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Override
	public Iterator<OlapThreadPoolContextFutureTask> iterator() {
		// Generic iteration is refused; toArray_ gives the snapshot instead.
		throw new RuntimeException("internal error: task queue inconsistent usage (iterator)");
	}

	@Override
	public <T> T[] toArray(T[] a) {
		throw new RuntimeException("internal error: task queue inconsistent usage (toArray)");
	}

	@Override
	public <T> T[] toArray_(T[] a) {
		int size = size();
		if (a.length < size) {
			// When the array is too small, a new one with the same component type and exact size
			// is allocated.
			a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
		}
		int pos = 0;
		for (Queue availableQueue : queues) {
			for (OlapThreadPoolContextFutureTask task : availableQueue.tasks) {
				a[pos++] = (T) task;
			}
		}
		return a;
	}

	@Override
	public String toString() {
		return "...";
	}

	/**
	 * One sub-queue: a FIFO list of pending tasks and a count of tasks taken but not yet
	 * completed; context is null only for the NONE sub-queue.
	 */
	static class Queue {

		final ExecutingContext context;

		final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy;

		final LinkedList<OlapThreadPoolContextFutureTask> tasks = new LinkedList<OlapThreadPoolContextFutureTask>();

		/**
		 * Raised by poll and lowered by onTaskProcessingCompleted; it stays 0 for NONE.
		 */
		int activeTaskCount;


		Queue(OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy) {
			this.context = null;
			this.schedulingPolicy = schedulingPolicy;
		}

		Queue(ExecutingContext context) {
			this.context = context;
			this.schedulingPolicy = context.getSchedulingPolicy();
		}


		/**
		 * A POST_ORDER sub-queue shows nothing while one of its tasks is active, so its tasks run
		 * strictly one after another; PARTITION always shows its head.
		 */
		@Nullable
		OlapThreadPoolContextFutureTask peek() {
			if (this.schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.NONE) {
				return tasks.peek();
			} else if (this.schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER) {
				if (this.activeTaskCount <= 0) {
					return tasks.peek();
				} else {
					return null;
				}
			} else if (this.schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION) {
				return tasks.peek();
			} else {
				throw new RuntimeException("internal error : unexpected scheduling policy [" + this.schedulingPolicy.name() + ']');
			}
		}

		/**
		 * The count rises only when a task was actually taken, so polling an empty sub-queue
		 * leaves it unchanged.
		 */
		@Nullable
		OlapThreadPoolContextFutureTask poll() {
			if (this.schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.NONE) {
				return tasks.poll();
			} else if (this.schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER) {
				if (this.activeTaskCount <= 0) {
					final OlapThreadPoolContextFutureTask t = tasks.poll();
					if (t != null) {
						this.activeTaskCount++;
					}
					return t;
				} else {
					return null;
				}
			} else if (this.schedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION) {
				final OlapThreadPoolContextFutureTask t = tasks.poll();
				if (t != null) {
					this.activeTaskCount++;
				}
				return t;
			} else {
				throw new RuntimeException("internal error : unexpected scheduling policy [" + this.schedulingPolicy.name() + ']');
			}
		}

	}
}
