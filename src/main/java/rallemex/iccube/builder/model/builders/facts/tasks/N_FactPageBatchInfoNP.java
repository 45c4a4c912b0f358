/*
 * Collects the rows of one batch for a single fact page: row members go into
 * N_FactPageBatchHierarchyInfo slots indexed by each hierarchy's tuple dimensionality index, and
 * row measures go into a list whose size is the row count. A row is started (getting
 * measures.size() as its index), gets its members and possibly cleared members, then its measures;
 * only addMeasures advances the count. resolvePartitions or setFactPageRef must supply the page
 * ref before addFactsRows hands hierarchies and measures to the fact page.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Batch of fact rows for facts without partitioning: all rows go to the single fact page. A row
 * takes the next batch row index; a row dropped before onRowAdded gives its index to the next one.
 */
public class N_FactPageBatchInfoNP extends N_FactPageBatchInfo {
    /**
     * A slot stays null until its hierarchy gets a member; an index at or above hierarchyCount
     * throws ArrayIndexOutOfBoundsException.
     */
    private final N_FactPageBatchHierarchyInfo[] hierarchies;
    /**
     * Position in the list is the batch row index; its size is the number of complete rows.
     */
    private final List<Object[]> measures;
    /**
     * Null until resolvePartitions or setFactPageRef runs.
     */
    private S_FactPageRef factPageRef;

    public N_FactPageBatchInfoNP(final int batchMaxRowCount,
                                 final List<Integer> indexingHierarchyIndices,
                                 final OlapMeasureMember[] measureMembers,
                                 final int hierarchyCount) {
        super(batchMaxRowCount, indexingHierarchyIndices, measureMembers);
        this.hierarchies = new N_FactPageBatchHierarchyInfo[hierarchyCount];
        // Only the initial capacity; the list grows past it if more rows are added.
        this.measures = new ArrayList<>(batchMaxRowCount);
    }

    @Override
    public boolean hasData() {
        // A started row whose measures were never added does not count.
        return !measures.isEmpty();
    }

    @Override
    public int onRowStarted(@Nullable final Object levelPartition) {
        // After three complete rows this returns 3; a row dropped before addMeasures leaves the
        // size at 3, so the next row gets 3 again.
        return measures.size();
    }

    @Override
    public void addMember(final IOlapBuilderDataViewLinksDef links, @Nullable final Object levelPartition, final OlapMember member, final int batchRowIdx) {
        final int hierarchyIdx = member.getTupleDimensionalityIndex();
        N_FactPageBatchHierarchyInfo hierarchy = hierarchies[hierarchyIdx];
        if (hierarchy == null) {
            hierarchies[hierarchyIdx] = hierarchy = new N_FactPageBatchHierarchyInfo(hierarchyIdx, batchMaxRowCount);
        }
        // The level depth is recorded for the hierarchy as well as the member for the row.
        hierarchy.addLevel(member.getLevel().getDepth());
        hierarchy.addRow(member, batchRowIdx);
    }

    @Override
    public void clearMember(@Nullable final Object levelPartition, final OlapDimension dimension, final int rowIndex) {
        for (final OlapHierarchy olapHierarchy : dimension.getHierarchies()) {
            final int hierarchyIdx = olapHierarchy.getTupleDimensionalityIndex();
            // Hierarchies outside this batch's range or never given a member have nothing to clear
            // and are skipped.
            if (hierarchyIdx >= 0 && hierarchyIdx < hierarchies.length && hierarchies[hierarchyIdx] != null) {
                hierarchies[hierarchyIdx].clearRow(rowIndex);
            }
        }
    }

    @Override
    public void addMeasures(@Nullable final Object levelPartition, final Object[] rowMeasures, final int batchRowIdx) {
        // Keeps measures in row order: with two rows stored, only index 2 is accepted.
        if (batchRowIdx != measures.size()) {
            throw new RuntimeException("internal error: unexpected batch row [" + batchRowIdx + "] (expected [" + measures.size() + "])");
        }
        measures.add(rowMeasures);
    }

    @Override
    public void onRowAdded(@Nullable final Object levelPartition) {
        // the row is counted by its measures
    }

    @Override
    public void resolvePartitions(final OlapBuilderFactContext context, final M_FactsLocalPartitions partitions) {
        // A null key asks for the single unpartitioned partition.
        factPageRef = partitions.getOrCreatePartition(context, null).getFactsPageRef();
    }

    /**
     * Lets the level-partitioned and table-partitioned batches set the page ref chosen by their
     * own partitions.
     */
    protected void setFactPageRef(final S_FactPageRef factPageRef) {
        this.factPageRef = factPageRef;
    }

    @Override
    public void addFactsRows(@Nullable final OlapSchemaFactsBuilderStats stats,
                             final N_BuildSchemaContext schemaContext,
                             final N_BuildFactContext factContext,
                             final S_CubeRef cubeRef,
                             final S_MeasureGroupRef measureGroupRef,
                             final OlapFactRowAggregationType rowAggregationType) {
        // An empty batch neither touches the page nor needs a page ref.
        if (!hasData()) {
            return;
        }
        if (factPageRef == null) {
            throw new RuntimeException("internal error: facts rows added before their partition is resolved");
        }
        final N_FactPage page = schemaContext.getSchema().getFactPage(factContext, cubeRef, measureGroupRef, factPageRef);
        // The hierarchies array is passed as is, null slots included, for hierarchies with no
        // member in this batch.
        final N_FactPageBatchHierarchiesInfo info = new N_FactPageBatchHierarchiesInfo(indexingHierarchyIndices, factPageRef, hierarchies, measureMembers, measures);
        page.addFactsRows(schemaContext, stats, rowAggregationType, info);
    }
}
