package rallemex.iccube.common.executor;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.common.IOlapCancellingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

/**
 * A pool of threads running the tasks of several callers at once. Each call to processTasks gets
 * its own executing context: its tasks are queued (in a {@link OlapThreadPoolExecutorOrderedFutureTaskQueue},
 * following the scheduling policy of its task factory) with at most queueSize of them pending,
 * and the call returns once they have all run. The first failure of a task stops the remaining
 * ones of the same call and is thrown by processTasks (once the subclass has turned it into a
 * CdRuntimeException); the same happens when the context is cancelling, without the exception.
 */
public abstract class OlapThreadPoolExecutorService<CONTEXT extends IOlapCancellingContext> {

	private final String type;

	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Signalled whenever a task is queued or completes, and on shutdown.
	 */
	private final Condition changed = lock.newCondition();

	private final OlapThreadPoolExecutorOrderedFutureTaskQueue queue = new OlapThreadPoolExecutorOrderedFutureTaskQueue();

	private final List<Thread> threads = new ArrayList<>();

	private boolean shutdown;

	protected OlapThreadPoolExecutorService(String type, int threadCount) {
		this.type = type;
		final OlapThreadFactory threadFactory = new OlapThreadFactory(type);
		for (int ii = 0; ii < threadCount; ii++) {
			// The threads start right away and run work until shutdownNow.
			final Thread thread = threadFactory.newThread(this::work);
			threads.add(thread);
			thread.start();
		}
	}

	/**
	 * Whether the pool runs MDX evaluation tasks.
	 */
	public boolean isMdx() {
		return false;
	}

	protected abstract ExecutingContext<CONTEXT> doCreateExecutingContext(String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, CONTEXT context, int queueSize);

	/**
	 * Runs every task of the factory on the pool and returns once they have all run; a queueSize of
	 * 0 or less does not limit the number of pending tasks.
	 */
	public void processTasks(CONTEXT context, int queueSize, IOlapThreadPoolExecutorTaskFactory<?> tasks, IOlapThreadPoolExecutorServiceListener listener) {
		listener.onProcessTasksStarted();
		final ExecutingContext<CONTEXT> executingContext;
		try {
			// Created inside the outer try, so onProcessTasksCompleted is called even when
			// creation or init fails.
			executingContext = doCreateExecutingContext(type, tasks.getSchedulingPolicy(), context, queueSize);
			tasks.init();
			try {
				while (executingContext.willExecuteTask()) {
					final IOlapThreadPoolExecutorTask task;
					try {
						task = tasks.next();
					} catch (RuntimeException ex) {
						// A failure of the factory is handled like a task failure: it stops the
						// loop and is thrown at the end.
						listener.onNextTaskException(ex);
						executingContext.reportError(ex);
						break;
					}
					// A null from next means the factory has no more tasks.
					if (task == null) {
						break;
					}
					submit(executingContext, task);
				}
			} finally {
				// When the run stopped on a failure or cancellation, the still queued tasks of
				// this call are dropped. Running ones finish. After a normal end nothing is
				// dropped.
				final int cancelledTaskCount = executingContext.willExecuteTask() ? 0 : cancelQueuedTasks(executingContext);
				listener.onWaitingForTaskProcessingCompletion(cancelledTaskCount);
				// Waits even after a failure, so no task of this call is still running once
				// processTasks returns.
				waitForCompletion(executingContext);
				listener.onWaitingForTaskProcessingCompleted();
				tasks.done();
			}
		} finally {
			listener.onProcessTasksCompleted();
		}
		// An exception thrown by submit or the listener propagates before this point, and the
		// reported one is then not thrown.
		final CdRuntimeException error = executingContext.reportedException;
		if (error != null) {
			throw error;
		}
	}

