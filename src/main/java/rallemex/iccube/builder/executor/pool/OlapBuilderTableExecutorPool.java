/*
 * Keeps four separate free lists of idle row-reading and row-processing executors, one pair for
 * builds and one pair for table browsing, so callers can borrow an executor and hand it back
 * instead of creating one per table. Each list is guarded by synchronizing on the list itself, and
 * no method ever holds two of these locks at once. A borrow removes the head of a list or builds a
 * new executor when the list is empty. A release pushes the executor back onto the head. Only
 * executors currently sitting idle in a list are counted by the queue-size getters or stopped by
 * shutdownNow.
 */
package rallemex.iccube.builder.executor.pool;

import rallemex.iccube.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskExecutor;
import rallemex.iccube.builder.executor.rowreading.OlapBuilderTableRowReadingTaskExecutor;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

/**
 * Executors handed out by a getOrCreate method belong to the caller until they are released, so
 * this pool neither counts nor shuts them down while they are out.
 */
public class OlapBuilderTableExecutorPool {

	/**
	 * Idle build executors; poll and push both work on the head, so the executor released most
	 * recently is reused first (LIFO).
	 */
	private final LinkedList<OlapBuilderTableRowReadingTaskExecutor> readingTaskExecutors = new LinkedList<OlapBuilderTableRowReadingTaskExecutor>();
	private final LinkedList<OlapBuilderTableRowProcessingTaskExecutor> processingTaskExecutors = new LinkedList<OlapBuilderTableRowProcessingTaskExecutor>();

	/**
	 * Browsing executors sit in their own lists so that build and browsing work never borrow each
	 * other's executors; the browsing ones are always created with asynchronous mode off.
	 */
	private final LinkedList<OlapBuilderTableRowReadingTaskExecutor> readingTaskExecutorsForTableBrowsing = new LinkedList<OlapBuilderTableRowReadingTaskExecutor>();
	private final LinkedList<OlapBuilderTableRowProcessingTaskExecutor> processingTaskExecutorsForTableBrowsing = new LinkedList<OlapBuilderTableRowProcessingTaskExecutor>();

	/**
	 * Sums getQueuedTaskCount over the idle reading executors while holding that list's lock; with
	 * no idle executors the result is 0.
	 */
	public long getLoadingQueuedTaskCount() {
		synchronized (this.readingTaskExecutors) {
			long count = 0;
			for (OlapBuilderTableRowReadingTaskExecutor olapBuilderTableTaskExecutor : this.readingTaskExecutors) {
				int queuedCount = olapBuilderTableTaskExecutor.getQueuedTaskCount();
				count += queuedCount;
			}
			return count;
		}

	}

	/**
	 * Same summation for the idle processing executors, under the processing list's lock.
	 */
	public long getProcessingQueuedTaskCount() {
		synchronized (this.processingTaskExecutors) {
			long count = 0;
			for (OlapBuilderTableRowProcessingTaskExecutor olapBuilderTableProcessingTaskExecutor : this.processingTaskExecutors) {
				int queuedCount = olapBuilderTableProcessingTaskExecutor.getQueuedTaskCount();
				count += queuedCount;
			}
			return count;
		}
	}

	/**
	 * Stops the lists in a fixed order: reading, reading-browsing, processing,
	 * processing-browsing. Each list is locked on its own, so a concurrent borrow or release on
	 * another list is not blocked.
	 */
	public void shutdownNow() {

		if (OlapLoggers.GENERAL.isInfoEnabled()) {
			OlapLoggers.GENERAL.info("builder-table-executor pool shutdown requested");
		}

		synchronized (this.readingTaskExecutors) {
			for (OlapBuilderTableRowReadingTaskExecutor readingTaskExecutor : this.readingTaskExecutors) {
				// A RuntimeException from one executor is logged and skipped so the rest still get
				// shut down.
				try {
					readingTaskExecutor.shutdownNow();
				} catch (RuntimeException ignored) {
					OlapLoggers.BUILDER.warn("[builder] could not properly shutdown a builder-reading-executor", ignored);
				}
			}
			// Clearing the list means a later borrow builds a fresh executor instead of reusing a
			// stopped one.
			this.readingTaskExecutors.clear();
		}
		synchronized (this.readingTaskExecutorsForTableBrowsing) {
			for (OlapBuilderTableRowReadingTaskExecutor readingTaskExecutor : this.readingTaskExecutorsForTableBrowsing) {
				try {
					readingTaskExecutor.shutdownNow();
				} catch (RuntimeException ignored) {
					OlapLoggers.BUILDER.warn("[builder] could not properly shutdown a builder-reading-executor", ignored);
				}
			}
			this.readingTaskExecutorsForTableBrowsing.clear();
		}
		synchronized (this.processingTaskExecutors) {
			for (OlapBuilderTableRowProcessingTaskExecutor processingTaskExecutor : this.processingTaskExecutors) {
				try {
					processingTaskExecutor.shutdownNow();
				} catch (RuntimeException ignored) {
					OlapLoggers.BUILDER.warn("[builder] could not properly shutdown a builder-processing-executor", ignored);
				}
			}
			this.processingTaskExecutors.clear();
		}
		synchronized (this.processingTaskExecutorsForTableBrowsing) {
			for (OlapBuilderTableRowProcessingTaskExecutor processingTaskExecutor : this.processingTaskExecutorsForTableBrowsing) {
				try {
					processingTaskExecutor.shutdownNow();
				} catch (RuntimeException ignored) {
					OlapLoggers.BUILDER.warn("[builder] could not properly shutdown a builder-processing-executor", ignored);
				}
			}
			this.processingTaskExecutorsForTableBrowsing.clear();
		}

		if (OlapLoggers.GENERAL.isInfoEnabled()) {
			OlapLoggers.GENERAL.info("builder-table-executor pool shutdown done");
		}
	}

