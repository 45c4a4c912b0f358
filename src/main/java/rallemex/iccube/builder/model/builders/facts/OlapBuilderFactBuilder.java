/*
 * Turns the source table rows of one measure group into fact pages of a cube. The constructor
 * resolves the group's measures, dropping alias measures, and prepares the cluster context, a view
 * builder and an optional lookup-table row decorator. Row batches go from onNewRows through
 * onMultipleRows to doOnMultipleRows. That step builds a page batch for the facts' partitioning
 * type, resolves each row's members dimension by dimension through a per-thread LRU cache,
 * extracts measure values, and hands the page to the fact manager. Single rows go only to the view
 * builder, and table lifecycle events are forwarded to the fact manager. The withData flag, the
 * partitionsWithData set and the unresolvedRowsLogged set are shared across batches; the two sets
 * are only touched inside blocks synchronized on themselves.
 */
package rallemex.iccube.builder.model.builders.facts;

import rallemex.common.cache.CdLRUCacheI;
import rallemex.common.collection.CdCollections;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.builders.bridge.IOlapBridgeResolver;
import rallemex.iccube.builder.model.builders.facts.cache.N_FactPageMembers;
import rallemex.iccube.builder.model.builders.facts.cache.N_FactPageResolvedMembersCache;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfoLP;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfoNP;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfoTP;
import rallemex.iccube.builder.model.builders.facts.view.OlapBuilderFactBuilderForView;
import rallemex.iccube.builder.model.builders.lookuptable.OlapFactsLookupTableRowDecorator;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderMeasure;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.configuration.component.properties.OlapProcessingFactsMode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.facts.OlapFactMemberLineHelper;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaFullLoadStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Builder for a measure group.
 */
@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
public class OlapBuilderFactBuilder extends OlapBuilderBaseFactBuilder {

    public static final boolean FACTS_BATCH_PROCESSING_ACTIVATED = true;

    private final OlapRegularCube cube;
    /**
     * Fact manager of this measure group, fetched from the cube by name. It receives empty rows,
     * filled pages and the table lifecycle events.
     */
    protected final OlapFactMeasureGroupBaseManager facts;
    /**
     * Set to true once a batch produces at least one resolved row. It is never cleared here, and
     * hasData(null) reports it.
     */
    @Nullable
    private final AtomicBoolean withData = new AtomicBoolean(false);
    /**
     * Partition keys of batches that added rows; read and written only while holding this set's
     * monitor.
     */
    private final Set<IOlapBuilderTablePartitionKey> partitionsWithData = new HashSet<>();
    /**
     * Measure definitions whose member is not an alias, index-aligned with resolvedMeasureMembers;
     * extractMeasures reads row values in this order.
     */
    private final IOlapBuilderMeasureDef[] resolvedMeasureDefs;
    protected final OlapMeasureMember[] resolvedMeasureMembers;
    /**
     * Same list object as the inherited indexingHierarchyIndices; each page batch info receives
     * it.
     */
    protected final List<Integer> indexingHierarchyIndicesAndM2M;
    /**
     * Read once from the engine properties. NONE makes onMultipleRows count rows in the stats
     * without building any facts.
     */
    private final OlapProcessingFactsMode factsProcessingMode;
    private final OlapBuilderFactBuilderForView viewBuilder;
    /**
     * Present only when the facts use lookup tables; it wraps each row before dimension members
     * are resolved.
     */
    @Nullable
    private final OlapFactsLookupTableRowDecorator rowDecorator;

    /**
     * Dimensions whose first unresolved row has already been logged, so later ones stay silent.
     */
    private final Set<OlapDimension> unresolvedRowsLogged = new HashSet<>();



