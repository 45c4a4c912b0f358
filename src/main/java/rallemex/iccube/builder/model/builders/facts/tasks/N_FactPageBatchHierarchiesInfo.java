/*
 * Holds one batch of fact rows: per-hierarchy member-to-row bitsets, the measure members, and one
 * measure value array per row. createTasks turns the batch into tasks for a fact page, one per
 * usable indexing hierarchy plus a final one.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;

import java.util.ArrayList;
import java.util.List;

public class N_FactPageBatchHierarchiesInfo implements N_FactPageBatchHierarchiesInfoI {
    private final List<Integer> indexingHierarchyIndices;
    private final N_FactPageBatchHierarchyInfo[] hierarchies;
    private final OlapMeasureMember[] measureMembers;
    private final List<Object[]> measures;

    public N_FactPageBatchHierarchiesInfo(final List<Integer> indexingHierarchyIndices,
                                          final S_FactPageRef factPageRef,
                                          final N_FactPageBatchHierarchyInfo[] hierarchies,
                                          final OlapMeasureMember[] measureMembers,
                                          final List<Object[]> measures) {
        this.indexingHierarchyIndices = indexingHierarchyIndices;
        this.hierarchies = hierarchies;
        this.measureMembers = measureMembers;
        this.measures = measures;
    }

    /**
     * The row count is the number of measure arrays, one per row.
     */
    public int getBatchRowCount() {
        return measures.size();
    }

    public N_FactPageBatchHierarchyInfo getHierarchy(final int hierarchyIndex) {
        return hierarchies[hierarchyIndex];
    }

    public OlapMeasureMember[] getMeasureMembers() {
        return measureMembers;
    }

    public List<Object[]> getMeasures() {
        return measures;
    }

    @Override
    public List<N_FactPageTaskI> createTasks(final N_FactPage page) {
        final List<N_FactPageTaskI> tasks = new ArrayList<>();
        final int indexingHierarchyIndicesCount = indexingHierarchyIndices.size();
        for (int ii = 0; ii < indexingHierarchyIndicesCount; ii++) {
            final int hierarchyIdx = indexingHierarchyIndices.get(ii);
            if (hierarchyIdx < hierarchies.length) {
                final N_FactPageBatchHierarchyInfo hierarchy = hierarchies[hierarchyIdx];
                if (hierarchy != null) {
                    tasks.add(new N_FactPageTask(page, this, true, hierarchyIdx, true));
                } else {
                    tasks.add(new N_FactPageTask(page, this, true, hierarchyIdx, false));
                }
            }
        }

        tasks.add(new N_FactPageTask(page, this, false, hierarchies.length, true));

        return tasks;
    }
}
