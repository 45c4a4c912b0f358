/*
 * Runs a table's row-processing tasks either on the calling thread or through a thread-pool
 * service, with the choice made once at construction. Asynchronous mode needs both the licence
 * flag and a configured thread count above zero. Otherwise the service is null and the queue size
 * is -1. process checks the service and sends the task factory to one of two paths. The sequential
 * path drains the factory in a loop. The asynchronous path hands the factory, the queue size and a
 * debug-logging listener to the service. A static counter tracks how many executors exist; it is
 * incremented on construction and decremented by shutdownNow.
 */
package rallemex.iccube.builder.executor.rowprocessing;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorServiceListener;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskExecutor;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableRowProcessingTaskExecutor {

	/**
	 * Shared by every instance; its current value also serves as the number given to a newly
	 * created service.
	 */
	private final static AtomicInteger count = new AtomicInteger();

	private final int singleLoadProcessingQueueSize;

	@Nullable
	private final OlapBuilderTableRowProcessingThreadPoolExecutorService service;

	public OlapBuilderTableRowProcessingTaskExecutor(boolean asyncProcLicensed, OlapProperties properties) {

		OlapBuilderTableRowProcessingTaskExecutor.count.incrementAndGet();

		int threadCount = properties.getLoadProcessingThreadCount();
		// E.g. licensed with thread count 0 still gives sequential mode, and thread count 4
		// without the licence does too.
		boolean async = asyncProcLicensed && threadCount > 0;

		if (async) {
			// count.get() is read after the increment and may already include other instances
			// created concurrently.
			this.service = new OlapBuilderTableRowProcessingThreadPoolExecutorService(OlapBuilderTableRowProcessingTaskExecutor.count.get(), threadCount);
			this.singleLoadProcessingQueueSize = properties.getLoadProcessingQueueSize();

			if (OlapLoggers.GENERAL.isInfoEnabled()) {
				OlapLoggers.GENERAL.info("[builder-processing-executor] count        : " + OlapBuilderTableRowProcessingTaskExecutor.count.get());
				OlapLoggers.GENERAL.info("[builder-processing-executor] thread count : " + threadCount);
				OlapLoggers.GENERAL.info("[builder-processing-executor] queue size   : " + this.singleLoadProcessingQueueSize);
			}
		} else {
			this.service = null;
			// -1 marks "no queue" and is what getQueueTaskSize reports in sequential mode.
			this.singleLoadProcessingQueueSize = -1;

			if (OlapLoggers.GENERAL.isInfoEnabled()) {
				OlapLoggers.GENERAL.info("[builder-processing-executor] thread count : sequential");
			}
		}
	}

	/**
	 * Decrements the shared counter even for sequential executors, which have no service to stop.
	 */
	public void shutdownNow() {
		OlapBuilderTableRowProcessingTaskExecutor.count.decrementAndGet();

		if (OlapLoggers.GENERAL.isInfoEnabled()) {
			OlapLoggers.GENERAL.info("[builder-processing-executor] shutdown requested (" + OlapBuilderTableRowProcessingTaskExecutor.count.get() + ")");
		}

		if (this.service != null) {
			this.service.shutdownNow();
		}

		if (OlapLoggers.GENERAL.isInfoEnabled()) {
			OlapLoggers.GENERAL.info("[builder-processing-executor] bye");
		}
	}

	public long getQueueTaskSize() {
		return this.singleLoadProcessingQueueSize;
	}

	/**
	 * Returns -1 in sequential mode, since no queue exists.
	 */
	public int getQueuedTaskCount() {
		return this.service == null ? -1 : this.service.getQueuedTaskCount();
	}

	public boolean isAsynchronous() {
		return this.service != null;
	}

	public void process(OlapBuilderContext context, OlapBuilderTableRowProcessingTaskFactory tasks) {
		if (this.service == null) {
			this.processSequential(context, tasks);
		} else {
			this.processAsynchronous(context, tasks);
		}
	}

	/**
	 * Calls init, then runs each task returned by next on the caller's thread until next returns
	 * null. done is called in a finally block, so it runs even when a task throws.
	 */
	private void processSequential(OlapBuilderContext context, OlapBuilderTableRowProcessingTaskFactory tasks) {

		String tableName = tasks.getTableName();
		String rowReaderName = tasks.getRowReaderName();

		Logger logger = context.getLoggers().builderTable();

		if (logger.isDebugEnabled()) {
			logger.debug("table [" + tableName + "] [ partition : " + rowReaderName + " ] seq. processing task started");
		}

		try {
			tasks.init();
			OlapBuilderTableRowProcessingTask task;

			while ((task = tasks.next()) != null) {
				OlapThreadPoolExecutorTaskExecutor.execute(task);
			}
		} finally {
			tasks.done();
			if (logger.isDebugEnabled()) {
				logger.debug("table [" + tableName + "] [ partition : " + rowReaderName + " ] seq. processing task completed");
			}
		}
	}

	/**
	 * The service field is final, so this guard only matters if this method is reached without
	 * going through process.
	 */
	private void processAsynchronous(OlapBuilderContext context, OlapBuilderTableRowProcessingTaskFactory tasks) {
		if (this.service == null) {
			throw new RuntimeException("internal error: missing builder processing service");
		}

		String tableName = tasks.getTableName();
		String rowReaderName = tasks.getRowReaderName();

		// Whether this call blocks until all tasks finish is decided by the service; the "done"
		// debug line below is written only after it returns.
		this.service.processTasks(context, this.singleLoadProcessingQueueSize, tasks, new LoggingListener(context, tableName, rowReaderName));

		if (context.getLoggers().builderTable().isDebugEnabled()) {
			context.getLoggers().builderTable().debug("table [" + tasks.getTableName() + "] [ partition : " + rowReaderName + " ] async. processing task done");
		}
	}

	/**
	 * Only writes debug lines tagged with the table and partition. It does not change the flow,
	 * and onNextTaskException logs the generation error without rethrowing it.
	 */
	static class LoggingListener implements IOlapThreadPoolExecutorServiceListener {

		final OlapBuilderContext context;
		final String tableName;
		final String rowReaderName;

		LoggingListener(OlapBuilderContext context, String tableName, String rowReaderName) {
			this.context = context;
			this.tableName = tableName;
			this.rowReaderName = rowReaderName;
		}

		@Override
		public void onProcessTasksStarted() {
			if (this.context.getLoggers().builderTable().isDebugEnabled()) {
				this.context.getLoggers().builderTable().debug("table [" + this.tableName + "] [ partition : " + this.rowReaderName + " ] async. processing task started");
			}
		}

		@Override
		public void onWaitingForTaskProcessingCompletion(int taskCount) {
			if (this.context.getLoggers().builderTable().isDebugEnabled()) {
				this.context.getLoggers().builderTable().debug("table [" + this.tableName + "] [ partition : " + this.rowReaderName + " ] async. waiting for processing task completed (" + taskCount + ")");
			}
		}

		@Override
		public void onWaitingForTaskProcessingCompleted() {
			if (this.context.getLoggers().builderTable().isDebugEnabled()) {
				this.context.getLoggers().builderTable().debug("table [" + this.tableName + "] [ partition : " + this.rowReaderName + " ] async. waiting for processing task completed done");
			}
		}

		@Override
		public void onProcessTasksCompleted() {
			if (this.context.getLoggers().builderTable().isDebugEnabled()) {
				this.context.getLoggers().builderTable().debug("table [" + this.tableName + "] [ partition : " + this.rowReaderName + " ] async. processing task completed");
			}
		}

		@Override
		public void onNextTaskException(RuntimeException ex) {
			if (this.context.getLoggers().builderTable().isDebugEnabled()) {
				this.context.getLoggers().builderTable().debug("table [" + this.tableName + "] [ partition : " + this.rowReaderName + " ] async. processing task generation error", ex);
			}
		}
	}

}
