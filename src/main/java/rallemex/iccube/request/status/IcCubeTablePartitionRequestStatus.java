/*
 * Tracks the reading and processing of a single partition. It keeps a short history of Info
 * entries, starting with a creation entry and followed by progress entries appended by
 * onReadProgress, plus two nullable timestamps that mark reading and processing completion. Each
 * Info subclass renders itself in a short form, and in a dated form that ends with a newline so
 * entries can be concatenated.
 */
package rallemex.iccube.request.status;

import rallemex.common.utils.CdStringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Helper class to manage the status of one partition.
 */
public class IcCubeTablePartitionRequestStatus
{
    private final String partitionName;
    private final Date timestampStarted;
    /**
     * Holds at most 10 entries after any onReadProgress call, with the oldest dropped first, the
     * creation entry included.
     */
    private final List<Info> infos = new ArrayList<>();

    @Nullable
    private Date timestampReadingCompleted;
    // null if not yet completed
    @Nullable
    private Date timestampProcessingCompleted;

    public IcCubeTablePartitionRequestStatus(
        String partitionName,
        Date timestampStarted)
    {
        this.partitionName = partitionName;
        this.timestampStarted = timestampStarted;
        // Seeds the history, so isEmpty is false and getLastInfo is non-null right after
        // construction; the creation entry records its own new Date rather than timestampStarted.
        infos.add(new CreationInfo());
    }

    public String getPartitionName()
    {
        return partitionName;
    }

    /**
     * None of the shown methods can empty the list; it only becomes empty if a caller clears the
     * live list returned by getInfos.
     */
    public boolean isEmpty()
    {
        return infos.isEmpty();
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this status.
     */
    public List<Info> getInfos()
    {
        return infos;
    }

    @Nullable
    public Info getLastInfo()
    {
        // Returns null only when the list has been emptied from outside.
        if (!infos.isEmpty()) {
            return infos.get(infos.size()-1);
        }
        return null;
    }

    /**
     * A partition whose reading has completed but whose processing has not is still ongoing.
     */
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
     * Example: after construction the size is 1; the tenth progress call brings it to 11, so index
     * 0, the creation entry, is removed, leaving the ten progress entries in arrival order.
     */
    public void onReadProgress(
        Date timestamp,
        long readRowCount,
        int readRowCountPerSec,
        int processingQueuedTaskCount,
        long processingQueueTaskSize)
    {
        infos.add(
            new ProgressInfo(
                timestamp,
                readRowCount,
                readRowCountPerSec,
                processingQueuedTaskCount,
                processingQueueTaskSize));
        // keep only the latest infos
        if (infos.size()>10) {
            infos.remove(0);
        }
    }

    /**
     * Each call overwrites any earlier reading-completion timestamp.
     */
    public void onReadCompleted(Date timestamp, long rowCount)
    {
        this.timestampReadingCompleted = timestamp;
    }

    public void onProcessingCompleted(Date timestamp)
    {
        // This is the only way to set the value that isOngoing and the table's completed-partition
        // count depend on.
        this.timestampProcessingCompleted = timestamp;
    }

    //================================================================================

    public static abstract class Info
    {
        /**
         * Returns a basic String representation of information.
         * @return basic string
         */
        abstract String asString();

        /**
         * Dated rendering used for a full history, one line per entry.
         */
        abstract String asString(SimpleDateFormat dateFormat);
    }

    static class CreationInfo
        extends Info
    {
        final Date timestamp;

        CreationInfo()
        {
            // Uses the time at which the partition status is built.
            timestamp = new Date();
        }

        @Override
        String asString()
        {
            return "reading";
        }

        @Override
        String asString(SimpleDateFormat dateFormat)
        {
            return String.format("%s : start reading\n", dateFormat.format(timestamp));
        }
    }

    /**
     * One onReadProgress notification, copied field by field.
     */
    static class ProgressInfo
        extends Info
    {
        final Date timestamp;
        final long readRowCount;
        final int readRowCountPerSec;
        final int processingQueuedTaskCount;
        final long processingQueueTaskSize;

        ProgressInfo(
            Date timestamp,
            long readRowCount,
            int readRowCountPerSec,
            int processingQueuedTaskCount,
            long processingQueueTaskSize)
        {
            this.timestamp = timestamp;
            this.readRowCount = readRowCount;
            this.readRowCountPerSec = readRowCountPerSec;
            this.processingQueuedTaskCount = processingQueuedTaskCount;
            this.processingQueueTaskSize = processingQueueTaskSize;
        }

        @Override
        String asString()
        {
            // The row count and rate are formatted with CdStringUtils.formatNice, while the two
            // queue values are printed raw with %d.
            return String.format("%s rows [%s rows/sec][proc. queue: %d/%d]",
                CdStringUtils.formatNice(readRowCount),
                CdStringUtils.formatNice(readRowCountPerSec),
                processingQueuedTaskCount,
                processingQueueTaskSize);
        }

        @Override
        String asString(SimpleDateFormat dateFormat)
        {
            return String.format("%s : %s rows [ %s rows/sec ] [ proc. queue : %d / %d ]\n",
                dateFormat.format(timestamp),
                CdStringUtils.formatNice(readRowCount),
                CdStringUtils.formatNice(readRowCountPerSec),
                processingQueuedTaskCount,
                processingQueueTaskSize);
        }
    }
}
