package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Batch of fact rows for facts partitioned like their data table: all the rows of a batch come
 * from one table partition and go to its fact page.
 */
public class N_FactPageBatchInfoTP extends N_FactPageBatchInfoNP {
    @Nullable
    private final IOlapBuilderTablePartitionKey partitionKey;

    public N_FactPageBatchInfoTP(final int batchMaxRowCount,
                                 final List<Integer> indexingHierarchyIndices,
                                 final OlapMeasureMember[] measureMembers,
                                 @Nullable final IOlapBuilderTablePartitionKey partitionKey,
                                 final int hierarchyCount) {
        super(batchMaxRowCount, indexingHierarchyIndices, measureMembers, hierarchyCount);
        // The key may be null.
        this.partitionKey = partitionKey;
    }

    /**
     * A missing partition key is reported by the partitions.
     */
    @Override
    public void resolvePartitions(final OlapBuilderFactContext context, final M_FactsLocalPartitions partitions) {
        // Unlike the base class, which always asks for the null key, the page comes from this
        // batch's table partition key. Batches from different table partitions therefore reach
        // different pages.
        setFactPageRef(partitions.getOrCreatePartition(context, partitionKey).getFactsPageRef());
    }
}
