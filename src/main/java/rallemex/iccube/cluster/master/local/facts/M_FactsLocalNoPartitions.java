/*
 * Manages the facts of a measure group that holds at most one partition, kept in an
 * AtomicReference and created on first use. The listing, performance-info, index-dump and stats
 * calls do nothing while that partition is absent. Otherwise they hand it to the base-class
 * helpers, which pass its fact page reference on to the engine. Creation and restore lock on the
 * reference so only one partition is built and registered with the cluster engine. Adoption takes
 * over the partition of a freshly loaded instance of the same class, and a full incremental reload
 * clears the slot. Unloading partitions by key always throws.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.component.context.IOlapContextLoggers;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class M_FactsLocalNoPartitions extends M_FactsLocalPartitions {
    /**
     * Single partition slot: null until createPartition or restorePartition fills it, and set back
     * to null by adoption or by clearOnIncrLoadFullReload. Reads are not synchronized, but
     * creation and restore check and set it while holding the lock on this reference.
     */
    private final AtomicReference<M_FactsLocalNoPartition> partition = new AtomicReference<>();

    public M_FactsLocalNoPartitions(N_OlapEngine engine, M_FactsLocalMeasureGroupManager measureGroup) {
        super(engine, measureGroup);
    }

    @Override
    public OlapPartitioningType getPartitioningType() {
        return OlapPartitioningType.NONE;
    }

    @Override
    public boolean isTablePartitioned() {
        return false;
    }

    @Override
    public boolean isLevelPartitioned() {
        return false;
    }

    @Override
    public List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions, String cube, String measureGroup) {
        // Appends one entry of kind NONE when the partition exists. With no partition yet, the
        // caller's list comes back unchanged.
        M_FactsLocalNoPartition partition = this.partition.get();
        if (partition != null) {
            listPartition(partitions, partition, cube, measureGroup, OlapSchemaPartitionInformation.Kind.NONE);
        }
        return partitions;
    }

    @Override
    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
        M_FactsLocalNoPartition partition = this.partition.get();
        if (partition == null) {
            return;
        }
        getInformationForPerformanceTests(info, schemaRef, cubeRef, measureGroupRef, partition);
    }

    @Override
    public void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies, S_SchemaRef schemaRef, S_CubeRef cubeRef,
                          S_MeasureGroupRef measureGroupRef) throws IOException {
        M_FactsLocalNoPartition partition = this.partition.get();
        if (partition == null) {
            return;
        }
        dumpIndex(out, hierarchies, schemaRef, cubeRef, measureGroupRef, partition);
    }

    @Override
    public void createStats(OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                            OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions__) {
        M_FactsLocalNoPartition partition = this.partition.get();
        if (partition == null) {
            return;
        }
        createStats(context, schemaRef, cubeRef, measureGroupRef, statsPerLevel, partitionsStats, partition, dimensions__);
    }

    @Override
    public void createIncrLoadStats(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, List<OlapFactsPartitionStats> partitionsStats) {
        M_FactsLocalNoPartition partition = this.partition.get();
        if (partition == null) {
            return;
        }
        createIncrLoadStats(schemaRef, cubeRef, measureGroupRef, partitionsStats, partition);
    }

    /**
     * Left empty for this manager. Completion is reported through the overload below, which takes
     * no partition key.
     */
    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context, S_MeasureGroupRef clusterMeasureGroupRef,
                                               IOlapBuilderTablePartitionKey tablePartitionKey) {
    }

    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context, S_MeasureGroupRef clusterMeasureGroupRef) {
        // Returns early when there is no cluster build context or no partition yet. The engine is
        // therefore only told about completion for a partition that was actually created.
        S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();
        if (buildContextRef == null) {
            return;
        }

        M_FactsLocalNoPartition partition = this.partition.get();
        if (partition == null) {
            return;
        }

        S_FactPageRef factPageRef = partition.getFactsPageRef();
        engine.onTableRowsProcessingCompleted(buildContextRef, clusterMeasureGroupRef, factPageRef);
    }

    @Override
    public M_FactsLocalPartition createEmptyPartition(OlapBuilderFactContext context, @Nullable IOlapBuilderTablePartitionKey tablePartitionKey) {
        // Fails if a partition already exists; the name in the message is the measure group name.
        // This check runs outside the lock, and createPartition checks again while holding it.
        if (partition.get() != null) {
            throw new RuntimeException("internal error : inconsistent existing partition key [facts : " + name + "]");
        }
        M_FactsLocalNoPartition partition = createPartition(context, true);
        return partition;
    }

    @Override
    public M_FactsLocalPartition getOrCreatePartition(OlapBuilderFactContext context, @Nullable IOlapBuilderTablePartitionKey tablePartitionKey) {
        // The table partition key is ignored because every row goes to the one partition. The
        // unlocked read is a fast path, and createPartition's locked re-check makes concurrent
        // first callers share a single instance.
        M_FactsLocalNoPartition partition = this.partition.get();
        if (partition == null) {
            partition = createPartition(context, false);
        }
        return partition;
    }

    private M_FactsLocalNoPartition createPartition(OlapBuilderFactContext context, boolean empty) {
        // Double-checked creation: a thread that gets the lock after another has created the
        // partition returns that one instead of registering a second one with the engine. The slot
        // is set only after createClusterPartition returns, so if that call throws the slot stays
        // null.
        synchronized (partition) {
            M_FactsLocalNoPartition partition = this.partition.get();
            if (partition == null) {
                partition = new M_FactsLocalNoPartition(name);
                createClusterPartition(context, partition, empty);
                this.partition.set(partition);
            }
            return partition;
        }
    }

    @Override
    public void restorePartition(OlapBuilderFactContext context, int backupID, String nameForStats, OlapBuilderInputType keyInputType, String keyValue) {
        // The key type and key value are ignored here. The restored partition keeps the given
        // backup ID instead of the default -1, and the call fails if any partition is already
        // present.
        synchronized (partition) {
            if (partition.get() != null) {
                throw new RuntimeException(
                        "internal error: restore duplicated partition [" + nameForStats + "] [" + name + "]"
                );
            }
            M_FactsLocalNoPartition partition = new M_FactsLocalNoPartition(backupID, name);
            createClusterPartition(context, partition, false);
            this.partition.set(partition);
        }
    }

    @Override
    public boolean adoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext,
                                   S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                   M_FactsLocalPartitions loadedPartitions) {
        // Only another no-partition manager can be adopted; any other kind of manager throws.
        if (loadedPartitions instanceof M_FactsLocalNoPartitions) {
            boolean adopted = doAdoptPartitions(
                    context, bContext, schemaRef, cubeRef, measureGroupRef,
                    (M_FactsLocalNoPartitions) loadedPartitions
            );
            return adopted;
        }
        throw new RuntimeException(
                "internal error: (adopt-partitions) [" + name + "] inconsistent usage ("
                        + getClass().getSimpleName() + "/" + loadedPartitions.getClass().getSimpleName() + ")"
        );
    }

    private boolean doAdoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext,
                                      S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                      M_FactsLocalNoPartitions loadedPartitions) {
        Logger schemaLogger = context.getSchemaLogger();
        if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info(
                    "[schema] " + context.commandForLogsAndErrors() + " facts manager adopting (single) partition [" + name + "]] [existing:" + (partition.get() != null) + "]"
            );
        }

        // Two steps run in order. First, an existing local partition is dropped, marked as
        // reloaded and has its unresolved rows removed, and the engine unloads the whole measure
        // group. Second, if the loaded instance holds a partition, it is moved here.
        boolean adopted = false;
        if (partition.get() != null) {
            partition.set(null);
            context.registerAsReLoadedPartition(name);
            context.adoptUnresolvedRowsRemoveMeasureGroup(bContext, measureGroup);

            // cluster-nodes : drop-measure-group : discard partition facts
            engine.unloadMeasureGroup(schemaRef, cubeRef, measureGroupRef);
            adopted = true;
        }

        if (loadedPartitions.partition.get() != null) {
            M_FactsLocalNoPartition partition = this.partition.get();
            S_FactPageRef partitionRef = partition != null ? partition.getFactsPageRef() : null;
            S_FactPageRef loadedPartitionRef = loadedPartitions.partition.get().getFactsPageRef();

            // remove existing partitions and adopt loaded ones
            engine.adoptPartitions(schemaRef, cubeRef, measureGroupRef, partitionRef, loadedPartitionRef);
            // The partition changes owner: it goes into this slot and the loaded instance's slot
            // is cleared, so only one manager holds it afterwards. The method returns true if
            // either step ran, and false when both slots were empty.
            this.partition.set(loadedPartitions.partition.get());
            context.adoptUnresolvedRows1(bContext, measureGroup, null);
            loadedPartitions.partition.set(null);
            context.registerAsReLoadedPartition(name);
            adopted = true;
        }

        return adopted;
    }

    @Override
    public boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
                                    S_MeasureGroupRef measureGroupRef, List<String> partitionKeys) {
        // Unloading by partition key is not supported for a measure group without partitions;
        // every call throws.
        throw new RuntimeException("internal error: unexpected no-partitions measure group [" + name + "]");
    }

    @Override
    public void clearOnIncrLoadFullReload(OlapBuilderContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
                                          S_MeasureGroupRef measureGroupRef) {
        IOlapContextLoggers loggers = context.getLoggers();
        Logger logger = loggers.schema();
        if (logger.isInfoEnabled()) {
            logger.info(
                "[schema] schema [" + measureGroup.getSchemaName() + "]"
                    + " cube [" + measureGroup.getCubeName() + "]"
                    + " facts [" + measureGroup.getMeasureGroupName() + "]"
                    + " clear-on-incr-load-full-reload"
            );
        }
        // The local slot is cleared before the engine drops the facts. The next
        // getOrCreatePartition call then builds and registers a fresh partition.
        partition.set(null);

        // cluster-nodes : drop-measure-group : discard facts
        engine.clearOnIncrLoadFullReload(schemaRef, cubeRef, measureGroupRef);
    }
}
