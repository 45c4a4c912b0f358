/*
 * Schedules the fact-loading tasks of one page across per-hierarchy FIFO queues, which producers
 * and worker threads share under one lock. Producers call addBatch, which blocks while any queue
 * is full and then appends each task to the queue of its hierarchy index. Workers call process,
 * which repeatedly claims a whole queue, runs its tasks outside the lock and then advances that
 * queue's row offset. At most one worker holds a queue at a time, so the tasks of a queue get
 * consecutive row ids. restore seeds the starting row id before queues are created, and
 * onFactsProcessingCompleted checks that every queue ended at the same row count.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

/**
 * manage all tasks for a single page
 * */

public class N_FactPageTasks
{
    /**
     * Guards queues, availableQueues, restoredRowOffsets and rowOffsets; every read and write of
     * these arrays in this class happens while holding it.
     */
    private final    ReentrantLock                  queuesLOCK          = new ReentrantLock();
    /**
     * Producers wait on this while a queue is full, and process signals it each time it drains a
     * queue.
     */
    private final    Condition                      queuesFullCondition = queuesLOCK.newCondition();
    /**
     * Set when an addTasks wait is interrupted; from then on onFactsProcessingCompleted returns
     * Integer.MIN_VALUE.
     */
    private final    AtomicBoolean                  onInterrupted       = new AtomicBoolean();
    private final    OlapEngineComponentConfiguration configuration;
    private final    N_FactPage                     page;
    // one queue per hierarchy index
    private final    N_FactPageTaskQueue[]          queues;
    /**
     * A slot becomes true only in the same locked step that creates its queue, so process can
     * index queues[queueIdx] without a null check.
     */
    private final    boolean[]                      availableQueues; // true if queue available for process
    /**
     * Starting row id per hierarchy, copied into rowOffsets only when that hierarchy's queue is
     * first created.
     */
    private final    int[]                          restoredRowOffsets;
    /**
     * Next row id to hand out for each queue; it grows by the row counts that the queue's tasks
     * report.
     */
    private final    int[]                          rowOffsets;      // total of rows for a queue

    public N_FactPageTasks(OlapEngineComponentConfiguration configuration, S_SchemaDef schemaDef, N_FactPage page)
    {
        this.configuration = configuration;
        this.page          = page;

        // One slot per indexing hierarchy plus one, indexed directly by task.getHierarchyIdx();
        // each slot stays null until the first task for that index arrives.
        queues           = new N_FactPageTaskQueue[schemaDef.getIndexingHierarchyArraySize() + 1];
        availableQueues  = new boolean[queues.length];
        restoredRowOffsets = new int[queues.length];
        rowOffsets       = new int[queues.length];
    }

    /**
     * Gives every hierarchy the same starting row id; queues that already exist keep their
     * rowOffsets, so only queues created afterwards use it.
     */
    public void restore(int nextRowId)
    {
        queuesLOCK.lock();
        try
        {
            for (int idx = 0; idx < restoredRowOffsets.length; idx++)
            {
                restoredRowOffsets[idx] = nextRowId;
            }
        } finally
        {
            queuesLOCK.unlock();
        }
    }

    /**
     * all facts are processed for the page => called only while no remain tasks
     * <br/> returns Integer.MIN_VALUE if adding tasks has been interrupted
     */
    public int onFactsProcessingCompleted()
    {
        queuesLOCK.lock();

        try
        {
            // An interrupted producer did not queue its tasks, so no row count is reported.
            if (onInterrupted.get())
            {
                return Integer.MIN_VALUE;
            }

            // check all queues are empty
            int nextRowId = -1;
            for (int queueIdx = 0; queueIdx < queues.length; queueIdx++)
            {
                N_FactPageTaskQueue queue = queues[queueIdx];
                if (queue != null)
                {
                    if (queue.size() > 0)
                    {
                        // remain task on queue
                        throw new RuntimeException("internal error: facts [" + page.getNameForStats()
                                + "] unexpected remaining task(s) [" + queue.size() + "]["+queueIdx+"]");
                    }
                }
            }
            // Only queues that were created are compared; e.g. queues 0 and 3 both at 650 give
            // 650, while 650 and 600 throw.
            for (int queueIdx = 0; queueIdx < queues.length; queueIdx++)
            {
                N_FactPageTaskQueue queue = queues[queueIdx];
                if (queue != null)
                {
                    if (nextRowId == -1)
                    {
                        // init the reference row count
                        nextRowId = rowOffsets[queueIdx];
                    }
                    else
                    {
                        // check the row count is the same on each queue
                        if (rowOffsets[queueIdx] != nextRowId)
                        {
                            // incompatible row count
                            throw new RuntimeException("internal error: facts [" + page.getNameForStats()
                                    + "] unexpected row count [" + nextRowId + "][" + rowOffsets[queueIdx] + "]");
                        }
                    }
                }
            }

            // No queue was ever created, so 0 rows are reported.
            if (nextRowId == -1)
            {
                // no queue feed
                nextRowId = 0;
            }
            return nextRowId;
        }
        finally
        {
            queuesLOCK.unlock();
        }
    }

    public void addBatch(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats,
            N_FactPageBatchHierarchiesInfoI batch)
    {
        // Tasks are built before the lock is taken, so building them does not block workers or
        // other producers.
        List<N_FactPageTaskI> tasks = batch.createTasks(page);

        addTasks(context, stats, tasks);
    }

