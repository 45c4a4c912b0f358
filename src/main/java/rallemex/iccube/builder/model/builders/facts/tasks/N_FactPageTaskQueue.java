package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;

import java.util.ArrayDeque;

/**
 * Pending tasks of one hierarchy index of a fact page; full once it holds the load processing
 * queue size (no limit when that size is not positive). Not thread safe: N_FactPageTasks guards
 * it with its lock.
 */
public class N_FactPageTaskQueue {
    private final int hierarchyIdx;
    private final int maxSize;
    private final ArrayDeque<N_FactPageTaskI> tasks = new ArrayDeque<>();

    public N_FactPageTaskQueue(final OlapEngineComponentConfiguration configuration, final int hierarchyIdx) {
        this.hierarchyIdx = hierarchyIdx;
        // Read once here; later changes to the configuration do not resize an existing queue.
        this.maxSize = configuration.getProperties().getLoadProcessingQueueSize();
    }

    public int size() {
        return tasks.size();
    }

    public boolean isFull() {
        // A size of zero or less means no limit, so the queue is then never full. offerLast still
        // accepts a task when the queue is full; the limit is only reported.
        return maxSize > 0 && tasks.size() >= maxSize;
    }

    public void offerLast(final N_FactPageTaskI task) {
        tasks.offerLast(task);
    }

    /**
     * Null when the queue is empty.
     */
    public N_FactPageTaskI pollFirst() {
        return tasks.pollFirst();
    }

    @Override
    public String toString() {
        return "queue[" + hierarchyIdx + "][" + tasks.size() + "]";
    }
}
