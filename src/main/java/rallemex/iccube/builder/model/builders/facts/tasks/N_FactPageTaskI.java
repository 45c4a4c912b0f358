package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.context.N_CancellingContext;

/**
 * One unit of work on a fact page batch; the tasks of a hierarchy index are queued and processed
 * in order by N_FactPageTasks.
 */
public interface N_FactPageTaskI {

    /**
     * Index of the queue of this task: a hierarchy index, or the hierarchy count for the measures.
     */
    int getHierarchyIdx();

    /**
     * Processes the batch rows numbered from rowOffset on and returns the number of rows processed.
     */
    int process(N_CancellingContext context, int rowOffset);
}