	public int getQueuedTaskCount() {
		lock.lock();
		try {
			return queue.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Drops the queued tasks and stops the threads (interrupting the running tasks); the pool
	 * accepts no task afterwards.
	 */
	public void shutdownNow() {
		lock.lock();
		try {
			shutdown = true;
			// Walks an array taken from the queue, because tasks are removed from the queue during
			// the walk.
			for (OlapThreadPoolContextFutureTask task : queue.toArray_(new OlapThreadPoolContextFutureTask[0])) {
				if (task != null && queue.remove(task)) {
					task.cancel(false);
					// Dropped tasks still leave the pending count, otherwise their callers would
					// wait forever in waitForCompletion.
					task.getExecutingContext().pendingTaskCount--;
				}
			}
			changed.signalAll();
		} finally {
			lock.unlock();
		}
		for (Thread thread : threads) {
			// Wakes the threads waiting in work and interrupts the running tasks.
			thread.interrupt();
		}
	}

	/**
	 * Queues the task, once the executing context has fewer than queueSize pending tasks.
	 */
	private void submit(ExecutingContext<CONTEXT> executingContext, IOlapThreadPoolExecutorTask task) {
		lock.lock();
		try {
			// A queueSize of 0 or less never blocks. With queueSize 4, the fifth submit waits
			// until one of the four pending tasks completes.
			while (!shutdown && executingContext.queueSize > 0 && executingContext.pendingTaskCount >= executingContext.queueSize) {
				changed.awaitUninterruptibly();
			}
			if (shutdown) {
				throw new RuntimeException("internal error: " + type + " executor service has been shut down");
			}
			// Counted before it is offered, so waitForCompletion cannot miss a task that has not
			// started yet.
			executingContext.pendingTaskCount++;
			queue.offer(new OlapThreadPoolContextFutureTask<Void>(executingContext, task));
			changed.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the still queued tasks of the executing context and returns their count.
	 */
	private int cancelQueuedTasks(ExecutingContext<CONTEXT> executingContext) {
		lock.lock();
		try {
			int count = 0;
			for (OlapThreadPoolContextFutureTask task : queue.toArray_(new OlapThreadPoolContextFutureTask[0])) {
				if (task != null && task.getExecutingContext() == executingContext && queue.remove(task)) {
					task.cancel(false);
					executingContext.pendingTaskCount--;
					count++;
				}
			}
			changed.signalAll();
			return count;
		} finally {
			lock.unlock();
		}
	}

	private void waitForCompletion(ExecutingContext<CONTEXT> executingContext) {
		lock.lock();
		try {
			// Uninterruptible: the caller must not return while tasks of its context are queued or
			// running.
			while (executingContext.pendingTaskCount > 0) {
				changed.awaitUninterruptibly();
			}
			// Set under the lock once nothing is pending; from then on willExecuteTask is false.
			executingContext.done = true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The loop of a pool thread: takes the next task the queue hands out, runs it and reports its
	 * failure to its executing context.
	 */
	private void work() {
		while (true) {
			OlapThreadPoolContextFutureTask task = null;
			lock.lock();
			try {
				// The queue is polled only while not shut down, so returning on shutdown never
				// drops a task already taken.
				while (!shutdown && (task = queue.poll()) == null) {
					changed.await();
				}
				if (shutdown) {
					return;
				}
				// Told under the lock before the task runs, so the queue's scheduling sees it as
				// running.
				queue.onTaskProcessingStarted(task);
			} catch (InterruptedException ex) {
				return;
			} finally {
				lock.unlock();
			}
			final ExecutingContext<?> executingContext = task.getExecutingContext();
			try {
				task.run();
				task.get();
			} catch (ExecutionException ex) {
				// Only the cause is reported. Any failure makes willExecuteTask false for the
				// remaining tasks of the same call.
				executingContext.reportError(ex.getCause());
			} catch (InterruptedException | CancellationException ex) {
				// shutting down
			} finally {
				lock.lock();
				try {
					queue.onTaskProcessingCompleted(task);
					// Done in finally, so a failed or cancelled task still ends its pending count
					// and wakes the waiting caller.
					executingContext.pendingTaskCount--;
					changed.signalAll();
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * The state of one processTasks call: its tasks run while no failure has been reported and the
	 * context is not cancelling. The subclasses turn a failure into the CdRuntimeException reported
	 * through reportException.
	 */
	public abstract static class ExecutingContext<CONTEXT extends IOlapCancellingContext> {

		private final String type;

		private final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy;

		private final CONTEXT executionContext;

		private final int queueSize;

		/**
		 * Tasks queued or running; guarded by the lock of the service.
		 */
		private int pendingTaskCount;

		private volatile boolean done;

		/**
		 * Volatile: written from pool threads and read by the caller without the service lock.
		 */
		@Nullable
		private volatile CdRuntimeException reportedException;

		protected ExecutingContext(String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, CONTEXT executionContext, int queueSize) {
			this.type = type;
			this.schedulingPolicy = schedulingPolicy;
			this.executionContext = executionContext;
			this.queueSize = queueSize;
		}

		public String getType() {
			return type;
		}

		public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
			return schedulingPolicy;
		}

		/**
		 * Whether processTasks has returned (all the tasks have run).
		 */
		public boolean isDone() {
			return done;
		}

		public boolean willExecuteTask() {
			return !done && reportedException == null && !executionContext.isCancelling();
		}

		protected abstract void reportResolvedException(CONTEXT executionContext, Throwable error);

		protected abstract void reportResolvedRuntimeException(CONTEXT executionContext, RuntimeException error);

		protected abstract void reportResolvedCdRuntimeException(CONTEXT executionContext, CdRuntimeException error);

		/**
		 * Keeps the first reported exception (thrown by processTasks); returns false for the later
		 * ones, which are dropped.
		 */
		protected synchronized boolean reportException(CdRuntimeException error) {
			if (reportedException != null) {
				return false;
			}
			reportedException = error;
			return true;
		}

		void reportError(Throwable error) {
			if (error instanceof CdRuntimeException cdError) {
				reportResolvedCdRuntimeException(executionContext, cdError);
			} else if (error instanceof RuntimeException runtimeError) {
				reportResolvedRuntimeException(executionContext, runtimeError);
			} else {
				reportResolvedException(executionContext, error);
			}
		}
	}
}
