/*
 * Keeps the fact partitions of one measure group when partitions are defined by a table partition
 * key, holding them in a concurrent map keyed by that key. The creation paths
 * (createEmptyPartition, getOrCreatePartition and restorePartition) add entries under a lock on
 * the map and register each new partition on the cluster side through the inherited
 * createClusterPartition. The stats, index dump and test-information methods walk the map and hand
 * each partition to the inherited per-partition overloads. Adoption moves the partitions of
 * another table-partitioned manager into this one and tells the engine about each one. Unload and
 * full reload remove entries here and then ask the engine to drop the matching data.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderBackupTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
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
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Reports DATA_TABLE_DEFINED partitioning, table-partitioned true and level-partitioned false, so
 * callers route table partition keys here rather than level-based ones.
 */
@SuppressWarnings("unused")
public class M_FactsLocalTablePartitions
    extends M_FactsLocalPartitions {
    /**
     * Lookups depend on the equals and hashCode of the key implementation. Reads take no lock, but
     * creation and restore also synchronize on this map so that the check for a key and the put
     * happen as one step.
     */
    private final Map<IOlapBuilderTablePartitionKey, M_FactsLocalTablePartition> partitions;

    public M_FactsLocalTablePartitions(N_OlapEngine engine,
                                       M_FactsLocalMeasureGroupManager measureGroup) {
        super(engine, measureGroup);
        partitions = new ConcurrentHashMap<>();
    }

    @Override
    public OlapPartitioningType getPartitioningType() {
        return OlapPartitioningType.DATA_TABLE_DEFINED;
    }

    @Override
    public boolean isTablePartitioned() {
        return true;
    }

    @Override
    public boolean isLevelPartitioned() {
        return false;
    }

    //
    // facts.stats.api
    //
    @Override
    public List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions,
                                                               String cube,
                                                               String measureGroup) {
        // The parameter named partitions is the caller's result list and shadows the field, so the
        // field is reached through this.partitions. One TABLE entry is appended per stored
        // partition, and the same list is returned.
        for (M_FactsLocalTablePartition partition : this.partitions.values()) {
            listPartition(partitions,
                partition,
                cube,
                measureGroup,
                OlapSchemaPartitionInformation.Kind.TABLE);
        }
        return partitions;
    }

    // ===============================================================================================================
    //  I N F O R M A T I O N    F O R    P E R F O R M A N C E    T E S T S
    // ===============================================================================================================

    @Override
    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info,
                                                  S_SchemaRef schemaRef,
                                                  S_CubeRef cubeRef,
                                                  S_MeasureGroupRef measureGroupRef) {
        for (M_FactsLocalTablePartition partition : partitions.values()) {
            // Logged at warn level for every partition, so each key shows up in the general log
            // whenever test information is collected.
            OlapLoggers.GENERAL.warn("[###] facts :   >> " + partition.getTablePartitionKey());
            getInformationForPerformanceTests(info,
                schemaRef,
                cubeRef,
                measureGroupRef,
                partition);
        }
    }

    // ===============================================================================================================
    //  D U M P    I N D E X
    // ===============================================================================================================

    @Override
    public void dumpIndex(FileOutputStream out,
                          OlapSchemaDumpIndexHierarchies hierarchies,
                          S_SchemaRef schemaRef,
                          S_CubeRef cubeRef,
                          S_MeasureGroupRef measureGroupRef)
        throws IOException {
        for (M_FactsLocalTablePartition partition : partitions.values()) {
            dumpIndex(out,
                hierarchies,
                schemaRef,
                cubeRef,
                measureGroupRef,
                partition);
        }
    }

    // ===============================================================================================================
    //  C R E A T E    S T A T S
    // ===============================================================================================================

    @Override
    public void createStats(OlapStatsContext context,
                            S_SchemaRef schemaRef,
                            S_CubeRef cubeRef,
                            S_MeasureGroupRef measureGroupRef,
                            OlapFactsLevelsBitmapsStats statsPerLevel,
                            List<OlapFactsPartitionStats> partitionsStats,
                            Set<OlapDimension> dimensions) {
        for (M_FactsLocalTablePartition partition : partitions.values()) {
            // The guard skips building the message string when debug logging is off.
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] facts :   >> " + partition.getTablePartitionKey());
            }
            createStats(context,
                schemaRef,
                cubeRef,
                measureGroupRef,
                statsPerLevel,
                partitionsStats,
                partition,
                dimensions);
        }
    }

    @Override
    public void createIncrLoadStats(S_SchemaRef schemaRef,
                                    S_CubeRef cubeRef,
                                    S_MeasureGroupRef measureGroupRef,
                                    List<OlapFactsPartitionStats> partitionsStats) {
        for (M_FactsLocalTablePartition partition : partitions.values()) {
            createIncrLoadStats(schemaRef,
                cubeRef,
                measureGroupRef,
                partitionsStats,
                partition);
        }
    }

    // ===============================================================================================================
    //  B U I L D E R - C O N T R O L L E R    O N    T A B L E   R O W S    P R O C E S S I N G    C O M P L E T E
    // ===============================================================================================================

    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context,
                                               S_MeasureGroupRef clusterMeasureGroupRef,
                                               IOlapBuilderTablePartitionKey tablePartitionKey) {
        S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();
        // Without a cluster build context there is nothing to notify, so the method returns
        // quietly and the engine is not called.
        if (buildContextRef == null) {
            return;
        }
        // An unknown key is not an error: nothing is sent to the engine for it.
        M_FactsLocalTablePartition partition = partitions.get(tablePartitionKey);
        if (partition != null) {
            S_FactPageRef factPageRef = partition.getFactsPageRef();
            engine.onTableRowsProcessingCompleted(buildContextRef,
                clusterMeasureGroupRef,
                factPageRef);
        }
    }

    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context,
                                               S_MeasureGroupRef clusterMeasureGroupRef) {
        S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();
        if (buildContextRef == null) {
            return;
        }
        // The engine gets one notification per stored partition, each carrying that partition's
        // fact page ref.
        for (M_FactsLocalTablePartition partition : partitions.values()) {
            S_FactPageRef factPageRef = partition.getFactsPageRef();
            engine.onTableRowsProcessingCompleted(buildContextRef,
                clusterMeasureGroupRef,
                factPageRef);
        }
    }

    // ===============================================================================================================
    //  P A R T I T I O N    M A N A G E M E N T
    // ===============================================================================================================

    @Override
    public M_FactsLocalPartition createEmptyPartition(OlapBuilderFactContext context,
                                                      @Nullable IOlapBuilderTablePartitionKey tablePartitionKey) {
        // Table partitioning needs a key for every partition, so a null key is treated as an
        // internal error.
        if (tablePartitionKey == null) {
            throw new RuntimeException("internal error : missing table partition key");
        }
        // Unlike getOrCreatePartition, an existing key is refused here. Because this check runs
        // outside the lock, a key added by another thread after it is returned by createPartition
        // as the existing partition.
        if (partitions.containsKey(tablePartitionKey)) {
            throw new RuntimeException("internal error : inconsistent existing partition key [facts : " + name + "] ["
                + tablePartitionKey.getStrValue() + "]");
        }
        // Passing true as the empty flag lets the cluster side set up an empty partition.
        M_FactsLocalTablePartition partition = createPartition(context, tablePartitionKey, true);
        return partition;
    }

    @Override
    public M_FactsLocalTablePartition getOrCreatePartition(OlapBuilderFactContext context,
                                                           @Nullable IOlapBuilderTablePartitionKey tablePartitionKey) {
        if (tablePartitionKey == null) {
            // A missing key here is reported as a builder error with the PARTITION_KEY_MISSING
            // code and this manager's name, rather than as an internal error.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.PARTITION_KEY_MISSING, name);
        }
        // This lock-free lookup is the fast path. On a miss, createPartition checks again under
        // the lock, so two threads asking for the same new key both receive the same partition.
        M_FactsLocalTablePartition partition = partitions.get(tablePartitionKey);
        if (partition == null) {
            partition = createPartition(context, tablePartitionKey, false);
        }
        return partition;
    }

    private M_FactsLocalTablePartition createPartition(OlapBuilderFactContext context,
                                                       IOlapBuilderTablePartitionKey tablePartitionKey,
                                                       boolean empty) {
        M_FactsLocalTablePartition partition;
        // The partition is looked up, created and stored under one lock, so concurrent callers
        // never create two cluster partitions for the same key.
        synchronized (partitions) {
            M_FactsLocalTablePartition current = partitions.get(tablePartitionKey);
            if (current == null) {
                // The partition takes its name from the key.
                current = new M_FactsLocalTablePartition(tablePartitionKey.getName(), tablePartitionKey);
                // The cluster partition is set up before the put, so any partition visible in the
                // map already has its cluster side. If this call throws, nothing is stored.
                createClusterPartition(context, current, empty);
                partitions.put(tablePartitionKey, current);
            }
            partition = current;
        }
        return partition;
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void restorePartition(OlapBuilderFactContext context,
                                 int backupID,
                                 String nameForStats,
                                 OlapBuilderInputType keyInputType,
                                 String keyValue) {
        synchronized (partitions) {
            // A new backup key built from the input type and the string value is used both for the
            // duplicate check and as the stored key.
            IOlapBuilderTablePartitionKey partitionKey = new OlapBuilderBackupTablePartitionKey(keyInputType, keyValue);
            M_FactsLocalTablePartition partition = partitions.get(partitionKey);
            if (partition != null) {
                // Restoring a key that is already present fails instead of replacing the
                // partition.
                throw new RuntimeException("internal error: restore duplicated (table) partition [" + nameForStats
                    + "] [" + name + "]");
            }
            // The backup ID goes to the partition constructor, and the cluster partition is
            // created as non-empty.
            partition = new M_FactsLocalTablePartition(backupID, partitionKey.getName(), partitionKey);
            createClusterPartition(context, partition, false);
            partitions.put(partitionKey, partition);
        }
    }

    @Override
    public boolean adoptPartitions(OlapBuilderLoadEntityContext context,
                                   OlapBuilderContext bContext,
                                   S_SchemaRef schemaRef,
                                   S_CubeRef cubeRef,
                                   S_MeasureGroupRef measureGroupRef,
                                   M_FactsLocalPartitions loadedPartitions) {
        // Adoption only works between two table-partitioned managers. Any other kind of loaded
        // manager raises an internal error that names both classes.
        if (loadedPartitions instanceof M_FactsLocalTablePartitions) {
            boolean adopted = doAdoptPartitions(context,
                bContext,
                schemaRef,
                cubeRef,
                measureGroupRef,
                (M_FactsLocalTablePartitions) loadedPartitions);
            return adopted;
        }
        throw new RuntimeException("internal error: (adopt-partitions) [" + name + "] inconsistent usage ("
            + this.getClass().getSimpleName() + "/" + loadedPartitions.getClass().getSimpleName() + ")");
    }

    private boolean doAdoptPartitions(OlapBuilderLoadEntityContext context,
                                      OlapBuilderContext bContext,
                                      S_SchemaRef schemaRef,
                                      S_CubeRef cubeRef,
                                      S_MeasureGroupRef measureGroupRef,
                                      M_FactsLocalTablePartitions loadedPartitions) {
        Logger schemaLogger = context.getSchemaLogger();
        if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info("[schema] " + context.commandForLogsAndErrors()
                + " facts manager adopting (table) partitions [" + name + "]");
        }
        boolean adopted = false;
        //  Load whole measure-group
        //   - all existing partitions are deleted,
        //   - exactly all loaded partitions will exist
        if (context.isLoadMeasureGroup() && !partitions.isEmpty()) {
            schemaLogger.info("[schema] " + context.commandForLogsAndErrors()
                + " facts manager adopting (table) delete all partitions [" + partitions.size() + "]");
            for (M_FactsLocalTablePartition partition : partitions.values()) {
                context.registerAsReLoadedPartition(partition.getTablePartitionKey().getName());
            }
            partitions.clear();
            context.adoptUnresolvedRowsRemoveMeasureGroup(bContext, measureGroup);
            engine.unloadMeasureGroup(schemaRef,
                cubeRef,
                measureGroupRef);
            adopted = true;
        }
        // On a partial load, the loaded partitions replace those with equal keys or are added, and
        // current partitions with keys absent from the load are kept.
        Collection<M_FactsLocalTablePartition> loadedPartitionValues = loadedPartitions.partitions.values();
        for (M_FactsLocalTablePartition loadedPartition : loadedPartitionValues) {
            IOlapBuilderTablePartitionKey loadedTablePartitionKey = loadedPartition.getTablePartitionKey();
            // Every loaded partition must carry its key, because the key is what it is stored and
            // reported under.
            if (loadedTablePartitionKey == null) {
                throw new RuntimeException("internal error: [" + name
                    + "] inconsistent loaded (table) partition (missing partition key)");
            }
            M_FactsLocalTablePartition partition = this.partitions.get(loadedTablePartitionKey);
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + context.commandForLogsAndErrors()
                    + " facts manager adopting (table) partition [" + loadedTablePartitionKey.getName()
                    + "] [existing:" + (partition != null) + "]");
            }
            // When the key is new, the engine receives null as the existing page ref together with
            // the loaded one.
            S_FactPageRef partitionRef = partition != null ? partition.getFactsPageRef() : null;
            S_FactPageRef loadedPartitionRef = loadedPartition.getFactsPageRef();
            engine.adoptPartitions(schemaRef,
                cubeRef,
                measureGroupRef,
                partitionRef,
                loadedPartitionRef);
            // The loaded partition object replaces any existing entry for the key, so the
            // partition that was replaced is no longer reachable from this manager.
            this.partitions.put(loadedPartition.getTablePartitionKey(), loadedPartition);
            context.adoptUnresolvedRows1(bContext, measureGroup, loadedPartition.getTablePartitionKey());
            if (partition != null) {
                // An existing key counts as reloaded and a new key counts as new, which feeds the
                // context's report of what the load changed.
                context.registerAsReLoadedPartition(loadedTablePartitionKey.getName());
            } else {
                context.registerAsNewPartition(loadedTablePartitionKey.getName());
            }
            adopted = true;
        }
        // Emptying the source leaves the adopted partitions held only by this manager. The result
        // is true if anything was deleted or adopted, so an empty load into an empty manager
        // returns false.
        loadedPartitions.partitions.clear();
        return adopted;
    }

    @Override
    public boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context,
                                    S_SchemaRef schemaRef,
                                    S_CubeRef cubeRef,
                                    S_MeasureGroupRef measureGroupRef,
                                    List<String> partitionKeys) {
        Logger schemaLogger = context.getSchemaLogger();
        boolean unloaded = false;
        // Page refs are gathered so that the engine unloads all matched partitions in a single
        // call after the loop.
        List<S_FactPageRef> partitionRefs = new ArrayList<>();
        for (String partitionKey : partitionKeys) {
            // Callers pass string values, which are matched against each key's string form.
            M_FactsLocalTablePartition partition = getPartition(partitionKey);
            if (partition != null) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + context.commandForLogsAndErrors()
                        + " schema [" + measureGroup.getSchemaName()
                        + "] cube [" + measureGroup.getCubeName()
                        + "] facts [" + measureGroup.getMeasureGroupName()
                        + "] unloading partition [" + partitionKey + "]");
                }
                partitionRefs.add(partition.getFactsPageRef());
                // The entry is removed from the map before the engine unloads the data, and the
                // context is handed the partition object for backup.
                partitions.remove(partition.getTablePartitionKey());
                context.setupUnloadPartitionForBackup(measureGroup, partition);
                context.registerAsUnloadedPartition(partitionKey);
                unloaded = true;
            } else {
                // A string that matches no stored key is logged as IGNORED and skipped, not
                // treated as an error.
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + context.commandForLogsAndErrors()
                        + " schema [" + measureGroup.getSchemaName()
                        + "] cube [" + measureGroup.getCubeName()
                        + "] facts [" + measureGroup.getMeasureGroupName()
                        + "] unloading partition [" + partitionKey + "] IGNORED");
                }
            }
        }
        // The engine is called only when at least one partition matched, and the method returns
        // true exactly in that case.
        if (!partitionRefs.isEmpty()) {
            engine.unloadPartitions(schemaRef,
                cubeRef,
                measureGroupRef,
                partitionRefs);
        }
        return unloaded;
    }

    @Nullable
    private M_FactsLocalTablePartition getPartition(String partitionKey) {
        IOlapBuilderTablePartitionKey pKey = getKeys(partitionKey);
        if (pKey != null) {
            M_FactsLocalTablePartition partition = partitions.get(pKey);
            return partition;
        }
        return null;
    }

    @Nullable
    private IOlapBuilderTablePartitionKey getKeys(String partitionKey) {
        // A linear scan of the keys comparing getStrValue, so each lookup costs one pass over the
        // map. If several keys share a string value, the first one in iteration order wins.
        for (IOlapBuilderTablePartitionKey key : partitions.keySet()) {
            if (key.getStrValue().equals(partitionKey)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public void clearOnIncrLoadFullReload(OlapBuilderContext context,
                                          S_SchemaRef schemaRef,
                                          S_CubeRef cubeRef,
                                          S_MeasureGroupRef measureGroupRef) {
        IOlapContextLoggers loggers = context.getLoggers();
        Logger logger = loggers.schema();
        if (logger.isInfoEnabled()) {
            logger.info("[schema] schema [" + measureGroup.getSchemaName()
                + "] cube [" + measureGroup.getCubeName()
                + "] facts [" + measureGroup.getMeasureGroupName()
                + "] clear-on-incr-load-full-reload (table)");
        }
        // The local map is cleared before the engine drops the measure group's data, so every
        // later lookup creates a partition again.
        partitions.clear();
        engine.clearOnIncrLoadFullReload(schemaRef, cubeRef, measureGroupRef);
    }
}
