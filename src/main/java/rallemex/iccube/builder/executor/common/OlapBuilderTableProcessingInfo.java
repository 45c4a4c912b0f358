/*
 * Tracks one table's processing across its row readers and forwards lifecycle events to the table
 * definition and the context. The expected sequence is pre-start, start, per-reader partition
 * events, and then finally. Reader completion is counted in two ways: an atomic countdown for
 * processing done, and a lock-guarded counter for reads completed. The latest reader end time and
 * the summed reader row counts give the rows-per-second figure logged in the finally step.
 */
package rallemex.iccube.builder.executor.common;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class OlapBuilderTableProcessingInfo {

	/**
	 * Guards readerReadCompletedCount and tableProcessingEndMS, which several reader callbacks
	 * update.
	 */
	private final Object statsLOCK = new Object();

	private final IOlapBuilderDataTableDef table;
	private final List<IOlapBuilderTableRowReader> readers;
	/**
	 * Starts at the reader count and counts down as readers report processing done.
	 */
	private final AtomicInteger readersDoneCount;
	/**
	 * Captured at construction, so the elapsed time also includes the wait between creation and
	 * the actual start.
	 */
	private final long tableProcessingStartMS = System.currentTimeMillis();
	/**
	 * A value of -1 means no reader has reported completion yet; the finally step then measures up
	 * to the current time.
	 */
	private long tableProcessingEndMS = -1;

	private int readerReadCompletedCount;

	public OlapBuilderTableProcessingInfo(IOlapBuilderDataTableDef table, List<IOlapBuilderTableRowReader> readers) {
		this.table = table;
		this.readers = readers;
		this.readersDoneCount = new AtomicInteger(readers.size());
	}

	/**
	 * Returns true only for the call that brings the count to zero. With 2 readers, the first call
	 * returns false, the second returns true, and a third call throws. A reader not owned by this
	 * table also throws.
	 */
	public boolean onTableRowProcessingDone(IOlapBuilderTableRowReader rowReader) {
		if (!readers.contains(rowReader)) {
			throw new RuntimeException("internal error : missing row-reader for table [%s] [partition:%s]"
					.formatted(table.getName(), rowReader.getPartitionKey()));
		}

		if (readersDoneCount.get() == 0) {
			throw new RuntimeException("internal error : inconsistent row-reader done for table [%s] [partition:%s]"
					.formatted(table.getName(), rowReader.getPartitionKey()));
		}

		int count = readersDoneCount.decrementAndGet();
		return count == 0;
	}

	public IOlapBuilderDataTableDef getTable() {
		// The table comes from the first reader rather than the field, so this requires a
		// non-empty reader list, which doProcessTables ensures.
		IOlapBuilderTableRowReader<?> reader = readers.get(0);
		IOlapBuilderDataTableDef<?> table = reader.getTable();

		return table;
	}

	public String getTableName() {
		IOlapBuilderDataTableDef table = getTable();
		return table.getName();
	}

	public List<IOlapBuilderTableRowReader> getReaders() {
		return readers;
	}

	public void onTableProcessingPreStarted(OlapBuilderContext context) {
		if (context.getLoggers().builder().isDebugEnabled()) {
			context.getLoggers().builder().debug("[table] [" + getTableName() + "] processing pre-started");
		}

		IOlapBuilderDataTableDef<?> table = getTable();
		table.preInit(context);
	}

	public void onTableProcessingStarted(OlapBuilderContext context) {
		if (context.getLoggers().builder().isDebugEnabled()) {
			context.getLoggers().builder().debug("table [" + getTableName() + "] processing started");
		}

		context.onProgressEvent("tableProcessingStarted", getTableName());

		// Reports the reader count as the number of parts the table will be read in.
		context.onTableReadStarted(getTableName(), readers.size(), new Date());

		IOlapBuilderDataTableDef<?> table = getTable();
		// init must precede onTableRowProcessingStarted, matching the table definition's
		// lifecycle.
		table.init(context);

		table.onTableRowProcessingStarted(context);
	}

	public void onTablePartitionReadStarted(OlapBuilderContext context, IOlapBuilderTableRowReader reader) {
		context.onTablePartitionReadStarted(getTableName(), reader.getName(), new Date());
	}

	public void onTablePartitionReadProgress(OlapBuilderContext context, IOlapBuilderTableRowReader reader,
			long readRowCount,
			int readRowCountPerSec,
			int processingQueuedTaskCount,
			long processingQueueTaskSize) {

		context.onTablePartitionReadProgress(getTableName(), reader.getName(), new Date(), readRowCount
				, readRowCountPerSec
				, processingQueuedTaskCount
				, processingQueueTaskSize);
	}

	public void onTablePartitionReadCompleted(OlapBuilderContext context, IOlapBuilderTableRowReader reader, long rowCount) {
		context.onTablePartitionReadCompleted(getTableName(), reader.getName(), new Date(), rowCount);

		boolean tableReadDone = false;
		synchronized (statsLOCK) {
			// With 3 readers, the third completion fires onTableReadCompleted; because of the >=
			// test, any further call fires it again.
			if (++readerReadCompletedCount >= readers.size()) {
				tableReadDone = true;
			}
		}

		if (tableReadDone) {
			context.onTableReadCompleted(getTableName(), new Date(), computeRowNb());
		}
	}

	public void onTablePartitionProcessingCompleted(OlapBuilderContext context, IOlapBuilderTableRowReader reader) {
		context.onTablePartitionProcessingCompleted(getTableName(), reader.getName(), new Date());
	}

	public void onTableReaderProcessingCompleted(
			IOlapBuilderTableRowReader reader) {

		long nowMS = System.currentTimeMillis();

		synchronized (statsLOCK) {
			// Keeps the latest end time across readers, since readers may finish in any order.
			if (nowMS > tableProcessingEndMS) {
				tableProcessingEndMS = nowMS;
			}
		}
	}

	public void onTableProcessingCompleted(OlapBuilderContext context) {
		IOlapBuilderDataTableDef<?> table = getTable();
		table.onTableProcessingCompleted(context);
	}

	public void onTableProcessingFinally(OlapBuilderContext context) {
		IOlapBuilderDataTableDef<?> table = getTable();
		table.onTableProcessingFinally(context);

		// performance
		long nowMS = System.currentTimeMillis();

		long elapsedMS;

		synchronized (statsLOCK) {
			// Elapsed time runs from construction to the last reader end, or to now if no reader
			// has reported an end.
			elapsedMS = (tableProcessingEndMS == -1 ? nowMS : tableProcessingEndMS) - tableProcessingStartMS;
		}

		Logger logger = context.getLoggers().builderTable();

		// The zero check avoids division by zero. For example, 5000 rows over 2000 ms logs 2500
		// rows/sec.
		if (elapsedMS != 0
				&& logger.isDebugEnabled()) {
			logger.debug("table [" + getTableName() + "] processing speed : "
					+ CdStringUtils.formatNice(1000L * computeRowNb() / elapsedMS) + " rows/sec.");
		}

		context.onProgressEvent("tableProcessingDone", getTableName());

		context.onTableProcessingCompleted(getTableName(), new Date(), computeRowNb());
	}

	/**
	 * Sums each reader's row count; it is recomputed on every call rather than cached.
	 */
	private long computeRowNb() {
		long rowNb = 0;
		int size = readers.size();

		for (int ii = 0; ii < size; ii++) {
			IOlapBuilderTableRowReader<?> reader = readers.get(ii);

			rowNb += reader.rowNb();
		}

		return rowNb;
	}

	@Override
	public String toString() {
		IOlapBuilderDataTableDef<?> table = getTable();
		return table.getName();
	}
}