	/**
	 * When an idle executor exists it is returned as is, and asyncReadLicensed and
	 * engineProperties are then not consulted. They only matter when a new executor has to be
	 * built.
	 */
	public OlapBuilderTableRowReadingTaskExecutor getOrCreateTableReadingTaskExecutor(boolean asyncReadLicensed, OlapProperties engineProperties) {
		synchronized (this.readingTaskExecutors) {
			if (this.readingTaskExecutors.isEmpty()) {
				return new OlapBuilderTableRowReadingTaskExecutor(asyncReadLicensed, engineProperties);
			}
			// The list is known to be non-empty under the lock, so poll never returns null here.
			return this.readingTaskExecutors.poll();
		}
	}

	public OlapBuilderTableRowReadingTaskExecutor getOrCreateTableReadingTaskExecutorForTableBrowsing(OlapProperties engineProperties) {
		synchronized (this.readingTaskExecutorsForTableBrowsing) {
			if (this.readingTaskExecutorsForTableBrowsing.isEmpty()) {
				return new OlapBuilderTableRowReadingTaskExecutor(false, engineProperties);
			}
			return this.readingTaskExecutorsForTableBrowsing.poll();
		}
	}

	/**
	 * Same borrow rule as the reading variant: the flag and properties only shape a newly built
	 * executor, never a reused one.
	 */
	public OlapBuilderTableRowProcessingTaskExecutor getOrCreateTableProcessingTaskExecutor(boolean asyncProcLicensed, OlapProperties engineProperties) {
		synchronized (this.processingTaskExecutors) {
			if (this.processingTaskExecutors.isEmpty()) {
				return new OlapBuilderTableRowProcessingTaskExecutor(asyncProcLicensed, engineProperties);
			}
			return this.processingTaskExecutors.poll();
		}
	}

	public OlapBuilderTableRowProcessingTaskExecutor getOrCreateTableProcessingTaskExecutorForTableBrowsing(OlapProperties engineProperties) {
		synchronized (this.processingTaskExecutorsForTableBrowsing) {
			if (this.processingTaskExecutorsForTableBrowsing.isEmpty()) {
				return new OlapBuilderTableRowProcessingTaskExecutor(false, engineProperties);
			}
			return this.processingTaskExecutorsForTableBrowsing.poll();
		}
	}

	/**
	 * A null argument is ignored, so callers can release unconditionally in a finally block even
	 * if the borrow never happened.
	 */
	public void releaseTableReadingTaskExecutor(@Nullable OlapBuilderTableRowReadingTaskExecutor executor) {
		if (executor != null) {
			synchronized (this.readingTaskExecutors) {
				this.readingTaskExecutors.push(executor);
			}
		}
	}

	public void releaseTableReadingTaskExecutorForTableBrowsing(@Nullable OlapBuilderTableRowReadingTaskExecutor executor) {
		if (executor != null) {
			synchronized (this.readingTaskExecutorsForTableBrowsing) {
				this.readingTaskExecutorsForTableBrowsing.push(executor);
			}
		}
	}

	public void releaseTableProcessingTaskExecutor(@Nullable OlapBuilderTableRowProcessingTaskExecutor executor) {
		if (executor != null) {
			synchronized (this.processingTaskExecutors) {
				this.processingTaskExecutors.push(executor);
			}
		}
	}

	public void releaseTableProcessingTaskExecutorForTableBrowsing(@Nullable OlapBuilderTableRowProcessingTaskExecutor executor) {
		if (executor != null) {
			synchronized (this.processingTaskExecutorsForTableBrowsing) {
				this.processingTaskExecutorsForTableBrowsing.push(executor);
			}
		}
	}
}