    /**
     * The steps run in a fixed order: super resolves the dimensions, facts is then fetched, and
     * initialize and createClusterContext both depend on facts. A measure that cannot be found
     * aborts construction.
     */
    public OlapBuilderFactBuilder(OlapBuilderContext context, OlapRegularCube cube, OlapBuilderFacts builderFacts) {
        // setupStats is static because it runs as a super-constructor argument, before this
        // instance exists.
        super(context, setupStats(context, cube, builderFacts), builderFacts.getMeasureGroupName(), builderFacts.getDimensionMap());

        this.cube = cube;

        // Must come before initialize, which hands the resolved dimensions to this manager.
        facts = cube.getFactManager(builderFacts.getMeasureGroupName());

        initialize(context, builderFacts);

        { // setup cluster facts context

            this.context.createClusterContext(facts);
        }

        { // resolve measures
            List<IOlapBuilderMeasureDef> resolvedMeasureDefs = new ArrayList<>();
            List<OlapMeasureMember> resolvedMeasureMembers = new ArrayList<>();
            List<IOlapBuilderMeasureDef> measureDefs = builderFacts.getMeasures();
            for (IOlapBuilderMeasureDef measureDef : measureDefs) {
                OlapMeasureMember measureMember = lookupMeasure(measureDef);
                if (measureMember == null) {
                    // A measure key with no member in the cube's measures dimension is a
                    // definition error, not a skippable row.
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_MEASURE_KEY_NOT_FOUND, getFactName(), measureDef.getKey());
                }
                S_MeasureIndex index = measureMember.getMeasureIndex();
                // Alias measures are skipped, so pages carry no column for them and
                // extractMeasures never reads their source column.
                if (!index.isAlias()) {
                    resolvedMeasureDefs.add(measureDef);
                    resolvedMeasureMembers.add(measureMember);
                }
            }

            // The runtime array type is OlapBuilderMeasure[], so every kept definition must be an
            // OlapBuilderMeasure or toArray throws ArrayStoreException.
            this.resolvedMeasureDefs = resolvedMeasureDefs.toArray(new OlapBuilderMeasure[0]);
            this.resolvedMeasureMembers = resolvedMeasureMembers.toArray(new OlapMeasureMember[0]);
        }

        indexingHierarchyIndicesAndM2M = indexingHierarchyIndices;

        OlapEngineRequestContext engineContext = context.getEngineContext();
        OlapProperties props = engineContext.getOlapEngineProperties();
        {
            factsProcessingMode = props.getLoadProcessingFactsMode();
        }

        {
            // The view builder receives this before rowDecorator is assigned, so it must not use
            // the decorator from its constructor.
            viewBuilder = new OlapBuilderFactBuilderForView(this);
        }

