package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.List;

/**
 * Adds one batch to a fact page: either the rows of each member of one indexing hierarchy to the
 * member bitmaps, or the measure values to the fact columns.
 */
public class N_FactPageTask implements N_FactPageTaskI {
    private final N_FactPage page;
    private final N_FactPageBatchHierarchiesInfo batch;
    private final boolean indexing;
    private final int hierarchyIdx;
    private final boolean withHierarchyInfo;

    /**
     * @param indexing          true for a hierarchy task, false for the measures task
     * @param withHierarchyInfo false when no row of the batch has a member in the hierarchy
     */
    public N_FactPageTask(final N_FactPage page, final N_FactPageBatchHierarchiesInfo batch, final boolean indexing, final int hierarchyIdx, final boolean withHierarchyInfo) {
        this.page = page;
        this.batch = batch;
        this.indexing = indexing;
        this.hierarchyIdx = hierarchyIdx;
        this.withHierarchyInfo = withHierarchyInfo;
    }

    @Override
    public int getHierarchyIdx() {
        return hierarchyIdx;
    }

    /**
     * The batch row count is returned whatever was added, so a hierarchy task without members
     * accounts for the same rows as the measures task.
     */
    @Override
    public int process(final N_CancellingContext context, final int rowOffset) {
        if (indexing) {
            if (withHierarchyInfo) {
                addMembers(rowOffset);
            }
        } else {
            addMeasures();
        }
        return batch.getBatchRowCount();
    }

    private void addMembers(final int rowOffset) {
        final N_FactPageBatchHierarchyInfo hierarchy = batch.getHierarchy(hierarchyIdx);
        final N_FactPageBitmapGutsContainer container = page.getBitmapContainer();
        // The levels of the hierarchy are registered before its member rows are appended.
        container.registerIndexingLevels(hierarchyIdx, hierarchy.getLevels());
        hierarchy.forEachEntry((memberIdx, rows) -> {
            // A member whose rows were all cleared (unresolved rows) keeps an empty entry.
            if (!rows.isEmpty()) {
                // rows holds batch row indices, passed along with rowOffset.
                container.appendToMemberBitmap(hierarchyIdx, memberIdx, rows, rowOffset);
            }
        });
    }

    /**
     * Measure values are appended in row order: the measures queue processes its batches one after
     * the other, so the values follow the rows already in the columns.
     */
    @SuppressWarnings("unchecked")
    private void addMeasures() {
        final OlapMeasureMember[] measureMembers = batch.getMeasureMembers();
        final List<Object[]> measures = batch.getMeasures();
        for (int mm = 0; mm < measureMembers.length; mm++) {
            // One column per measure. Position mm in each row's measure array matches
            // measureMembers[mm].
            final OlapScalarEntityFactColumn column = page.getFacts(measureMembers[mm].getMeasureIndex().getFactsColumnIndex());
            if (column == null) {
                continue; // alias measure: no column
            }
            // Values follow the batch row order of measures, one per row.
            for (final Object[] rowMeasures : measures) {
                column.addNewValue(rowMeasures[mm]);
            }
        }
    }
}
