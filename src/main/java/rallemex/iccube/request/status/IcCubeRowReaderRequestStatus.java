/*
 * Holds a fixed snapshot of row-reading progress for one table or partition: every field is final,
 * set once by the constructor and exposed through plain getters with no setters.
 */
package rallemex.iccube.request.status;

import java.util.Date;

public class IcCubeRowReaderRequestStatus
{
    private final Date timestamp;
    private final boolean factProcessing; // true for fact, false for dimension
    private final String tableName;
    private final String partitionName;
    private final long rowCount;
    private final int rowCountPerSec;
    private final int processingQueuedTaskCount;
    private final long processingQueueTaskSize;

    /**
     * Stores each argument as given with no checks; the Date is kept by reference, so whoever
     * holds it, including callers of getTimestamp, sees any later change to it.
     */
    public IcCubeRowReaderRequestStatus(
        Date timestamp,
        boolean factProcessing,
        String tableName,
        String partitionName,
        long rowCount,
        int rowCountPerSec,
        int processingQueuedTaskCount,
        long processingQueueTaskSize)
    {
        this.timestamp = timestamp;
        this.factProcessing = factProcessing;
        this.tableName = tableName;
        this.partitionName = partitionName;
        this.rowCount = rowCount;
        this.rowCountPerSec = rowCountPerSec;
        this.processingQueuedTaskCount = processingQueuedTaskCount;
        this.processingQueueTaskSize = processingQueueTaskSize;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public boolean isFactProcessing()
    {
        return factProcessing;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getPartitionName()
    {
        return partitionName;
    }

    public long getRowCount()
    {
        return rowCount;
    }

    public int getRowCountPerSec()
    {
        return rowCountPerSec;
    }

    public int getProcessingQueuedTaskCount()
    {
        return processingQueuedTaskCount;
    }

    public long getProcessingQueueTaskSize()
    {
        return processingQueueTaskSize;
    }
}
