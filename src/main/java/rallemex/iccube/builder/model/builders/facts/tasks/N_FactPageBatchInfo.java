/*
 * Abstract base for a batch of fact rows. Subclasses collect members and measures per batch row,
 * then resolve partitions and write the rows using refs such as those OlapBuilderFactContext
 * exposes. The defaults here describe a batch without level partitioning.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class N_FactPageBatchInfo {
    protected final int batchMaxRowCount;
    protected final List<Integer> indexingHierarchyIndices;
    protected final OlapMeasureMember[] measureMembers;

    public N_FactPageBatchInfo(final int batchMaxRowCount,
                               final List<Integer> indexingHierarchyIndices,
                               final OlapMeasureMember[] measureMembers) {
        this.batchMaxRowCount = batchMaxRowCount;
        this.indexingHierarchyIndices = indexingHierarchyIndices;
        this.measureMembers = measureMembers;
    }

    public abstract boolean hasData();

    /**
     * The three defaults agree: false here, -1 as the dimension index, and a null partition from
     * resolveLevelPartition.
     */
    public boolean isLevelPartitioning() {
        return false;
    }

    // >= 0 it's level partition dimension Index
    public int getLevelPartitioningDimensionIndex() {
        return -1;
    }

    @Nullable
    public Object resolveLevelPartition(final OlapBuilderFactBuilder builder, final OlapMember[] members) {
        // Override in case of level partitioning
        return null;
    }

    /**
     * Each per-row method below receives the level partition value; with the default
     * resolveLevelPartition that value is null.
     */
    public abstract int onRowStarted(@Nullable final Object levelPartition);

    /**
     * batchRowIdx is the row's position within this batch, the same index used to set bits in
     * N_FactPageBatchHierarchyInfo.addRow.
     */
    public abstract void addMember(final IOlapBuilderDataViewLinksDef links, @Nullable final Object levelPartition, final OlapMember members, final int batchRowIdx);

    public abstract void clearMember(@Nullable final Object levelPartition, final OlapDimension dimension, final int rowIndex);

    public abstract void addMeasures(@Nullable final Object levelPartition, final Object[] measures, final int batchRowIdx);

    public abstract void onRowAdded(@Nullable final Object levelPartition);

    public abstract void resolvePartitions(final OlapBuilderFactContext context, final M_FactsLocalPartitions partitions);

    /**
     * stats may be null, as OlapBuilderFactContext.getFullLoadStats allows. The cube ref, measure
     * group ref and aggregation type correspond to that context's getters, which are unset before
     * setCubeRef, setMeasureGroupRef and createClusterContext run.
     */
    public abstract void addFactsRows(@Nullable final OlapSchemaFactsBuilderStats stats,
                                      final N_BuildSchemaContext schemaContext,
                                      final N_BuildFactContext factContext,
                                      final S_CubeRef cubeRef,
                                      final S_MeasureGroupRef measureGroupRef,
                                      final OlapFactRowAggregationType rowAggregationType);
}