    /**
     * add tasks in queues, waiting while a queue is full
     */
    private void addTasks(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats,
            List<N_FactPageTaskI> tasks)
    {
        // isLocked only samples the lock state before lock(), so onPageLock counts contention that
        // was seen, while onPageLockNS records the actual wait.
        if (queuesLOCK.isLocked())
        {
            if (stats != null)
            {
                stats.onPageLock();
            }
        }
        long beforeLockNS = System.nanoTime();
        queuesLOCK.lock();
        try
        {
            if (stats != null)
            {
                stats.onPageLockNS(System.nanoTime() - beforeLockNS);
            }

            // Fullness is checked again after every wake-up, because signalAll wakes all producers
            // and another one may fill a queue first, or the wake-up may be spurious.
            for (; ; )
            {
                // no queue may be full
                boolean oneQueueFull = false;
                for (N_FactPageTaskQueue queue : queues)
                {
                    if (queue != null && queue.isFull())
                    {
                        oneQueueFull = true;
                        break;
                    }
                }

                if (oneQueueFull)
                {
                    // no more room for feed FIFO
                    try
                    {
                        // wait until a queue has been drained
                        queuesFullCondition.await();
                    }
                    catch (InterruptedException ex)
                    {
                        // The interrupt ends the add: none of the batch's tasks are queued, and
                        // the flag marks the page as incomplete.
                        boolean cancelling = context.isCancelling();
                        OlapLoggers.BUILDER.info("[facts] addTasks interrupted [cancelling:" + cancelling + "]", ex);
                        onInterrupted.set(true);
                        throw new OlapServerCancelledRequestException("[facts] addTasks interrupted");
                    }
                }
                else
                {
                    break;
                }
            }

            // register the task in the appropriate queue
            int taskCount = tasks.size();
            // Tasks keep their batch order within each queue, and that order fixes the row ids
            // process assigns to them.
            for (int taskIdx = 0; taskIdx < taskCount; taskIdx++)
            {
                N_FactPageTaskI task = tasks.get(taskIdx);

                final int hierarchyIdx = task.getHierarchyIdx();
                N_FactPageTaskQueue queue = queues[hierarchyIdx];
                if (queue == null)
                {
                    // A new queue starts at the restored row id and becomes claimable by process
                    // in the same locked step.
                    queues[hierarchyIdx] = queue = new N_FactPageTaskQueue(configuration, hierarchyIdx);
                    rowOffsets[hierarchyIdx] = restoredRowOffsets[hierarchyIdx];
                    availableQueues[hierarchyIdx] = true;
                }
                queue.offerLast(task);
            }
        }
        finally
        {
            queuesLOCK.unlock();
        }
    }


    /**
     * Several threads may call this at once; each one returns as soon as a scan finds no unclaimed
     * queue with pending tasks.
     */
    public void process(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats)
    {
        // a queue is processed by a single caller at a time
        // so there are at most #queues concurrent executions

        for (; ; ) // loop for next tasks until end
        {
            List<N_FactPageTaskI> tasks = null; // copy queue content
            int taskQueueIdx       = 0; // candidate queue idx
            int taskQueueRowOffset = 0;

            // STEP 1
            // loop on queue list to find the first available one with contents to remove
            if (queuesLOCK.isLocked())
            {
                if (stats != null)
                {
                    stats.onPageLock();
                }
            }
            long beforeLockNS = System.nanoTime();
            queuesLOCK.lock();
            try
            {
                if (stats != null)
                {
                    stats.onPageLockNS(System.nanoTime() - beforeLockNS);
                }

                // Scans from index 0, takes the first unclaimed non-empty queue and drains all of
                // its tasks at once.
                for (int queueIdx = 0; queueIdx < availableQueues.length; queueIdx++)
                {
                    if (availableQueues[queueIdx])
                    {
                        N_FactPageTaskQueue queue = queues[queueIdx];
                        N_FactPageTaskI     task  = null;
                        while ((task = queue.pollFirst()) != null)
                        {
                            if (tasks == null)
                            {
                                tasks = new ArrayList<>();
                            }
                            tasks.add(task);
                        }

                        if (tasks != null)
                        {
                            // Draining frees room, so producers blocked in addTasks are woken to
                            // check fullness again.
                            queuesFullCondition.signalAll();
                            taskQueueIdx       = queueIdx;
                            taskQueueRowOffset = rowOffsets[queueIdx];
                            // Claiming the queue keeps other workers off it until STEP 3, so one
                            // thread assigns its row ids in order.
                            availableQueues[queueIdx] = false;
                            break;
                        }
                    }
                }
            }
            finally
            {
                queuesLOCK.unlock();
            }

            if (tasks == null)
            {
                // all task are consumed
                return;
            }

            // STEP 2
            // process the tasks outside the lock
            int processedRowCount = 0;

            int taskCount = tasks.size();
            for (int taskIdx = 0; taskIdx < taskCount; taskIdx++)
            {
                N_FactPageTaskI task = tasks.get(taskIdx);
                // Each task gets the first row id it may use and returns how many rows it used;
                // e.g. with offset 500 and tasks returning 100 and 50, they start at 500 and 600
                // and the queue ends at 650.
                processedRowCount += task.process(context, taskQueueRowOffset + processedRowCount);
            }

            // STEP 3
            // update the queue row offset and make the queue available again
            if (queuesLOCK.isLocked())
            {
                if (stats != null)
                {
                    stats.onPageLock();
                }
            }
            beforeLockNS = System.nanoTime();
            queuesLOCK.lock();
            try
            {
                if (stats != null)
                {
                    stats.onPageLockNS(System.nanoTime() - beforeLockNS);
                }

                // Tasks added to this queue while it was claimed are picked up by a later scan and
                // start from this new offset.
                rowOffsets[taskQueueIdx] += processedRowCount;
                availableQueues[taskQueueIdx] = true;
            }
            finally
            {
                queuesLOCK.unlock();
            }
        }
    }
}