        if (factsLookupTables != null) {
            // The decorator is sized by the number of resolved dimensions, matching the
            // per-dimension arrays used when rows are resolved.
            rowDecorator = OlapFactsLookupTableRowDecorator.create(resolvedDimensions.length, factsLookupTables);
        } else {
            rowDecorator = null;
        }
    }

    /**
     * Reuses the full-load stats collector when one exists for the context; otherwise builds
     * standalone stats whose configuration comes from the request's engine properties.
     */
    private static OlapSchemaFactsBuilderStats setupStats(OlapBuilderContext context, OlapRegularCube cube, OlapBuilderFacts builderFacts) {
        OlapSchemaFullLoadStats fullLoadStats = context.getFullLoadStats();
        if (fullLoadStats != null) {
            return fullLoadStats.createStats(cube, builderFacts);
        }
        OlapEngineRequestContext requestContext = context.getRequestContext();
        OlapProperties props = requestContext.getOlapEngineProperties();
        String configuration = OlapSchemaFullLoadStats.setupConfiguration(props);
        return new OlapSchemaFactsBuilderStats(configuration, cube, builderFacts);
    }

    /**
     * Returns null when the key is unknown; the constructor turns that into
     * FACTS_MEASURE_KEY_NOT_FOUND.
     */
    @Nullable
    private OlapMeasureMember lookupMeasure(IOlapBuilderMeasureDef measureDef) {
        OlapMeasuresDimension measuresDim = cube.getMeasuresDimension();
        return measuresDim.unfilteredLookupMeasureByKey(nameContext, measureDef);
    }

    /**
     * Lets the fact manager set up its lazily built state for exactly the dimensions this builder
     * resolved.
     */
    private void initialize(OlapBuilderContext context, OlapBuilderFacts builderFacts) {
        List<OlapDimension> resolvedDims = Arrays.asList(resolvedDimensions);
        facts.initLazyVariables(resolvedDims);
    }

    @Override
    public OlapFactMeasureGroupBaseManager getFacts() {
        return facts;
    }


    /**
     * For the ADD_ROW_CLEAR_ON_INCR_LOAD aggregation in incremental-load mode, existing facts are
     * cleared before any new row is added, so the reload replaces them instead of adding to them.
     */
    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingInit(context, tabularData);

        OlapFactRowAggregationType aggr = facts.rowFactAggregationType();
        if (aggr == OlapFactRowAggregationType.ADD_ROW_CLEAR_ON_INCR_LOAD
                && context.getMode() == OlapBuilderContextMode.INCR_LOAD) {
            facts.clearOnIncrLoadFullReload(context);
        }
    }

    /**
     * Per-partition completion, forwarded as is to the fact manager.
     */
    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData, IOlapBuilderTablePartitionKey tablePartitionKey) {
        facts.onTableRowsProcessingCompleted(context, tablePartitionKey);
    }

    /**
     * Whole-table completion without a partition key, forwarded to the fact manager.
     */
    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        facts.onTableRowsProcessingCompleted(context);
    }

    /**
     * The base class finishes first, then the view builder, and the stats are logged last.
     */
    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingCompleted(context, tabularData);

        viewBuilder.onTableProcessingCompleted(context);

        if (stats != null) {
            stats.onFactsProcessingCompleted(context.getLoggers());
        }
    }

    /**
     * A null partition asks whether any batch added data; otherwise the answer is whether a batch
     * with that exact key added rows. For example, after a batch for key K adds rows, hasData(K)
     * is true while hasData(L) for an untouched key L stays false.
     */
    public boolean hasData(@Nullable IOlapBuilderTablePartitionKey partition) {
        if (partition == null) {
            return withData.get();
        }

        boolean contains;
        synchronized (partitionsWithData) {
            contains = partitionsWithData.contains(partition);
        }
        return contains;
    }

    /**
     * Empty rows are skipped in offline-write-only mode; otherwise one empty fact row is added for
     * the given partition, which may be null.
     */
    public void onNewEmptyRow(OlapBuilderContext builderContext, @Nullable IOlapBuilderTablePartitionKey partitionKey) {
        if (builderContext.isOfflineWriteOnly()) {
            return;
        }

        facts.addFactEmptyRow(context, partitionKey);
    }

    /**
     * Single rows feed only the view builder, never the fact pages, and always report success.
     */
    @Override
    public boolean onNewRow(
            OlapBuilderContext builderContext,
            IOlapBuilderTabularDataDef originalTable,
            IOlapBuilderTabularDataDef tabularData,
            List<IOlapBuilderDataColumnDef> columns,
            @Nullable IOlapBuilderTablePartitionKey partitionKey,
            int rowNb,
            IOlapBuilderTableRow row) {

        viewBuilder.onNewRow(builderContext, originalTable, tabularData, columns, partitionKey, rowNb, row);

        return true;
    }

    @Override
    public boolean onNewRows(
            OlapBuilderContext builderContext,
            IOlapBuilderTabularDataDef originalTable,
            IOlapBuilderTabularDataDef tabularData,
            List<IOlapBuilderDataColumnDef> columns,
            @Nullable IOlapBuilderTablePartitionKey partitionKey,
            int batchRowOffset,
            List<IOlapBuilderTableRow> rows) {


        return onMultipleRows(builderContext, originalTable, tabularData, columns, partitionKey, batchRowOffset, rows);
    }

    /**
     * Wraps the real work with timing. In NONE mode the rows are counted with zero elapsed time
     * and nothing is resolved.
     */
    private boolean onMultipleRows(
            OlapBuilderContext builderContext,
            IOlapBuilderTabularDataDef originalTable,
            IOlapBuilderTabularDataDef tabularData,
            List<IOlapBuilderDataColumnDef> columns,
            @Nullable IOlapBuilderTablePartitionKey partitionKey,
            int batchRowOffset,
            List<IOlapBuilderTableRow> rows) {

        if (factsProcessingMode == OlapProcessingFactsMode.NONE) {
            if (stats != null) {
                stats.onFullProcessed(builderContext, rows.size(), 0L);
            }
            return true;
        }

        long startNS = System.nanoTime();

        boolean ret = doOnMultipleRows(builderContext, tabularData, partitionKey, batchRowOffset, rows);

        if (stats != null) {
            stats.onFullProcessed(builderContext, rows.size(), System.nanoTime() - startNS);
        }


        return ret;
    }

    /**
     * Processes one batch: it resolves every row into a page, then adds the page to the facts when
     * at least one row survived. An empty batch, offline-write-only mode or a batch whose rows
     * were all rejected returns true without touching withData or the facts.
     */
    private boolean doOnMultipleRows(
            OlapBuilderContext builderContext,
            IOlapBuilderTabularDataDef tabularData,
            @Nullable IOlapBuilderTablePartitionKey partitionKey,
            int batchRowOffset, List<IOlapBuilderTableRow> rows) {

        if (builderContext.isOfflineWriteOnly()
                || rows.isEmpty()) {
            return true;
        }

        builderContext.assertNotCancelling("add-facts-rows");

        // The resolver cache is obtained per calling thread, so its LRU caches are used by only
        // one thread per batch.
        N_FactPageResolvedMembersCache resolverCache = builderContext.getOrCreateResolverCacheBP(this, Thread.currentThread());

        N_FactPageBatchInfo info;
        { // setup page

            // A new batch info is built for each call, sized to the batch's row count.
            info = setupBatchInformation(rows.size(), partitionKey);
        }

        long startNS;

        { // line by line
            startNS = System.nanoTime();
            int batchRowCount = rows.size();
            for (int batchRowIdx = 0; batchRowIdx < batchRowCount; batchRowIdx++) {
                // Records the absolute row number (offset plus index in the batch) so problems can
                // be tied to a source row; it is reset to -1 after the loop.
                builderContext.setProcessingRowNumber(batchRowOffset + batchRowIdx);
                IOlapBuilderTableRow row = rows.get(batchRowIdx);

                addRowMembersAndMeasures(builderContext, tabularData, partitionKey, resolverCache, info, row);
            }
            builderContext.setProcessingRowNumber(-1);
            if (stats != null) {
                stats.onResolveProcessed(System.nanoTime() - startNS);
            }
        }

        // Every row may have been dropped as unresolved, leaving an empty page.
        if (!info.hasData()) {
            return true; // nothing to do
        }

        // Set before the page is added, so hasData(null) is already true while addFactRows runs.
        withData.set(true);

        { // facts page
            if (partitionKey != null) {
                synchronized (partitionsWithData) {
                    partitionsWithData.add(partitionKey);
                }
            }

            { // add page rows
                startNS = System.nanoTime();
                facts.addFactRows(context, info);
                if (stats != null) {
                    stats.onPageProcessed(System.nanoTime() - startNS);
                }
            }
        }

        return true;
    }

    /**
     * Picks the page batch info type from the facts' partitioning: none, partitions defined by the
     * data table, or partitions defined by an OLAP level. Any other type throws.
     */
    private N_FactPageBatchInfo setupBatchInformation(final int batchMaxRowCount, @Nullable final IOlapBuilderTablePartitionKey partitionKey) {
        N_FactPageBatchInfo info;

        S_SchemaDef schemaDef = cube.getSchema().getClusterSchemaDef();
        // Size of the indexing hierarchy arrays in the cluster schema; it is given to every batch
        // info variant.
        final int hierarchyCount = schemaDef.getIndexingHierarchyArraySize();

        final IOlapBuilderBaseFactsDef factsDefinition = getFactsDefinition();
        final OlapPartitioningType partitioningType = facts.getPartitionType();
        switch (partitioningType) {
            case NONE: {
                info = createFactPageBatchInfoNP(batchMaxRowCount, hierarchyCount);
                break;
            }
            case DATA_TABLE_DEFINED: {
                info = createFactPageBatchInfoTP(batchMaxRowCount, partitionKey, hierarchyCount);
                break;
            }
            case OLAP_LEVEL_DEFINED: {
                OlapLevel partitioningLevel = factsDefinition.getPartitioningLevel();
                OlapDimension partitioningDimension = partitioningLevel.getDimension();

                // Finds the partitioning level's dimension by position in resolvedDimensions; that
                // index is later used to resolve the partition member of each row.
                int partitioningDimensionIndex = -1;
                int dimensionCount = dimensions.size();
                for (int dimensionIndex = 0; dimensionIndex < dimensionCount; dimensionIndex++) {
                    OlapDimension dimension = resolvedDimensions[dimensionIndex];
                    if (partitioningDimension.equals(dimension)) {
                        partitioningDimensionIndex = dimensionIndex;
                        break;
                    }
                }

                // The partitioning level must belong to one of this builder's dimensions;
                // otherwise it is an internal error.
                if (partitioningDimensionIndex == -1)
                    throw new RuntimeException("internal error: unexpected missing partitioning level [" + partitioningLevel.getNameX() + "] dimension");

                info = createFactPageBatchInfoLP(
                        batchMaxRowCount,
                        partitioningDimension, partitioningDimensionIndex, partitioningLevel,
                        hierarchyCount
                );

                break;
            }
            default:
                throw new RuntimeException("internal error: unexpected facts partitioning [" + partitioningType + "]");
        }

        return info;
    }

    /**
     * Protected factories, so a subclass can supply its own batch info variants.
     */
    protected N_FactPageBatchInfo createFactPageBatchInfoNP(final int batchMaxRowCount, final int hierarchyCount) {
        return new N_FactPageBatchInfoNP(batchMaxRowCount, indexingHierarchyIndicesAndM2M, resolvedMeasureMembers, hierarchyCount);
    }

    protected N_FactPageBatchInfo createFactPageBatchInfoTP(final int batchMaxRowCount, @Nullable final IOlapBuilderTablePartitionKey partitionKey, final int hierarchyCount) {
        return new N_FactPageBatchInfoTP(batchMaxRowCount, indexingHierarchyIndicesAndM2M, resolvedMeasureMembers, partitionKey, hierarchyCount);
    }

    protected N_FactPageBatchInfo createFactPageBatchInfoLP(
            final int batchMaxRowCount,
            final OlapDimension partitioningDimension, final int partitioningDimensionIndex, final OlapLevel partitioningLevel,
            final int hierarchyCount) {

        return new N_FactPageBatchInfoLP(batchMaxRowCount, indexingHierarchyIndicesAndM2M, resolvedMeasureMembers, partitioningDimension, partitioningDimensionIndex, partitioningLevel, hierarchyCount);
    }

    /**
     * Resolves one row into the page. With level partitioning the partition member is resolved
     * first, and a null result drops the row before onRowStarted is called. Dimensions are then
     * resolved in order. On the first failure the members already added for earlier dimensions of
     * this row are cleared and the loop stops. Measures and onRowAdded happen only when every
     * dimension resolved. For example, with three dimensions and a failure at index 2, clearMember
     * runs for dimensions 0 and 1 only.
     */
    private void addRowMembersAndMeasures(
            OlapBuilderContext builderContext,
            IOlapBuilderTabularDataDef tabularData,
            @Nullable IOlapBuilderTablePartitionKey partitionKey,
            N_FactPageResolvedMembersCache resolverCache,
            N_FactPageBatchInfo info,
            IOlapBuilderTableRow row) {


        @Nullable Object levelPartition;
        if (info.isLevelPartitioning()) {
            int dimensionIndex = info.getLevelPartitioningDimensionIndex();

            OlapDimension dimension = resolvedDimensions[dimensionIndex];
            OlapLevel[] levels = resolvedLevels[dimensionIndex];
            IOlapBridgeResolver bridge = resolvedBridges[dimensionIndex];
            IOlapBuilderDataViewLinksDef links = resolvedLinks[dimensionIndex];

            @Nullable OlapMember[] levelPartitions = resolveLevelPartitionMembers(builderContext, tabularData, partitionKey, dimension, dimensionIndex, links, levels, bridge, row);
            if (levelPartitions == null) {
                return;
            }
            levelPartition = info.resolveLevelPartition(this, levelPartitions);
        } else {
            levelPartition = null;
        }

        int rowIndex = info.onRowStarted(levelPartition);


        int dimensionCount = dimensions.size();
        boolean resolved = true;
        {
            // The decorator is applied after the partition members are resolved, so those come
            // from the undecorated row.
            row = rowDecorator != null ? rowDecorator.decorateRow(row) : row;
        }
        // The index advances only on success; a failure always leaves through the break, so the
        // loop cannot spin.
        for (int dimensionIndex = 0; dimensionIndex < dimensionCount; ) {

            OlapDimension dimension = resolvedDimensions[dimensionIndex];
            OlapLevel[] levels = resolvedLevels[dimensionIndex];
            IOlapBridgeResolver bridge = resolvedBridges[dimensionIndex];
            IOlapBuilderDataViewLinksDef links = resolvedLinks[dimensionIndex];

            boolean added = addRowMembers(
                    builderContext, tabularData, partitionKey,
                    resolverCache,
                    info,
                    levelPartition,
                    dimension, dimensionIndex, links, levels, bridge, row,
                    rowIndex
            );
            if (added) {
                ++dimensionIndex;
            } else {
                resolved = false;
                for (int dimIdx = 0; dimIdx < dimensionIndex; dimIdx++) {
                    info.clearMember(levelPartition, resolvedDimensions[dimIdx], rowIndex);
                }
                break;
            }
        }

        if (resolved) {
            Object[] measures = extractMeasures(row);

            info.addMeasures(levelPartition, measures, rowIndex);
            info.onRowAdded(levelPartition);
        }
    }

    /**
     * Message text is built only through the supplier, so nothing is formatted when debug logging
     * is off.
     */
    private void logUnresolvedRows(OlapBuilderContext builderContext, @Nullable OlapDimension dimension, Supplier<String> errorMessage) {
        Logger logger = builderContext.getLoggers().builderFacts();
        if (logger.isDebugEnabled()) {
            if (dimension == null) {
                logger.debug(errorMessage.get());
            }

            // only the first unresolved row of each dimension is logged
            synchronized (unresolvedRowsLogged) {
                if (!unresolvedRowsLogged.contains(dimension)) {
                    logger.debug(errorMessage.get());
                    unresolvedRowsLogged.add(dimension);
                }
            }
        }
    }

    /**
     * Builds the row's key for the given dimension and resolves its members. A key error becomes a
     * reported unresolved row and a null result when unresolved rows are accepted; otherwise the
     * wrapped error is rethrown.
     */
    @Nullable
    public OlapMember[] resolveLevelPartitionMembers(
            OlapBuilderContext builderContext,
            IOlapBuilderTabularDataDef tabularData, @Nullable IOlapBuilderTablePartitionKey partitionKey,
            OlapDimension dimension, int dimensionIndex,
            IOlapBuilderDataViewLinksDef links,
            OlapLevel[] levels,
            IOlapBridgeResolver bridge,
            IOlapBuilderTableRow row) {
        Object key;

        { // resolve the key
            try {
                key = createMemberKey(dimension, bridge, row, links);
            } catch (OlapBuilderFactSolveRowError error) {
                if (isAcceptUnresolvedRows()) {
                    logUnresolvedRows(builderContext, error.getDimension(), () -> error.getError().getMessage());
                    builderContext.reportUnresolvedRow(cube, facts.getFactsDefinition(), tabularData, partitionKey, row);
                    return null;
                }
                throw error.getError();
            }
        }

        // solve members by key
        return resolveRowMembersFromKey(builderContext, tabularData, partitionKey, dimension, links, levels, row, key);
    }


    /**
     * Adds one dimension's members for the row and returns false when the row must be dropped. The
     * native key comes from the link's target columns. It is looked up first in the previous-value
     * map under the raw value, then in the LRU cache under the cache key (the bridge's cache
     * value, or the raw value when there is no bridge). For example, with no bridge, a value seen
     * earlier hits on the first probe. A new value misses both probes, gets resolved, and is
     * stored under both keys.
     */
    private boolean addRowMembers(
            OlapBuilderContext builderContext,
            IOlapBuilderTabularDataDef tabularData,
            @Nullable IOlapBuilderTablePartitionKey partitionKey,
            N_FactPageResolvedMembersCache resolverCache,
            N_FactPageBatchInfo info,
            @Nullable Object levelPartition,
            OlapDimension dimension, int dimensionIndex,
            IOlapBuilderDataViewLinksDef links,
            OlapLevel[] levels,
            @Nullable final IOlapBridgeResolver bridge,
            IOlapBuilderTableRow row,
            final int rowIndex) {
        Object key;
        Comparable nativeKeyValue;
        {

            @Nullable List<IOlapBuilderDataColumnDef> keyColumns = links.getToColumns();
            nativeKeyValue = row.getJavaNativeDataValueForResolveMembers(dimensionIndex, keyColumns);
            // Only single-column keys are adapted, for example a time value adapted into a date
            // key by the dimension.
            if (keyColumns.size() == 1) {
                Comparable newKey = dimension.adaptKeyValue(nativeKeyValue);
                // The identity comparison treats any newly returned object as an adaptation, and
                // bridges reject adapted keys.
                if (bridge != null && newKey != nativeKeyValue) {
                    throw new OlapBuilderErrorException(
                            OlapBuilderErrorCode.UNEXPECTED_ERROR,
                            "Dimension [" + dimension.getNameX() + "] :  Bridge not supported when adapting a Time column to a Date (please change input column to DATE)"
                    );
                }
                nativeKeyValue = newKey;
            }
        }

        try {

            // One LRU cache per dimension index, taken from the thread's resolver cache.
            CdLRUCacheI<Object, N_FactPageMembers> dimensionCache = resolverCache.getCache(dimensionIndex);
            N_FactPageMembers cached;
            Comparable keyValueForCache;

            { // check cache
                cached = null;
                keyValueForCache = null;
                if (nativeKeyValue != null) {
                    cached = dimensionCache.getPrev(nativeKeyValue);
                    if (cached == null) {

                        // A bridge may map the native value to a different cache key or to null;
                        // null skips the second lookup.
                        keyValueForCache = bridge != null ? bridge.getValuesForCache(nativeKeyValue, useUnknownMembers) : nativeKeyValue;
                        if (keyValueForCache != null) {
                            cached = dimensionCache.get(keyValueForCache);
                            if (cached != null) {
                                // Stored under the raw value too, so the next row with the same
                                // raw value hits the first probe.
                                dimensionCache.putPrev(nativeKeyValue, cached);
                            }
                        } else {
                            // No usable cache key: the cache's nil() is called instead of a
                            // lookup.
                            dimensionCache.nil();
                        }
                    }
                } else {
                    dimensionCache.nil();
                }

                if (cached != null) {
                    // A cache hit replays the stored members into the page without resolving
                    // anything again.
                    return addRowMembersFromKeyFromCache_NG(links, info, levelPartition, cached, rowIndex);
                }
            }

            // key not found, create a new one
            key = createMemberKeyFromNativeKeyValue(dimension, bridge, links, nativeKeyValue);

            // Resolution may still return false when unresolved rows are accepted and no member
            // matches.
            return addRowMembersFromKeyAndCache_NG(builderContext, tabularData, partitionKey, dimensionCache, info,
                    levelPartition, dimension, links, levels,
                    nativeKeyValue, keyValueForCache, key, row,
                    rowIndex
            );
        } catch (OlapBuilderFactSolveRowError error) {
            // Same policy as resolveLevelPartitionMembers: report and drop the row when accepted,
            // otherwise rethrow the wrapped error.
            if (isAcceptUnresolvedRows()) {
                logUnresolvedRows(builderContext, error.getDimension(), () -> error.getError().getMessage());
                builderContext.reportUnresolvedRow(cube, facts.getFactsDefinition(), tabularData, partitionKey, row);
                return false;
            } else {
                throw error.getError();
            }
        }
    }

    /**
     * Adds each previously cached member to the page for this row; it always succeeds.
     */
    private boolean addRowMembersFromKeyFromCache_NG(
            IOlapBuilderDataViewLinksDef links,
            N_FactPageBatchInfo info,
            @Nullable Object levelPartition,
            N_FactPageMembers members,
            final int rowIndex) {
        members.forEachMember(member -> info.addMember(links, levelPartition, member, rowIndex));

        return true;
    }

    /**
     * Resolves the members for a key, adds them to the page and records them in a new
     * N_FactPageMembers. The record is cached under both keys only if it ends up valid. A null
     * resolution means the row was already reported as unresolved, so false is returned and
     * nothing is cached.
     */
    private boolean addRowMembersFromKeyAndCache_NG(
            OlapBuilderContext builderContext,
            IOlapBuilderTabularDataDef tabularData,
            @Nullable IOlapBuilderTablePartitionKey partitionKey,
            CdLRUCacheI<Object, N_FactPageMembers> resolverCache,
            N_FactPageBatchInfo info,
            @Nullable Object levelPartition,
            OlapDimension dimension,
            IOlapBuilderDataViewLinksDef links,
            OlapLevel[] levels,
            @Nullable Comparable nativeKeyValue,
            @Nullable Comparable keyValueForCache,
            @Nullable Object key,
            IOlapBuilderTableRow row,
            final int rowIndex) {

        OlapMember[] members = resolveRowMembersFromKey(builderContext, tabularData, partitionKey, dimension, links, levels, row, key);
        if (members == null)
            return false;

        { // add to page
            N_FactPageMembers cachedMembers = new N_FactPageMembers(links);
            // When true, only the directly resolved members are added; otherwise
            // OlapFactMemberLineHelper decides which members reach the action.
            if (forKeyMemberIndexOnly()) {

                for (OlapMember member : members) {
                    addRowMemberAndCache(links, info, cachedMembers, levelPartition, member, rowIndex);
                }
            } else {
                {
                    OlapFactMemberLineHelper.resolveMembersWithAction(
                            builderContext,
                            members,
                            member -> addRowMemberAndCache(links, info, cachedMembers, levelPartition, member, rowIndex));
                }
            }

            // add to key cache
            if (cachedMembers.isValid()) {
                if (nativeKeyValue != null) {
                    resolverCache.putPrev(nativeKeyValue, cachedMembers);
                }
                if (keyValueForCache != null) {
                    resolverCache.put(keyValueForCache, cachedMembers);
                }
            }
        }

        return true;
    }

    /**
     * Hook that is false in this class; subclasses may return true to skip the helper expansion.
     */
    protected boolean forKeyMemberIndexOnly() {
        return false;
    }

    private void addRowMemberAndCache(IOlapBuilderDataViewLinksDef links, N_FactPageBatchInfo info, N_FactPageMembers cachedMembers, @Nullable Object levelPartition, OlapMember member, final int rowIndex) {

        addRowMemberAndCacheWithoutM2M(links, info, cachedMembers, levelPartition, member, rowIndex);
    }

    /**
     * Each member goes into the cache record and the page together, so a later cache hit replays
     * exactly what this row added.
     */
    private void addRowMemberAndCacheWithoutM2M(IOlapBuilderDataViewLinksDef links, N_FactPageBatchInfo info, N_FactPageMembers cachedMembers, @Nullable Object levelPartition, OlapMember member, final int rowIndex) {
        cachedMembers.addMember( member);
        info.addMember(links, levelPartition, member, rowIndex);
    }


    /**
     * A null key resolves to the dimension's unknown member and is an internal error when unknown
     * members are off or none exists. A key that finds nothing falls back to the unknown member
     * when enabled. Next, when unresolved rows are accepted, the row is reported and null is
     * returned. Otherwise a key-not-found error is thrown, naming the levels when they are known.
     */
    @Nullable
    private OlapMember[] resolveRowMembersFromKey(OlapBuilderContext builderContext, IOlapBuilderTabularDataDef tabularData, @Nullable IOlapBuilderTablePartitionKey partitionKey, OlapDimension dimension, IOlapBuilderDataViewLinksDef links, OlapLevel[] levels, IOlapBuilderTableRow row, @Nullable Object key) {

        if (key == null) {
            OlapMember member = useUnknownMembers ? dimension.getUnknownMemberForFacts() : null;
            if (member == null) {
                throw new RuntimeException("internal error: unexpected missing unknown member");
            }
            return new OlapMember[]{member};
        }
        OlapMember[] members = lookupMemberByKey(dimension, levels, links, key);
        if (members != null) {
            return members;
        }

        OlapMember member = useUnknownMembers ? dimension.getUnknownMemberForFacts() : null;
        if (member != null) {
            return new OlapMember[]{member};
        }

        if (isAcceptUnresolvedRows()) {
            logUnresolvedRows(builderContext, dimension, () ->
                    "facts [" + getFactName() + "] unresolved row for dimension [" + dimension.getName(OlapNameContext.DEFAULT_VALUES) + "]"
                            + " ( reporting first row only : unresolved member key [" + key + "] )");

            builderContext.reportUnresolvedRow(cube, facts.getFactsDefinition(), tabularData, partitionKey, row);
            return null;
        }


        OlapMemberKey memberKey = buildKey(links, key);

        String keyColumns = CdCollections.toString(links.getToColumns(), "");
        // Without levels the error names the dimension, the key columns and whether the dimension
        // indexes by range.
        if (levels == null) {
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.FACTS_MEMBER_KEY_NOT_FOUND,
                    getFactName(), memberKey.toString(),
                    dimension.getName(nameContext),
                    keyColumns,
                    dimension.isIndexingByRange() ? ", is Indexing by Range" : ""
            );
        } else {
            String names = ONames.name4Log(Arrays.asList(levels));
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.FACTS_MEMBER_KEY_NOT_FOUND_WITH_LEVEL,
                    getFactName(), memberKey.toString(),
                    dimension.getName(nameContext),
                    names,
                    keyColumns
            );
        }
    }

    /**
     * Reads one value per kept measure from its source column, in resolvedMeasureDefs order. With
     * three kept measures the result has length three and index 1 holds the second measure's
     * column value.
     */
    private Object[] extractMeasures(IOlapBuilderTableRow row) {

        Object[] values = new Object[resolvedMeasureDefs.length];

        for (int idx = 0; idx < values.length; idx++) {
            IOlapBuilderMeasureDef measureDef = resolvedMeasureDefs[idx];
            IOlapBuilderDataColumnDef measureColumn = measureDef.getColumn();
            values[idx] = row.getJavaNativeDataValue(measureColumn);
        }


        return values;
    }

    /**
     * Name of the fact manager, used in error and log messages.
     */
    @Override
    protected String getFactName() {
        return facts.getName();
    }

    @Override
    public IOlapBuilderBaseFactsDef getFactsDefinition() {
        return facts.getFactsDefinition();
    }

    /**
     * Delegates to the fact manager, whose partitioning type also drives setupBatchInformation.
     */
    public boolean isTablePartitioned() {
        return facts.isTablePartitioned();
    }
}
