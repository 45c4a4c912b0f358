/*
 * Splits one batch of fact rows over the members of a partitioning level, keeping one
 * N_FactPageBatchInfoNP sub-batch per member and forwarding every row call to the sub-batch named
 * by the levelPartition object. That object is the member returned by resolveLevelPartition, so a
 * row must be resolved first and the same value passed to onRowStarted, addMember, clearMember,
 * addMeasures and onRowAdded. Sub-batches are created on first use and kept in insertion order,
 * which is the order resolvePartitions and addFactsRows visit them. resolvePartitions must run
 * before addFactsRows, since a sub-batch holding rows without a resolved page ref throws.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalLevelPartitions;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Batch of fact rows for facts partitioned by a dimension level: each row goes to the partition of
 * its member at that level, and each partition gets its own sub-batch.
 */
public class N_FactPageBatchInfoLP extends N_FactPageBatchInfo {
    /**
     * Only used to name the dimension in the error messages.
     */
    private final OlapDimension partitioningDimension;
    /**
     * Only returned by getLevelPartitioningDimensionIndex; nothing else here reads it.
     */
    private final int partitioningDimensionIndex;
    /**
     * Each row member's ancestor at this level picks the row's partition.
     */
    private final OlapLevel partitioningLevel;
    /**
     * Passed to every sub-batch, where it sizes the per-hierarchy array.
     */
    private final int hierarchyCount;
    /**
     * Keyed by the member of the partitioning level.
     */
    private final Map<OlapMember, N_FactPageBatchInfoNP> partitions = new LinkedHashMap<>();

    public N_FactPageBatchInfoLP(final int batchMaxRowCount,
                                 final List<Integer> indexingHierarchyIndices,
                                 final OlapMeasureMember[] measureMembers,
                                 final OlapDimension partitioningDimension,
                                 final int partitioningDimensionIndex,
                                 final OlapLevel partitioningLevel,
                                 final int hierarchyCount) {
        super(batchMaxRowCount, indexingHierarchyIndices, measureMembers);
        this.partitioningDimension = partitioningDimension;
        this.partitioningDimensionIndex = partitioningDimensionIndex;
        this.partitioningLevel = partitioningLevel;
        this.hierarchyCount = hierarchyCount;
    }

    @Override
    public boolean hasData() {
        // A partition counts only once a row's measures reached it, so partitions created by rows
        // that were later dropped do not make this true; an empty map gives false.
        for (final N_FactPageBatchInfoNP partition : partitions.values()) {
            if (partition.hasData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLevelPartitioning() {
        return true;
    }

    @Override
    public int getLevelPartitioningDimensionIndex() {
        return partitioningDimensionIndex;
    }

    /**
     * The member of the partitioning level above the row members; they must all share it.
     */
    @Override
    public Object resolveLevelPartition(final OlapBuilderFactBuilder builder, final OlapMember[] members) {
        // An empty members array leaves this null, which getPartition later rejects with an
        // exception.
        OlapMember partition = null;
        for (final OlapMember member : members) {
            final OlapMember ancestor = member.getAncestor(partitioningLevel);
            if (ancestor == null) {
                throw new RuntimeException("internal error: facts [" + builder.getFactsDefinition().getMeasureGroupName() + "] member [" + member.getNameX() + "] without partitioning level [" + partitioningLevel.getNameX() + "] ancestor");
            }
            // Equality, not identity, decides the match: members whose ancestors are P1 and P1
            // give P1, but P1 then P2 throws.
            if (partition != null && !partition.equals(ancestor)) {
                throw new RuntimeException("internal error: facts [" + builder.getFactsDefinition().getMeasureGroupName() + "] row in several partitions [" + partition.getNameX() + "] [" + ancestor.getNameX() + "] of dimension [" + partitioningDimension.getNameX() + "]");
            }
            partition = ancestor;
        }
        return partition;
    }

    /**
     * The object must be the OlapMember from resolveLevelPartition; anything else fails the cast
     * below.
     */
    private N_FactPageBatchInfoNP getPartition(@Nullable final Object levelPartition) {
        if (levelPartition == null) {
            throw new RuntimeException("internal error: missing level partition for dimension [" + partitioningDimension.getNameX() + "]");
        }
        // Each new sub-batch gets the full inherited batchMaxRowCount capacity and the same
        // indexing hierarchies and measures.
        return partitions.computeIfAbsent((OlapMember) levelPartition, member -> new N_FactPageBatchInfoNP(batchMaxRowCount, indexingHierarchyIndices, measureMembers, hierarchyCount));
    }

    @Override
    public int onRowStarted(@Nullable final Object levelPartition) {
        // Row indices are local to the partition: rows going to P1, P2, P1 get indices 0, 0 and 1.
        return getPartition(levelPartition).onRowStarted(levelPartition);
    }

    @Override
    public void addMember(final IOlapBuilderDataViewLinksDef links, @Nullable final Object levelPartition, final OlapMember member, final int batchRowIdx) {
        // The batchRowIdx must be the one onRowStarted returned for this same partition.
        getPartition(levelPartition).addMember(links, levelPartition, member, batchRowIdx);
    }

    @Override
    public void clearMember(@Nullable final Object levelPartition, final OlapDimension dimension, final int rowIndex) {
        getPartition(levelPartition).clearMember(levelPartition, dimension, rowIndex);
    }

    @Override
    public void addMeasures(@Nullable final Object levelPartition, final Object[] measures, final int batchRowIdx) {
        getPartition(levelPartition).addMeasures(levelPartition, measures, batchRowIdx);
    }

    @Override
    public void onRowAdded(@Nullable final Object levelPartition) {
        getPartition(levelPartition).onRowAdded(levelPartition);
    }

    /**
     * Each level member is a partition, keyed by its index in the hierarchy.
     */
    @Override
    public void resolvePartitions(final OlapBuilderFactContext context, final M_FactsLocalPartitions partitions) {
        // The partitions object is expected to be level partitions; any other kind throws
        // ClassCastException here.
        final M_FactsLocalLevelPartitions levelPartitions = (M_FactsLocalLevelPartitions) partitions;
        for (final Map.Entry<OlapMember, N_FactPageBatchInfoNP> entry : this.partitions.entrySet()) {
            final OlapMember member = entry.getKey();
            // A partition without data gets no page ref; its addFactsRows returns before needing
            // one.
            if (entry.getValue().hasData()) {
                // The partition is found or created by the member's unique index in its hierarchy,
                // with its name.
                entry.getValue().setFactPageRef(levelPartitions.getOrCreatePartition(context, member.getUniqueHierarchyMemberIndex(), member.getNameX()).getFactsPageRef());
            }
        }
    }

    @Override
    public void addFactsRows(@Nullable final OlapSchemaFactsBuilderStats stats,
                             final N_BuildSchemaContext schemaContext,
                             final N_BuildFactContext factContext,
                             final S_CubeRef cubeRef,
                             final S_MeasureGroupRef measureGroupRef,
                             final OlapFactRowAggregationType rowAggregationType) {
        // Partitions are written in the order their first row arrived.
        for (final N_FactPageBatchInfoNP partition : partitions.values()) {
            partition.addFactsRows(stats, schemaContext, factContext, cubeRef, measureGroupRef, rowAggregationType);
        }
    }
}
