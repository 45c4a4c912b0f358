/*
 * Runs the row readers of a set of data tables in ordered waves. processTables groups tables by
 * ascending depth and runs tables with no depth last. Within each wave, _processTables runs tables
 * that have a post-order listener first under the POST_ORDER policy, then the rest under the
 * caller's policy. doProcessTables creates the readers for each table and wraps them in
 * OlapBuilderTableProcessingInfo. The wrapped tables then go to the context's reading executor,
 * either one table at a time or all in a single task set. The single-table entry point brackets
 * this work with setup and release of the engine's builder load executors.
 */
package rallemex.iccube.builder.executor.common;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.executor.rowreading.OlapBuilderTableRowReadingTaskExecutor;
import rallemex.iccube.builder.executor.rowreading.OlapBuilderTableRowReadingTaskFactory;
import rallemex.iccube.builder.executor.rowreading.OlapBuilderTableRowReadingTaskInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.iccube.builder.model.impl.browsing.OlapBuilderBrowsingDataTableInfo;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineRequestedPartitions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableProcessingHelper {
	public static <CONNECTION extends IOlapBuilderConnection> void processTable__(
		OlapBuilderContext context,
		OlapBuilderConnectionPool connectionPool,
		OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
		IOlapBuilderDataTableDef<CONNECTION> table) {

		// A null browsing info means no row cap for any table, and the load executors are set up
		// for a non-browsing run.
		processTable__(context, connectionPool, processingSchedulingPolicy, table, null);
	}

	/**
	 * Runs one table, optionally capped by browsing info, inside the engine's builder load
	 * executor setup.
	 */
	public static <CONNECTION extends IOlapBuilderConnection> void processTable__(
		OlapBuilderContext context,
		OlapBuilderConnectionPool connectionPool,
		OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
		IOlapBuilderDataTableDef<CONNECTION> table,
		@Nullable OlapBuilderBrowsingDataTableInfo browsingInfo) {

		OlapEngineRequestContext olapEngineRequestContext = context.getEngineContext();

		try {
			// The same browsing flag is passed to the release in the finally block, so setup and
			// release stay paired even when processing throws.
			olapEngineRequestContext.setupBuilderLoadExecutors(browsingInfo != null);

			// table
			var tables = new ArrayList<IOlapBuilderDataTableDef>();
			tables.add(table);

			// process table
			processTables(context, connectionPool, processingSchedulingPolicy,
				tables, null, browsingInfo);
		} finally {
			olapEngineRequestContext.releaseBuilderLoadExecutors(browsingInfo != null);
		}
	}

	public static void processTables(
		OlapBuilderContext context,
		OlapBuilderConnectionPool connectionPool,
		OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
		List<IOlapBuilderDataTableDef> tables) {

		// No partition restriction and no browsing cap: every table reads all its rows.
		processTables(context, connectionPool, processingSchedulingPolicy, tables, null, null);
	}

	public static void processTableForLoadPartitions(
		OlapBuilderContext context,
		OlapBuilderConnectionPool connectionPool,
		OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy,
		Collection<IOlapBuilderDataTableDef> tables,
		IOlapEngineRequestedPartitions partitions) {

		// The requested partitions are looked up per table name in doProcessTables to restrict
		// which readers each table creates.
		processTables(context, connectionPool, schedulingPolicy, tables, partitions, null);
	}

	/**
	 * Orders the tables into waves by depth, then hands each wave to _processTables.
	 */
	public static void processTables(
		OlapBuilderContext context,
		OlapBuilderConnectionPool connectionPool,
		OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy,
		Collection<IOlapBuilderDataTableDef> tables,
		@Nullable IOlapEngineRequestedPartitions partitions,
		@Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {

		// Collects the distinct non-null depths; duplicates collapse in the set.
		var depths = new IntOpenHashSet();
		for (IOlapBuilderDataTableDef<?> table : tables) {
			Integer depth = table.getDepth();
			if (depth != null) {
				depths.add((int) depth);
			}
		}

		// When no table has a depth, all tables form a single wave and the depth ordering is
		// skipped.
		if (depths.isEmpty()) {
			OlapLoggers.BUILDER.debug("process tables at depth [empty] : [ " + tables.stream().map(t -> t.getName() + ":" + t.getDepth()).collect(Collectors.joining(", ")) + " ]");
			_processTables(context, connectionPool, schedulingPolicy, tables, partitions, browsingInfo);
			return;
		}

        var depthsArray = depths.toIntArray();
		// Ascending sort runs lower depths first. For example, depths {3, 1, 3, null} give waves
		// depth 1, then depth 3 (both tables), then the null-depth table.
		Arrays.sort(depthsArray);
        var myTables = new ArrayList<IOlapBuilderDataTableDef>();

		for (int i : depthsArray) {
			Integer depth = i;

			for (IOlapBuilderDataTableDef<?> tableDef : tables) {
				// Comparing from the non-null Integer side means a table whose getDepth() is null
				// simply never matches here.
				if (depth.equals(tableDef.getDepth())) {
					myTables.add(tableDef);
				}
			}

			OlapLoggers.BUILDER.debug("process tables at depth [" + depth + "] : [ " + myTables.stream().map(t -> t.getName() + ":" + t.getDepth()).collect(Collectors.joining(", ")) + " ]");
			_processTables(context, connectionPool, schedulingPolicy, myTables, partitions, browsingInfo);

			// The list is reused for the next depth, so it must be emptied after each wave.
			myTables.clear();
		}

		// null
		for (IOlapBuilderDataTableDef<?> tableDef : tables) {
			if (tableDef.getDepth() == null) {
				myTables.add(tableDef);
			}
		}

		OlapLoggers.BUILDER.debug("process tables at depth [null] : [ " + myTables.stream().map(t -> t.getName() + ":" + t.getDepth()).collect(Collectors.joining(", ")) + " ]");
		// Tables with a null depth always run after every numbered depth; if there are none,
		// _processTables returns immediately on the empty list.
		_processTables(context, connectionPool, schedulingPolicy, myTables, partitions, browsingInfo);
	}

	/**
	 * Splits one wave into post-order tables and other tables, running the post-order group first.
	 */
	private static void _processTables(
		OlapBuilderContext context,
		OlapBuilderConnectionPool connectionPool,
		OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy,
		Collection<IOlapBuilderDataTableDef> tables,
		@Nullable IOlapEngineRequestedPartitions partitions,
		@Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {

		if (tables.isEmpty()) {
			return;
		}

		PostOrder postOrder = setupPostOrderTables(schedulingPolicy, tables);
		if (postOrder == null) {
			// A null result means either the policy is already POST_ORDER or no table has a
			// post-order listener, so the whole wave runs under the given policy.
			doProcessTables(context, connectionPool, schedulingPolicy, tables, partitions, browsingInfo);
		} else {
			Logger logger = context.getLoggers().builder();
			var postOrderTables = postOrder.postOrderTables;

			if (logger.isDebugEnabled()) {
				for (IOlapBuilderDataTableDef postOrderTable : postOrderTables) {
					logger.debug("[s:POST_ORDER] view( table : " + postOrderTable.getName() + " )");
				}
			}

			// Post-order tables always run under POST_ORDER, whatever policy the caller passed,
			// and before any other table in the wave.
			doProcessTables(context, connectionPool, OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER,
				postOrderTables, partitions, browsingInfo);

			var otherTables = postOrder.otherTables;
			if (otherTables != null && !otherTables.isEmpty()) {
				if (logger.isDebugEnabled()) {
					for (IOlapBuilderDataTableDef otherTable : otherTables) {
						logger.debug("[s:OTHER] view( table : " + otherTable.getName() + " )");
					}
				}

				// The remaining tables run only after the post-order group has been handed to
				// doProcessTables, under the caller's original policy.
				doProcessTables(context, connectionPool, schedulingPolicy, otherTables, partitions, browsingInfo);
			}
		}
	}

	/**
	 * Builds readers for each table and skips tables that have no listener or no reader. The rest
	 * are wrapped into processing infos and dispatched.
	 */
	private static void doProcessTables(
		OlapBuilderContext context,
		OlapBuilderConnectionPool connectionPool,
		OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
		Collection<IOlapBuilderDataTableDef> tables,
		@Nullable IOlapEngineRequestedPartitions partitions,
		@Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {

		Logger logger = context.getLoggers().builder();

		var ignoredTables = new ArrayList<IOlapBuilderDataTableDef>();
		var tableInfos = new ArrayList<OlapBuilderTableProcessingInfo>();

		for (var table : tables) {
			if (table.hasListeners()) {
				int maxRowCount;
				// A row cap applies only to the table the browsing info is attached to; every
				// other table gets -1, meaning no cap is passed.
				if (browsingInfo == null || !browsingInfo.isAttachedTo(table)) {
					maxRowCount = -1;
				} else {
					maxRowCount = browsingInfo.getMaxRowCount();
				}

				// Without requested partitions the table receives null here and chooses its
				// readers itself.
				OlapBuilderTableRequestedPartitionKeys requestedPartitions =
					partitions != null ? partitions.getPartitions(table.getName()) : null;

				List<IOlapBuilderTableRowReader> readers = table.createRowReaders(
					context, processingSchedulingPolicy, connectionPool, requestedPartitions, maxRowCount);

				if (logger.isDebugEnabled()) {
					logger.debug("table [" + table.getName() + "] : " + readers.size() + "  reader(s)");
				}

				// A table that yields no reader is only logged; it gets no processing info, so
				// none of its lifecycle callbacks run.
				if (readers.isEmpty()) {
					logger.debug("table [" + table.getName() + "] : *** ignored *** (reason: no reader)");
					ignoredTables.add(table);
					continue;
				}

				var tableInfo = new OlapBuilderTableProcessingInfo(table, readers);
				tableInfos.add(tableInfo);

				// POST_ORDER tables must have exactly one reader. Throwing here aborts the whole
				// wave before any table in it starts.
				if (readers.size() > 1 && processingSchedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER) {
					throw new RuntimeException("internal error : multiple readers for table with POST_ORDER processing scheduling policy [" + table.getName() + "]");
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("table [" + table.getName() + "] : *** ignored *** (reason: no listener)");
				}
			}
		}

		if (!ignoredTables.isEmpty()) {
			logger.debug("ignored table(s) processing (incr. load save point setup)");
			for (var ignoredTable : ignoredTables) {
				logger.debug("- table : " + ignoredTable.getName());
			}
		}

		processTables(context, tableInfos, processingSchedulingPolicy, browsingInfo);
	}

	/**
	 * Runs tables one by one when the context is offline or there is a single table; otherwise all
	 * tables share one reading run.
	 */
	private static void processTables(OlapBuilderContext context,
									  List<OlapBuilderTableProcessingInfo> tableInfos,
									  OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
									  @Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {
		if (context.isOfflineActive()
				|| tableInfos.size() == 1) {
			processTablesOneByOne(context, tableInfos, processingSchedulingPolicy, browsingInfo);
		} else {
			processTablesInParallel(context, tableInfos, processingSchedulingPolicy, browsingInfo);
		}
	}

	/**
	 * Pre-starts every table first, then runs each table's start, reading and finally steps in
	 * turn.
	 */
	private static void processTablesOneByOne(OlapBuilderContext context,
											  List<OlapBuilderTableProcessingInfo> tableInfos,
											  OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
											  @Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {
		int size = tableInfos.size();

		// Every table is pre-initialised before any table starts, so preInit of all tables
		// precedes the first init.
		for (int ii = 0; ii < tableInfos.size(); ii++) {
			OlapBuilderTableProcessingInfo tableInfo = tableInfos.get(ii);
			tableInfo.onTableProcessingPreStarted(context);
		}

		for (int ii = 0; ii < size; ii++) {
			OlapBuilderTableProcessingInfo tableInfo = tableInfos.get(ii);
			context.onProcessingTableRowStart(tableInfo.getTable());

			try {
				tableInfo.onTableProcessingStarted(context);

				// Reader tasks are scheduled with NONE; the table processing policy travels inside
				// each task info instead.
				var readingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;

				List<OlapBuilderTableRowReadingTaskInfo> readerTaskInfos =
					createRowReadingTaskInfos(tableInfo, processingSchedulingPolicy);

				OlapBuilderTableRowReadingTaskFactory tasks = new OlapBuilderTableRowReadingTaskFactory(
					readingSchedulingPolicy, context, readerTaskInfos, browsingInfo);

				OlapBuilderTableRowReadingTaskExecutor readingExecutor = context.getBuilderReadingExecutor();
				readingExecutor.process(context, tasks);
			} finally {
				// The finally step runs for a table even if its reading throws, but the exception
				// then stops the tables after it from starting.
				tableInfo.onTableProcessingFinally(context);
			}
		}
	}

	/**
	 * Pre-starts all tables, signals row start for all, starts all of them, then reads every
	 * reader of every table in one executor run.
	 */
	private static void processTablesInParallel(OlapBuilderContext context,
												List<OlapBuilderTableProcessingInfo> tableInfos,
												OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
												@Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {
		int size = tableInfos.size();

		for (int ii = 0; ii < size; ii++) {
			OlapBuilderTableProcessingInfo tableInfo = tableInfos.get(ii);
			tableInfo.onTableProcessingPreStarted(context);
		}

		for (int ii = 0; ii < size; ii++) {
			OlapBuilderTableProcessingInfo tableInfo = tableInfos.get(ii);
			context.onProcessingTableRowStart(tableInfo.getTable());
		}

		// Only tables whose onTableProcessingStarted returned normally are finalised. For example,
		// if the third of five tables throws while starting, only the first two get
		// onTableProcessingFinally.
		var startedTableInfos = new ArrayList<OlapBuilderTableProcessingInfo>();

		try {
			for (int ii = 0; ii < size; ii++) {
				OlapBuilderTableProcessingInfo tableInfo = tableInfos.get(ii);

				tableInfo.onTableProcessingStarted(context);
				startedTableInfos.add(tableInfo);
			}

			var readingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;

			List<OlapBuilderTableRowReadingTaskInfo> readerTaskInfos =
				createRowReadingTaskInfos(tableInfos, processingSchedulingPolicy);

			OlapBuilderTableRowReadingTaskFactory tasks = new OlapBuilderTableRowReadingTaskFactory(
				readingSchedulingPolicy, context, readerTaskInfos, browsingInfo);

			OlapBuilderTableRowReadingTaskExecutor readingExecutor = context.getBuilderReadingExecutor();
			readingExecutor.process(context, tasks);
		} finally {
			int startedTableInfosSize = startedTableInfos.size();
			for (int ii = 0; ii < startedTableInfosSize; ii++) {
				OlapBuilderTableProcessingInfo tableInfo = startedTableInfos.get(ii);
				tableInfo.onTableProcessingFinally(context);
			}
		}
	}

	private static List<OlapBuilderTableRowReadingTaskInfo> createRowReadingTaskInfos(
		OlapBuilderTableProcessingInfo processingTableInfo,
		OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy) {

		var processingTableInfos = new ArrayList<OlapBuilderTableProcessingInfo>();
		processingTableInfos.add(processingTableInfo);

		return createRowReadingTaskInfos(processingTableInfos, processingSchedulingPolicy);
	}

	/**
	 * Creates one task info per reader, each keeping a link back to its table's processing info.
	 * For example, tables with 3 and 1 readers give 4 tasks in table order.
	 */
	private static List<OlapBuilderTableRowReadingTaskInfo> createRowReadingTaskInfos(List<OlapBuilderTableProcessingInfo> processingTableInfos,
																					  OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy) {
		List<OlapBuilderTableRowReadingTaskInfo> rowReadingTaskInfos = new ArrayList<>();

		for (OlapBuilderTableProcessingInfo processingTableInfo : processingTableInfos) {
			List<IOlapBuilderTableRowReader> readers = processingTableInfo.getReaders();

			for (IOlapBuilderTableRowReader reader : readers) {
				OlapBuilderTableRowReadingTaskInfo rowReadingTableInfo = new OlapBuilderTableRowReadingTaskInfo<>(processingTableInfo, reader, processingSchedulingPolicy);
				rowReadingTaskInfos.add(rowReadingTableInfo);
			}
		}

		return rowReadingTaskInfos;
	}

	@Nullable
	private static PostOrder setupPostOrderTables(OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
												  Collection<IOlapBuilderDataTableDef> tables) {
		// When the policy is already POST_ORDER, the split is skipped, which also stops
		// _processTables from splitting again recursively.
		if (processingSchedulingPolicy == OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER) {
			// no need to pre-process post order tables
			return null;
		}

		var postOrderTables = new ArrayList<IOlapBuilderDataTableDef>();
		var otherTables = new ArrayList<IOlapBuilderDataTableDef>();

		for (var table : tables) {
			if (table.hasPostOrderListener()) {
				postOrderTables.add(table);
			} else {
				otherTables.add(table);
			}
		}

		// Returning null when no table has a post-order listener lets the caller run the wave
		// unsplit.
		if (postOrderTables.isEmpty()) {
			return null;
		}

		return new PostOrder(postOrderTables, otherTables);
	}

	/**
	 * Holds the two halves of a wave split by setupPostOrderTables; otherTables may be empty.
	 */
	private static class PostOrder {

		final List<IOlapBuilderDataTableDef> postOrderTables;
		final List<IOlapBuilderDataTableDef> otherTables;

		public PostOrder(List<IOlapBuilderDataTableDef> postOrderTables,
						 List<IOlapBuilderDataTableDef> otherTables) {
			this.postOrderTables = postOrderTables;
			this.otherTables = otherTables;
		}
	}
}
