/*
 * Manages the facts partitions of a measure group that is split by members of one dimension level,
 * each partition identified by an integer index. Partitions are created on demand while building
 * or restored from a backup, and each one gets a cluster partition before it is stored. Listing,
 * stats, index dumps and table-completion callbacks all loop over the stored partitions and
 * delegate to base-class or engine helpers. When a freshly loaded set arrives, adoptPartitions
 * merges it in by index and reports old and new fact pages to the engine. Entry points keyed by
 * table partition always throw, because these partitions are addressed only by index.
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
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class M_FactsLocalLevelPartitions extends M_FactsLocalPartitions
{
    /**
     * The level whose members define the partitions. Adoption requires the loaded set to use an
     * equal level.
     */
    private final OlapLevel partitioningLevel;
    /**
     * Partitions keyed by index. Reads and iterations use the concurrent map without locking,
     * while creation and restore lock on the map itself so that the check-then-insert for an index
     * is atomic.
     */
    private final Map<Integer, M_FactsLocalLevelPartition> partitions = new ConcurrentHashMap<>();

    public M_FactsLocalLevelPartitions( N_OlapEngine engine, M_FactsLocalMeasureGroupManager measureGroup, OlapLevel partitioningLevel )
    {
        super( engine, measureGroup );
        this.partitioningLevel = partitioningLevel;
    }

    @Override
    public OlapPartitioningType getPartitioningType()
    {
        return OlapPartitioningType.OLAP_LEVEL_DEFINED;
    }

    /**
     * Level partitioning does not split by source table, so the table-key callbacks and lookups
     * below do not apply.
     */
    @Override
    public boolean isTablePartitioned()
    {
        return false;
    }

    /**
     * @return true if facts are (soft) partitioned by some dimension level
     */
    @Override
    public boolean isLevelPartitioned()
    {
        return true;
    }

    @Override
    public List<OlapSchemaPartitionInformation> listPartitions( List<OlapSchemaPartitionInformation> partitions, String cube, String measureGroup )
    {
        // Iterates in the map's own order, which is not sorted by partition index. The same holds
        // for the other per-partition loops in this class.
        for( M_FactsLocalLevelPartition partition : this.partitions.values() )
        {
            listPartition( partitions, partition, cube, measureGroup, OlapSchemaPartitionInformation.Kind.LEVEL );
        }

        return partitions;
    }

    @Override
    public void getInformationForPerformanceTests( OlapSchemaInformationForTests info, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef )
    {
        for( M_FactsLocalLevelPartition partition : partitions.values() )
        {
            getInformationForPerformanceTests( info, schemaRef, cubeRef, measureGroupRef, partition );
        }
    }

    @Override
    public void dumpIndex( FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies, S_SchemaRef schemaRef
        , S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef ) throws IOException
    {
        for( M_FactsLocalLevelPartition partition : partitions.values() )
        {
            dumpIndex( out, hierarchies, schemaRef, cubeRef, measureGroupRef, partition );
        }
    }

    @Override
    public void createStats( OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef
        , S_MeasureGroupRef measureGroupRef, OlapFactsLevelsBitmapsStats statsPerLevel
        , List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions )
    {
        for( M_FactsLocalLevelPartition partition : partitions.values() )
        {
            createStats( context, schemaRef, cubeRef, measureGroupRef, statsPerLevel, partitionsStats, partition, dimensions );
        }
    }

    @Override
    public void createIncrLoadStats( S_SchemaRef schemaRef, S_CubeRef cubeRef
        , S_MeasureGroupRef measureGroupRef, List<OlapFactsPartitionStats> partitionsStats )
    {
        for( M_FactsLocalLevelPartition partition : partitions.values() )
        {
            createIncrLoadStats( schemaRef, cubeRef, measureGroupRef, partitionsStats, partition );
        }
    }

    @Override
    public void onTableRowsProcessingCompleted( OlapBuilderContext context, S_MeasureGroupRef clusterMeasureGroupRef, IOlapBuilderTablePartitionKey tablePartitionKey )
    {
        // NOP
    }

    @Override
    public void onTableRowsProcessingCompleted( OlapBuilderContext context, S_MeasureGroupRef clusterMeasureGroupRef )
    {
        S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();
        // Returning early skips the engine notification for every partition, not just one.
        if( buildContextRef == null ) // no cluster context available
        {
            return;
        }

        // Each partition's fact page is reported separately, so the engine receives one completion
        // call per level partition.
        for( M_FactsLocalLevelPartition partition: partitions.values() )
        {
            S_FactPageRef factPageRef = partition.getFactsPageRef();
            engine.onTableRowsProcessingCompleted( buildContextRef, clusterMeasureGroupRef, factPageRef );
        }
    }

    /**
     * Both table-key entry points throw, so callers must use the index-based overload below.
     */
    @Override
    public M_FactsLocalPartition createEmptyPartition( OlapBuilderFactContext context, @Nullable IOlapBuilderTablePartitionKey tablePartitionKey )
    {
        throw new RuntimeException( "internal error : inconsistent empty level partition key [facts : " + name + "]" );
    }

    @Override
    public M_FactsLocalPartition getOrCreatePartition( OlapBuilderFactContext context, @Nullable IOlapBuilderTablePartitionKey tablePartitionKey )
    {
        throw new RuntimeException( "internal error : inconsistent level partition key [facts : " + name + "]" );
    }

    /**
     * The fast path reads the concurrent map without locking. Only on a miss does createPartition
     * take the lock and check again.
     */
    public M_FactsLocalPartition getOrCreatePartition( OlapBuilderFactContext context, int partitionIdx, String nameForStats )
    {
        M_FactsLocalLevelPartition partition = partitions.get( partitionIdx );
        if( partition == null )
        {
            partition = createPartition( context, nameForStats, partitionIdx );
        }
        return partition;
    }

    private M_FactsLocalLevelPartition createPartition( OlapBuilderFactContext context, String nameForStats, int partitionIdx )
    {
        M_FactsLocalLevelPartition partition;

        // Rechecking under the lock makes threads racing on the same index share one partition,
        // and createClusterPartition runs only once for that index.
        synchronized ( partitions )
        {
            M_FactsLocalLevelPartition existingPartition = partitions.get( partitionIdx );
            if( existingPartition == null )
            {
                existingPartition = new M_FactsLocalLevelPartition( nameForStats, partitionIdx );
                createClusterPartition( context, existingPartition, false );
                // The map entry is added only after createClusterPartition returns. If that call
                // fails, no entry is left behind, and unlocked readers never get the partition
                // before the call has completed.
                partitions.put( partitionIdx, existingPartition );
            }

            partition = existingPartition;
        }

        return partition;
    }

    @Override
    public void restorePartition( OlapBuilderFactContext context, int backupID, String nameForStats, OlapBuilderInputType keyInputType, String keyValue )
    {
        synchronized ( partitions )
        {
            // The key string is parsed back into the index, matching the form produced by
            // getKeyValue: "12" restores index 12. A non-numeric value throws
            // NumberFormatException.
            int partitionIdx = Integer.valueOf( keyValue );
            M_FactsLocalLevelPartition partition = partitions.get( partitionIdx );
            // Each index may be restored only once. A second restore for the same index fails
            // instead of replacing the first.
            if( partition != null )
            {
                throw new RuntimeException( "internal error: restore duplicated (level) partition [" + nameForStats + "] [" + name + "]" );
            }

            partition = new M_FactsLocalLevelPartition( backupID, nameForStats, partitionIdx );
            createClusterPartition( context, partition, false );
            partitions.put( partitionIdx, partition );
        }
    }

    @Override
    public boolean adoptPartitions( OlapBuilderLoadEntityContext context, OlapBuilderContext bContext
        , S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, M_FactsLocalPartitions loadedPartitions )
    {
        // Only a set of the same level-partitioned kind can be merged. Any other kind is rejected
        // with an error naming both classes.
        if( loadedPartitions instanceof M_FactsLocalLevelPartitions )
        {
            boolean adopted = doAdoptPartitions( context, bContext, schemaRef, cubeRef, measureGroupRef, (M_FactsLocalLevelPartitions) loadedPartitions );
            return adopted;
        }

        throw new RuntimeException( "internal error: (adopt-partitions) [" + name + "] inconsistent usage (" + this.getClass().getSimpleName() + "/" + loadedPartitions.getClass().getSimpleName() +")" );
    }

    private boolean doAdoptPartitions( OlapBuilderLoadEntityContext context, OlapBuilderContext bContext
        , S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, M_FactsLocalLevelPartitions loadedPartitions )
    {
        Logger schemaLogger = context.getSchemaLogger();
        if( schemaLogger.isInfoEnabled() ) schemaLogger.info( "[schema] " + context.commandForLogsAndErrors() + " facts manager adopting (level) partitions [" + name + "]" );

        // Partitions built on a different level cannot be matched index by index, so a mismatch
        // aborts before anything is changed.
        if( ! partitioningLevel.equals( loadedPartitions.partitioningLevel ) )
        {
            throw new RuntimeException( "internal error: inconsistent loaded (level) partition (level mismatch) (" + partitioningLevel.getNameX() + "/" + loadedPartitions.partitioningLevel.getNameX() + ")" );
        }

        boolean adopted = false;

        // On a full measure-group load, every current partition is registered as reloaded and then
        // dropped, and the whole measure group is unloaded from the engine before the loaded
        // partitions are added. With no current partitions this step is skipped and does not count
        // as an adoption.
        if( context.isLoadMeasureGroup() )
        {
            if( ! partitions.isEmpty() )
            {
                schemaLogger.info( "[schema] " + context.commandForLogsAndErrors() + " facts manager adopting (level) delete all partitions [" + partitions.size() + "]" );
                for( M_FactsLocalLevelPartition partition : partitions.values() )
                {
                    context.registerAsReLoadedPartition( partition.getNameForStats() );
                }

                partitions.clear();
                context.adoptUnresolvedRowsRemoveMeasureGroup( bContext, measureGroup );
                engine.unloadMeasureGroup( schemaRef, cubeRef, measureGroupRef );
                adopted = true;
            }
        }

        Collection<M_FactsLocalLevelPartition> loadedPartitionValues = loadedPartitions.partitions.values();
        for( M_FactsLocalLevelPartition loadedPartition : loadedPartitionValues )
        {
            if( loadedPartition == null )
            {
                continue;
            }

            // A loaded partition replaces any existing one with the same index, and the others are
            // kept. Example: existing {1,2} and loaded {2,3} give {1, loaded 2, 3}; 2 is
            // registered as reloaded, 3 as new, and true is returned. After a full-load clear,
            // every loaded partition counts as new.
            M_FactsLocalLevelPartition partition = partitions.get( loadedPartition.getPartitionIdx() );
            if( schemaLogger.isInfoEnabled() ) schemaLogger.info( "[schema] " + context.commandForLogsAndErrors() + " facts manager adopting (level) partition [" + loadedPartition.getNameForStats() + "] [existing:" + ( partition != null ) + "]" );

            S_FactPageRef partitionRef = partition != null ? partition.getFactsPageRef() : null;
            S_FactPageRef loadedPartitionRef = loadedPartition.getFactsPageRef();
            // The engine receives both the current fact page, or null for a new index, and the
            // loaded one.
            engine.adoptPartitions( schemaRef, cubeRef, measureGroupRef, partitionRef, loadedPartitionRef );

            partitions.put( loadedPartition.getPartitionIdx(), loadedPartition );
            if( partition != null )
            {
                context.registerAsReLoadedPartition( partition.getNameForStats() );
            }
            else
            {
                context.registerAsNewPartition( loadedPartition.getNameForStats() );
            }

            adopted = true;
        }

        // This runs once after the loop, even when no partition was adopted.
        context.adoptUnresolvedRows1( bContext, measureGroup, null );

        // Emptying the loaded set leaves its partitions held only by this manager's map.
        loadedPartitions.partitions.clear();

        // The result is false only when nothing was cleared and the loaded set was empty.
        return adopted;
    }

    @Override
    public boolean unloadPartitions( OlapBuilderUnloadPartitionsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, List<String> partitionKeys )
    {
        // Unloading by a list of partition keys is not supported for level partitions, so this
        // always throws.
        throw new RuntimeException( "internal error: unexpected level-partitions measure group [" + name + "]" );
    }


    @Override
    public void clearOnIncrLoadFullReload( OlapBuilderContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef )
    {
        IOlapContextLoggers loggers = context.getLoggers();
        Logger logger = loggers.schema();
        if( logger.isInfoEnabled() ) logger.info( "[schema] schema [" + measureGroup.getSchemaName() + "] cube [" + measureGroup.getCubeName() + "] facts [" + measureGroup.getMeasureGroupName() + "] clear-on-incr-load-full-reload (level)" );

        // The local map is emptied first, then the engine is told to clear the measure group for
        // the full reload. Partitions are then created again on demand by getOrCreatePartition.
        partitions.clear();
        engine.clearOnIncrLoadFullReload( schemaRef, cubeRef, measureGroupRef );
    }
}
