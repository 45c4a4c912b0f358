/*
 * Runs one cube's measure group whose fact rows are held by the local cluster engine, not by this
 * object. The constructor picks a partition strategy from the partitioning type, and building,
 * restoring, adopting, unloading, stats and index dumps are forwarded to it along with the
 * schema's cluster ref and this group's cube and measure group refs. Those refs stay null until
 * setupClusterInformation resolves them, so it has to run before setupClusterBuildFactContext or
 * getClusterRef, which throw otherwise. Fact queries go through a new tuple aggregator per call,
 * built on the same cluster and measure group ref.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class M_FactsLocalMeasureGroupManager
    extends OlapFactMeasureGroupBaseManager
{

    /**
     * Cluster and engine are taken from the builder context once, at construction; the engine
     * serves the row, null and partition queries below.
     */
    private final M_LocalCluster cluster;
    private final N_OlapEngine engine;

    /**
     * Kept to reach the schema, whose cluster ref keys every engine and partition call.
     */
    private final OlapCube cube;
    private final IOlapBuilderBaseFactsDef factsDefinition;

    // ------------
    private final M_FactsLocalPartitions partitions;
    // ------------ setup for cluster engine

    private S_CubeRef clusterCubeRef;
    /**
     * Null until setupClusterInformation runs; it is then passed to every engine, partition and
     * aggregator call.
     */
    private S_MeasureGroupRef clusterMeasureGroupRef;

    // ------------

    public M_FactsLocalMeasureGroupManager(OlapBuilderContext context,
        IOlapFactListFactory factsColumnListFactory,
        S_FactBitmapContainerFactory factsBitmapContainerFactory,
        OlapCube cube,
        IOlapBuilderBaseFactsDef factsDefinition,
        OlapPartitioningType partitionType)
    {
        super(factsColumnListFactory, factsBitmapContainerFactory, cube, factsDefinition, partitionType);

        this.cluster = context.getCluster();
        this.engine = cluster.getEngine();
        this.cube = cube;
        this.factsDefinition = factsDefinition;

        // Each case assigns the final partitions field exactly once, and any other type throws, so
        // a constructed manager always has a strategy.
        switch(partitionType)
        {
            case NONE:
                this.partitions = new M_FactsLocalNoPartitions(engine, this);
                break;
            case DATA_TABLE_DEFINED:
                this.partitions = new M_FactsLocalTablePartitions(engine, this);
                break;
            case OLAP_LEVEL_DEFINED:
                {
                    // Level partitioning needs the level from the facts definition; a null level
                    // would leave the strategy nothing to split on, so construction fails here
                    // instead.
                    OlapLevel partitioningLevel = factsDefinition.getPartitioningLevel();

                    if (partitioningLevel == null)
                    {
                        throw new RuntimeException("internal error: missing partitioning level for measure group ["+ getName() +"]");
                    }

                    this.partitions = new M_FactsLocalLevelPartitions(engine, this, partitioningLevel);
                    break;
                }
            default:
                throw new RuntimeException("internal error: ["+ factsDefinition.getName() +"] unexpected partition type [" + partitionType + "]");
        }
    }

    public OlapPartitioningType getPartitioningType()
    {
        return partitions.getPartitioningType();
    }

    // -------------- setup for cluster engine

    @Override
    public void setupClusterInformation()
    {
        // Resolves the cube by its default-values name in the cluster schema definition, then the
        // measure group by the facts definition's name inside that cube.
        S_SchemaDef schemaDef = cube.getSchema().getClusterSchemaDef();
        S_CubeDef cubeDef = schemaDef.resolveCube(cube.getName(OlapNameContext.DEFAULT_VALUES));
        S_MeasureGroupDef measureGroupDef = cubeDef.getMeasureGroup(factsDefinition.getName());

        clusterCubeRef = cubeDef.getRef();
        clusterMeasureGroupRef = measureGroupDef.getRef();
    }

    @Override
    public void setupClusterBuildFactContext(OlapBuilderFactContext context)
    {
        // Both refs must be set, since the build context needs the cube and the measure group to
        // route fact rows.
        if ((clusterCubeRef == null) || (clusterMeasureGroupRef == null))
        {
            throw new RuntimeException("internal error: schema ("+ cube.getSchema().getName() +") cube ("+ cube.getNameX() +") missing cluster setup");
        }

        context.setCubeRef(clusterCubeRef);
        context.setMeasureGroupRef(clusterMeasureGroupRef);
    }

    @Override
    public S_MeasureGroupRef getClusterRef()
    {
        // Only the measure group ref is checked here, because it is the only one returned.
        if (clusterMeasureGroupRef == null)
        {
            throw new RuntimeException("internal error: schema ("+ cube.getSchema().getName() +") cube ("+ cube.getNameX() +") missing cluster setup");
        }

        return clusterMeasureGroupRef;
    }

    // --------------

    @Override
    public boolean isTablePartitioned()
    {
        // Answered by the strategy picked in the constructor, not stored here.
        return partitions.isTablePartitioned();
    }

    @Override
    public boolean isLevelPartitioned()
    {
        return partitions.isLevelPartitioned();
    }

    // --------------- cluster partitions

    @Override
    public void restorePartition(OlapBuilderFactContext context, int backupID, String nameForStats, OlapBuilderInputType keyInputType, String keyValue)
    {
        partitions.restorePartition(context, backupID, nameForStats, keyInputType, keyValue);
    }

    @Override
    public void addFactEmptyRow(OlapBuilderFactContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey)
    {
        // An empty row becomes an empty partition for the given key; the key may be null.
        partitions.createEmptyPartition(context, partitionKey);
    }

    @Override
    public void addFactRows(OlapBuilderFactContext context, N_FactPageBatchInfo info)
    {
        partitions.addFactRows(context, info);
    }

    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTablePartitionKey tablePartitionKey)
    {
        // The measure group ref is added so the strategy can tell the engine which group finished.
        partitions.onTableRowsProcessingCompleted(context, clusterMeasureGroupRef, tablePartitionKey);
    }

    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context)
    {
        partitions.onTableRowsProcessingCompleted(context, clusterMeasureGroupRef);
    }

    @Override
    public void onProcessFactsCompleted(OlapBuilderContext context, OlapFileCleaner cleaner)
    {
        S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();

        // Without a cluster build context there is nothing to notify, so the call returns without
        // touching the engine.
        if (buildContextRef == null)
        {
            return;
        }

        M_LocalCluster cluster = context.getCluster();
        N_OlapEngine engine = cluster.getEngine();
        // The indexing hierarchies' dimensionality comes from the base manager and goes to the
        // engine with the measure group ref.
        S_HierarchyDimensionality dimensionalityH = createIndexingHierarchiesDimensionality();

        engine.onProcessFactsCompleted(buildContextRef, clusterMeasureGroupRef, dimensionalityH);
    }

    @Override
    public void onIncrLoadProcessFactsCompleted(OlapBuilderContext context)
    {
        S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();

        if (buildContextRef == null)
        {
            return;
        }

        M_LocalCluster cluster = context.getCluster();
        N_OlapEngine engine = cluster.getEngine();

        // Same guard as above; an incremental load tells the engine without a dimensionality.
        engine.onIncrLoadProcessFactsCompleted(buildContextRef, clusterMeasureGroupRef);
    }

    @Override
    public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(GFContext context, OlapTuple tuple)
    {
        // Both flags are passed as false to setupEvalTuple; named locals only document the
        // positional arguments.
        final boolean noEmptyEvaluation = false;
        final boolean fromAxis = false;

        // The cast assumes the context builds a facts eval tuple for this measure group.
        GFFactsEvalTuple evalTuple = (GFFactsEvalTuple) context.setupEvalTuple(noEmptyEvaluation, fromAxis, tuple);

        // When the tuple is filtered out, it has no facts, so the returned filter drops every
        // member as empty.
        if (evalTuple.isFilteredOut())
        {
            final IOlapIteratorFilter<OlapMember> filter = new OlapAbstractIteratorFilter<>()
            {
                @Override
                public boolean accept(OlapMember value)
                {
                    return false;
                }
            };

            return filter;
        }

        // The fast filter works only on regular members, so a calculated member in the tuple is an
        // evaluation error that reports its unique name.
        OlapCalculatedMember calcMember = evalTuple.getHighestPriorityMember();
        if (calcMember != null)
        {
            throw new OlapEvaluationException(context, OlapErrorCode.UNEXPECTED_CALC_MEMBER, calcMember.getUniqueName(context.getNameContext()));
        }

        // touchCategories is called before each aggregator is built, here and in both factory
        // methods below; keep that order when adding new aggregator paths.
        evalTuple.touchCategories();
        M_LocalClusterRegularTupleAggregator aggregator = new M_LocalClusterRegularTupleAggregator(cluster, clusterMeasureGroupRef, context, evalTuple);

        // The filter comes from a throwaway aggregator over this tuple, so each call pays for a
        // new one.
        return aggregator.getFastNonEmptyFilter(context);
    }

    @Override
    public M_LocalClusterRegularTupleAggregator createClusterTupleAggregator(GFContext context, GFFactsEvalTuple evalTuple)
    {
        // Creates a fresh aggregator per call; nothing is cached on the manager.
        evalTuple.touchCategories();
        M_LocalClusterRegularTupleAggregator aggregator = new M_LocalClusterRegularTupleAggregator(cluster, clusterMeasureGroupRef, context, evalTuple);

        return aggregator;
    }

    @Override
    public M_LocalClusterSetTupleAggregator createClusterSetTupleAggregator(GFContext context,
        OlapTuple lambdaTuple,
        GFFactsEvalTuple evalTuple, OlapBitSet evalTupleD)
    {
        evalTuple.touchCategories();
        // The set aggregator also takes the lambda tuple and the bit set passed in, for set-based
        // evaluation.
        M_LocalClusterSetTupleAggregator aggregator = new M_LocalClusterSetTupleAggregator(cluster, clusterMeasureGroupRef, context, lambdaTuple, evalTuple, evalTupleD);

        return aggregator;
    }

    /**
     * !!! Exist only for integration / perf tests !!!
     */
    @Override
    public OlapScalarEntityFactColumn[] getColumnsForTest__()
    {
        // The engine returns a Serializable; the cast throws ClassCastException unless it really
        // is a column array.
        Serializable res = engine.factsColumnForTests__();
        return (OlapScalarEntityFactColumn[]) res;
    }

    // ------------- cluster engine info

    @Override
    public boolean measureHasNullsInFactColumns(OlapMeasureMember measure)
    {
        OlapSchema schema = cube.getSchema();
        // Engine queries are keyed by the schema's cluster ref plus this measure group ref.
        return engine.measureHasNullsInFactColumns(schema.getClusterRef(), clusterMeasureGroupRef, measure);
    }

    @Override
    public String sizeInRows()
    {
        OlapSchema schema = cube.getSchema();
        return engine.sizeInRows(schema.getClusterRef(), clusterMeasureGroupRef);
    }

    @Override
    public int sizeInRowsEx()
    {
        OlapSchema schema = cube.getSchema();
        return engine.sizeInRowsEx(schema.getClusterRef(), clusterMeasureGroupRef);
    }

    @Override
    public int partitionCount()
    {
        OlapSchema schema = cube.getSchema();
        return engine.partitionCount(schema.getClusterRef(), clusterMeasureGroupRef);
    }

    @Override
    public void deleteCategoryHierarchyBitmaps(OlapHierarchy hierarchy)
    {
    }

    @Override
    public List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions, String cube, String measureGroup)
    {
        // The parameter named partitions shadows the field, hence the explicit this.
        return this.partitions.listPartitions(partitions, cube, measureGroup);
    }

    @Override
    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info)
    {
        partitions.getInformationForPerformanceTests(info, cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef);
    }

    @Override
    public void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies) throws IOException
    {
        partitions.dumpIndex(out, hierarchies, cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef);
    }

    @Override
    protected void createStats(OlapStatsContext context, OlapFactsLevelsBitmapsStats statsPerLevel,
        List<OlapFactsPartitionStats> partitionsStats)
    {
        // Collects only fact-indexing dimensions that this measure group contains; the set keeps
        // each dimension once.
        Set<OlapDimension> dimensions = new HashSet<>();

        for(OlapDimension dimension : cube.getDimensions())
        {
            if (dimension.isFactIndexing() && containsDimension(dimension))
            {
                dimensions.add(dimension);
            }
        }

        partitions.createStats(context, cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, statsPerLevel, partitionsStats, dimensions);
    }

    @Override
    protected void createIncrLoadStats(List<OlapFactsPartitionStats> partitionsStats)
    {
        // Incremental-load stats cover partitions only, with no per-level bitmaps.
        partitions.createIncrLoadStats(cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, partitionsStats);
    }

    // --------------- partition action

    @Override
    public boolean adoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext, OlapFactMeasureGroupBaseManager loadedMeasureGroupManager)
    {
        // The loaded manager must be of this class, or the cast throws; its partition strategy is
        // handed to this one, which returns whether adoption happened.
        M_FactsLocalMeasureGroupManager loadedMeasureGroupManager_ = (M_FactsLocalMeasureGroupManager) loadedMeasureGroupManager;
        OlapSchema schema = cube.getSchema();
        boolean adopted = partitions.adoptPartitions(context, bContext, schema.getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, loadedMeasureGroupManager_.partitions);

        return adopted;
    }

    @Override
    public boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context, List<String> partitionKeys)
    {
        OlapSchema schema = cube.getSchema();
        // Partitions are named by their string keys; the strategy reports whether any were
        // unloaded.
        boolean unloaded = partitions.unloadPartitions(context, schema.getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, partitionKeys);

        return unloaded;
    }

    @Override
    public void clearOnIncrLoadFullReload(OlapBuilderContext context)
    {
        OlapSchema schema = cube.getSchema();
        // On a full reload during an incremental load, the strategy clears what it holds for this
        // measure group.
        partitions.clearOnIncrLoadFullReload(context, schema.getClusterRef(), clusterCubeRef, clusterMeasureGroupRef);
    }
}
