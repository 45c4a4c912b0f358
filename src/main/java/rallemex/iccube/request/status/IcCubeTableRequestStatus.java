/*
 * Tracks one dimension or fact table load and the partitions read for it, keyed by partition name
 * in the order they start. Partition notifications are passed to the matching partition status
 * only after onPartitionReadStarted has created it; otherwise they are dropped. Once
 * onTableProcessingCompleted records its timestamp, every later partition notification is ignored.
 * The two table completion methods record timestamps, log the elapsed time since the start at
 * debug level, and let the elapsed-time getters return values instead of -1.
 */
package rallemex.iccube.request.status;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.OlapBuilderContext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class IcCubeTableRequestStatus
{
    public enum Kind
    {
        DIMENSION,
        FACTS
    }

    private final String tableName;
    private final Kind kind;
    /**
     * The declared partition count from the caller; it is separate from the partitions map, which
     * holds only partitions that have actually started.
     */
    private final int partitionCount;
    private final Date timestampStarted;
    /**
     * A LinkedHashMap keeps the order in which names are first put; putting the same name again
     * replaces the value but keeps its position.
     */
    private final Map<String,IcCubeTablePartitionRequestStatus> partitions = new LinkedHashMap<>();

    @Nullable
    private Date timestampReadingCompleted;
    // null if not yet completed
    @Nullable
    private Date timestampProcessingCompleted;

    private long rowCount;

    public IcCubeTableRequestStatus(
        String tableName,
        Kind kind,
        int partitionCount,
        Date timestamp)
    {
        this.tableName = tableName;
        this.kind = kind;
        this.partitionCount = partitionCount;
        this.timestampStarted = timestamp;
        // The value -1 marks that table processing has not completed; only
        // onTableProcessingCompleted replaces it.
        this.rowCount = -1;
    }

    public Kind getKind()
    {
        return kind;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Map<String, IcCubeTablePartitionRequestStatus> getPartitions()
    {
        return partitions;
    }

    /**
     * Counts partitions whose processing has completed; a partition that has only finished reading
     * is not counted.
     */
    public int getCompletedPartitionCount()
    {
        int count = 0;
        for (IcCubeTablePartitionRequestStatus partition: partitions.values()) {
            if (partition.isProcessingCompleted()) {
                count++;
            }
        }
        return count;
    }

    public int getPartitionCount()
    {
        return partitionCount;
    }

    public boolean isOngoing()
    {
        // ongoing if not completed yet
        return !isProcessingCompleted();
    }

    public boolean isReadingCompleted()
    {
        return (timestampReadingCompleted != null);
    }

    public boolean isProcessingCompleted()
    {
        return (timestampProcessingCompleted != null);
    }

    /**
     * Uses the started partitions rather than partitionCount: with partitionCount 4 but one
     * partition started, this returns false.
     */
    public boolean isMultiPartition()
    {
        return (partitions.size() > 1);
    }

    public void onPartitionReadStarted(String partitionName, Date timestamp)
    {
        // ignore notifications once the table processing is completed
        if (isProcessingCompleted()) {
            return;
        }
        // Starting a partition name that already exists replaces its status, discarding its
        // history and completion timestamps.
        partitions.put(partitionName, new IcCubeTablePartitionRequestStatus(partitionName, timestamp));
    }

    public void onPartitionRead(
        String partitionName,
        Date timestamp,
        long readRowCount,
        int readRowCountPerSec,
        int processingQueuedTaskCount,
        long processingQueueTaskSize)
    {
        // ignore notifications once the table processing is completed
        if (isProcessingCompleted()) {
            return;
        }
        IcCubeTablePartitionRequestStatus partition = partitions.get(partitionName);
        // Progress for a partition that was never started is silently dropped.
        if (partition == null) {
            return;
        }
        partition.onReadProgress(
            timestamp,
            readRowCount,
            readRowCountPerSec,
            processingQueuedTaskCount,
            processingQueueTaskSize);
    }

    public void onPartitionReadCompleted(String partitionName, Date timestamp, long rowCount)
    {
        // ignore notifications once the table processing is completed
        if (isProcessingCompleted()) {
            return;
        }
        IcCubeTablePartitionRequestStatus partition = partitions.get(partitionName);
        if (partition == null) {
            return;
        }
        partition.onReadCompleted(timestamp, rowCount);
    }

    public void onPartitionProcessingCompleted(String partitionName, Date timestamp)
    {
        // ignore notifications once the table processing is completed
        if (isProcessingCompleted()) {
            return;
        }
        IcCubeTablePartitionRequestStatus partition = partitions.get(partitionName);
        if (partition == null) {
            return;
        }
        partition.onProcessingCompleted(timestamp);
    }

    /**
     * Unlike the partition notifications, this is applied even after processing has completed, and
     * the row count is only logged here.
     */
    public void onTableReadCompleted(OlapBuilderContext context, Date timestamp, long rowCount)
    {
        this.timestampReadingCompleted = timestamp;
        Logger logger = context.getLoggers().builderTable();
        if (logger.isDebugEnabled()) {
            // Example: a start at 1000 ms and reading completion at 4500 ms log an elapsed time of
            // 3500 ms.
            long elapsedMS = timestamp.getTime()-timestampStarted.getTime();
            logger.debug(String.format("table [%s] reading completed in : %s [ %s total rows ]",
                getTableName(),
                CdTimeUtils.formatMillis(elapsedMS),
                CdStringUtils.formatNice(rowCount)));
        }
    }

    public void onTableProcessingCompleted(OlapBuilderContext context, Date timestamp, long rowCount)
    {
        this.timestampProcessingCompleted = timestamp;
        Logger logger = context.getLoggers().builderTable();
        if (logger.isDebugEnabled()) {
            long elapsedMS = timestamp.getTime()-timestampStarted.getTime();
            logger.debug(String.format("table [%s] processing completed in : %s [ %s total rows ]",
                getTableName(),
                CdTimeUtils.formatMillis(elapsedMS),
                CdStringUtils.formatNice(rowCount)));
        }
        // Stored after logging, so getRowCount stays -1 until this method has run.
        this.rowCount = rowCount;
    }

    /**
     * Returns -1 until onTableReadCompleted has been called, otherwise the milliseconds from the
     * table start to reading completion.
     */
    public long getReadingElapsedMS()
    {
        Date timestamp = timestampReadingCompleted;
        if (timestamp == null) {
            return -1;
        }
        return timestamp.getTime()-timestampStarted.getTime();
    }

    /**
     * Same as the reading value but measured to processing completion, and -1 until
     * onTableProcessingCompleted has been called.
     */
    public long getProcessingElapsedMS()
    {
        Date timestamp = timestampProcessingCompleted;
        if (timestamp == null) {
            return -1;
        }
        return timestamp.getTime()-timestampStarted.getTime();
    }

    public long getRowCount()
    {
        return rowCount;
    }

}
