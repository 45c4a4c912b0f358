/*
 * Splits a batch into the tasks that process it against a given fact page.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.facts.N_FactPage;

import java.util.List;

public interface N_FactPageBatchHierarchiesInfoI {
    List<N_FactPageTaskI> createTasks(N_FactPage page);
}
