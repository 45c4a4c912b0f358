/*
 * Reloads only the requested partitioned fact tables of a schema that is already loaded, and
 * leaves the rest of the schema alone. loadPartitions hands the request to the inherited
 * loadEntity, and the overrides supply the builder context and the first load phase. That phase
 * rebuilds a fresh schema definition, resolves its references, and narrows it to the requested
 * tables. It then narrows further to the facts fed by exactly one of those tables, and to the
 * cubes owning those facts. Fact builders are attached as listeners to the facts' data views, and
 * the partitions are then either read from the data source or restored from saved state. Across
 * these steps, eContext accumulates the requested cubes, facts and fact builders, and the builder
 * context collects the partition keys that were read.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.common.collection.CdSetList;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderLoadPartitionsContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.OlapBuilderSchemaMain.FactProcessor;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import static rallemex.iccube.builder.OlapBuilderSchemaMain.allDataTables;
import static rallemex.iccube.builder.OlapBuilderSchemaMain.createReferenceSolver;
import static rallemex.iccube.builder.OlapBuilderSchemaMain.onAllDataTables;
import static rallemex.iccube.builder.OlapBuilderSchemaMain.onAllFactsExcludingM2M;
import static rallemex.iccube.builder.OlapBuilderSchemaMain.removeAllListeners;
import static rallemex.iccube.builder.OlapBuilderSchemaMain.setupDimensionsColumnListFactory;
import static rallemex.iccube.builder.OlapBuilderSchemaMain.setupFactsBitmapContainerFactory;
import static rallemex.iccube.builder.OlapBuilderSchemaMain.setupFactsColumnListFactory;
import static rallemex.iccube.builder.OlapBuilderSchemaMain.solveReferences;
import static rallemex.iccube.builder.errors.OlapBuilderErrorCode.LOAD_PARTITIONS_FACTS_NO_PARTITION;
import static rallemex.iccube.builder.errors.OlapBuilderErrorCode.LOAD_PARTITIONS_SCHEMA_NO_PARTITION;
import static rallemex.iccube.builder.errors.OlapBuilderErrorCode.LOAD_PARTITIONS_TABLE_NO_PARTITION;
import static rallemex.iccube.builder.errors.OlapBuilderErrorCode.LOAD_PARTITIONS_UNKNOWN_TABLE;

/**
 * The static selection helpers take plain schema definitions and names rather than instance state.
 * This lets them be called without an instance, and they report every rejection by throwing
 * OlapBuilderErrorException with the offending "[dataSource].[table]" pair.
 */
public class OlapLoadPartitionsHelper extends OlapLoadEntityHelper<OlapBuilderLoadPartitionsContext, OlapEngineLoadPartitionsParams> {
    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    public OlapLoadPartitionsHelper(OlapEngineRequestContext olapEngineRequestContext) {
        super(olapEngineRequestContext);
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    public OlapSchemaLifeCycleStatus loadPartitions(OlapEngineLoadPartitionsParams params) {
        // The status comes unchanged from the inherited loadEntity, which drives the overrides
        // below.
        OlapSchemaLifeCycleStatus status = super.loadEntity(params);

        return status;
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected OlapBuilderContext createBuilderContext(OlapEngineLoadPartitionsParams params, OlapSchema loadedSchema) {
        // The context is built in LOAD_PARTITIONS mode around the loaded schema and its current
        // definition. The fresh definition used for table and facts selection is created
        // separately in unsafeLoadPhaseI.
        return new OlapBuilderContext(olapEngineRequestContext, params, OlapBuilderContextMode.LOAD_PARTITIONS, null, loadedSchema, loadedSchema.getSchemaDefinition());
    }

    @Override
    protected void unsafeLoadPhaseI(OlapBuilderLoadPartitionsContext eContext, OlapEngineLoadPartitionsParams params, OlapBuilderContext context, OlapSchema loadedSchema) {
        // A schema without facts partitioning is rejected before any connection pool or definition
        // is created, so nothing needs cleaning up on this path.
        if(!loadedSchema.useFactsPartitioning()) {
            throw new OlapBuilderErrorException(LOAD_PARTITIONS_SCHEMA_NO_PARTITION, loadedSchema.getName());
        }

        //--------------------------------------------------------------------------------------------------------------
        OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
        // Everything that may open connections runs inside this try, so the pool is closed on both
        // success and failure.
        try {
            // This error manager is local to this phase. It only receives errors from building the
            // definition and solving its references.
            OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
            //--------------------------------------------------------------------------------------------------------------
            IOlapBuilderSchemaDefFactory schemaDefFactory = loadedSchema.getDefinitionFactory();
            // A new definition is created from the loaded schema's factory instead of reusing the
            // loaded one. Listeners can therefore be removed from it and fact builders attached to
            // it without touching the definition held by the loaded schema.
            IOlapBuilderSchemaDef schemaDef = schemaDefFactory.createSchemaDefinition(connectionPool, errorManager);
            //--------------------------------------------------------------------------------------------------------------
            OlapBuilderReferenceSolver referenceSolver = createReferenceSolver(errorManager, schemaDef);
            // References are solved before the selection steps below, which read each table's data
            // source and each facts def's data view.
            solveReferences(errorManager, schemaDef, referenceSolver);
            //--------------------------------------------------------------------------------------------------------------
            Map<String, IOlapBuilderDataTableDef> requestedPartitionsTables = setupRequestedPartitionTableDefs(schemaDef, params.getDataSourceName(), params.getDataTableNames());
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested partitions table(s) [" + String.join(",", requestedPartitionsTables.keySet()) + "]");
            }

            //--------------------------------------------------------------------------------------------------------------
            Set<IOlapBuilderBaseFactsDef> requestedFactsDefs = setupRequestFactsDefs(schemaLogger, eContext.commandForLogsAndErrors(), schemaDef, params.getDataSourceName(), requestedPartitionsTables);
            if (schemaLogger.isInfoEnabled()) {
                for (IOlapBuilderBaseFactsDef requestedFactsDef : requestedFactsDefs) {
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested facts [" + requestedFactsDef.getName() + "]");
                }
            }

            //--------------------------------------------------------------------------------------------------------------
            context.createClusterContext(null, null);
            // Existing listeners are cleared before setupRequestedCubes attaches fact builders.
            // Afterwards the data views only feed the builders registered for this request.
            removeAllListeners(schemaDef);

            //--------------------------------------------------------------------------------------------------------------
            IOlapFactListFactory dimensionsColumnFactory = setupDimensionsColumnListFactory(olapEngineRequestContext, loadedSchema);
            IOlapFactListFactory factsColumnFactory = setupFactsColumnListFactory(olapEngineRequestContext, loadedSchema);
            S_FactBitmapContainerFactory factsBitmapContainerFactory = setupFactsBitmapContainerFactory(olapEngineRequestContext, loadedSchema);
            // This also fills eContext with the requested cubes and fact builders, which the
            // logging loop below and processRequestedFactsTables read back.
            List<OlapRegularCube> requestedCubes = setupRequestedCubes(eContext, context, schemaDef, requestedFactsDefs, dimensionsColumnFactory, factsColumnFactory, factsBitmapContainerFactory, loadedSchema);
            if (schemaLogger.isInfoEnabled()) {
                for (OlapBuilderLoadEntityContext.RequestedCube regularCube : eContext.getRequestedCubes()) {
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested cube [" + regularCube.getNameX() + "]");
                }
            }

            //--------------------------------------------------------------------------------------------------------------
            Collection<IOlapBuilderDataTableDef> tables = requestedPartitionsTables.values();

            // Normal runs read the partitions from the data source. Restoring runs rebuild facts
            // from saved state in a fixed order: facts, then facts content, then the
            // post-processing hook, then unresolved rows of the requested tables. Incremental-load
            // save points are restored last, for every data table of the definition rather than
            // only the requested ones.
            if (!context.isRestoring()) {
                processRequestedFactsTables(eContext, context, connectionPool, params, tables);
                onRequestedFactsTableProcessed(context, requestedCubes);
            }
            else {
                context.restoreFacts(requestedCubes);
                context.restoreFactsContent();
                onRequestedFactsTableProcessed(context, requestedCubes);
                context.restoreCubesUnresolvedRows(tables);
                context.restoreIncrLoadSavePoints(allDataTables(schemaDef));
            }
        }
        finally {
            // The pool is closed however the phase ends, including when a selection step throws.
            connectionPool.close();
        }
    }

    /**
     * Every data table of the definition is walked. A table is kept when both its name is
     * requested and its data source name equals the requested one, and a kept table must have
     * table partitioning. For example, with requested names {a, b} and only a in the data source,
     * a is kept and the final loop throws LOAD_PARTITIONS_UNKNOWN_TABLE for b. If two matching
     * tables share a name, the later one overwrites the earlier in the map.
     */
    static Map<String,IOlapBuilderDataTableDef> setupRequestedPartitionTableDefs(IOlapBuilderSchemaDef schemaDef, String requestedDataSourceName, Set<String> requestedTableNames) {
        final Map<String,IOlapBuilderDataTableDef> tables = new HashMap<>();

        // Throwing inside the callback aborts the walk at the first non-partitioned match, before
        // the unknown-table check runs.
        onAllDataTables(schemaDef, table -> {
            if (requestedTableNames.contains(table.getName())) {
                IOlapBuilderDataSource dataSource = table.getDataSource();
                if (requestedDataSourceName.equals(dataSource.getName())) {
                    if (!table.hasTablePartitioning()) {
                        throw new OlapBuilderErrorException(LOAD_PARTITIONS_TABLE_NO_PARTITION, "[" + requestedDataSourceName + "].[" + table.getName() + "]");
                    }
                    tables.put(table.getName(), table);
                }
            }
        });

        // Existence is checked only after the full walk, because a name may match a table anywhere
        // in the definition.
        for (String requestedTableName : requestedTableNames) {
            if(!tables.containsKey(requestedTableName)) {
                throw new OlapBuilderErrorException(LOAD_PARTITIONS_UNKNOWN_TABLE, "[" + requestedDataSourceName + "].[" + requestedTableName + "]");
            }
        }

        return tables;
    }

    @SuppressWarnings("unchecked")
    static IOlapBuilderDataTableDef setupRequestedPartitionTableDef(String requestedDataSourceName, String requestedDataTableName, IOlapBuilderSchemaDef schemaDef) {
        final IOlapBuilderDataTableDef[] requestedPartitionsTable = new IOlapBuilderDataTableDef[1];
        onAllDataTables(schemaDef, dataTable -> {
            if (requestedDataTableName.equals(dataTable.getName())) {
                IOlapBuilderDataSource dataSource = dataTable.getDataSource();
                if (requestedDataSourceName.equals(dataSource.getName())) {
                    // A second table with the same name in the same data source is reported as
                    // LOAD_PARTITIONS_UNKNOWN_TABLE, so the lookup only succeeds on a unique
                    // match.
                    if (requestedPartitionsTable[0] != null) {
                        throw new OlapBuilderErrorException(LOAD_PARTITIONS_UNKNOWN_TABLE, "[" + requestedDataSourceName + "].[" + requestedDataTableName + "]");
                    }
                    requestedPartitionsTable[0] = dataTable;
                }
            }
        });

        if (requestedPartitionsTable[0] == null) {
            throw new OlapBuilderErrorException(LOAD_PARTITIONS_UNKNOWN_TABLE, "[" + requestedDataSourceName + "].[" + requestedDataTableName + "]");
        }
        IOlapBuilderDataTableDef table = requestedPartitionsTable[0];
        // Partitioning is checked after the unique match is found, unlike the map version, which
        // checks inside the walk.
        if (!table.hasTablePartitioning()) {
            throw new OlapBuilderErrorException(LOAD_PARTITIONS_TABLE_NO_PARTITION, "[" + requestedDataSourceName + "].[" + requestedDataTableName + "]");
        }

        return table;
    }

    /**
     * Each facts def other than many-to-many ones is kept only if all of the following hold: it is
     * partitioned as DATA_TABLE_DEFINED, its data view has exactly one underlying table, that
     * table is one of the requested tables, and the table's incremental strategy is null or
     * NO_UPDATE. Every other facts def is skipped with an info log. The names of the tables that
     * received at least one facts def are tracked for the check after the walk.
     */
    static Set<IOlapBuilderBaseFactsDef> setupRequestFactsDefs(Logger schemaLogger, String commandForLogsAndErrors, IOlapBuilderSchemaDef schemaDef, String requestedDataSourceName, Map<String,IOlapBuilderDataTableDef> requestedPartitionsTables) {
        Set<String> requestedPartitionsTablesWithFacts = new HashSet<>();

        Set<IOlapBuilderBaseFactsDef> requestedFactsDefs = new HashSet<>();
        onAllFactsExcludingM2M(schemaDef, (cubeDef, factsDef) -> {
            OlapPartitioningType factsPartitionType = factsDef.getPartitioningType();
            if (factsPartitionType != OlapPartitioningType.DATA_TABLE_DEFINED) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as not table partitioned : [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "]");
                }
                return;
            }

            CdSetList<IOlapBuilderDataTableDef> factsTables = factsDef.getDataView().getUnderlyingTables();
            if(factsTables.isEmpty()){
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as no table : [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "]");
                }
                return;
            }
            if(factsTables.size()>1){
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as view with N tables : [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "] [tables:" + factsTables.size() + "]");
                }
                return;
            }
            IOlapBuilderDataTableDef factsDataTable = factsTables.get(0);
            // The lookup is by name only. A missing name returns null, and equals with null fails,
            // so such facts are skipped by the check below.
            IOlapBuilderDataTableDef requestedPartitionsTable = requestedPartitionsTables.get(factsDataTable.getName());

            if(!factsDataTable.equals(requestedPartitionsTable)) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as not attached to requested table [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "] [table:" + factsDataTable.getName() + "]");
                }
                return;
            }

            OlapIncrementalLoadStrategy incrLoadStrategy = factsDataTable.getIncrementalLoadStrategy();
            // Only an absent strategy or NO_UPDATE passes. Any other strategy skips the facts def
            // instead of failing the request.
            if(incrLoadStrategy!=null && incrLoadStrategy!=OlapIncrementalLoadStrategy.NO_UPDATE) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as incr. load strategy not supported [" + incrLoadStrategy.name() + "] [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "] [table:" + factsDataTable.getName() + "]");
                }
                return;
            }

            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : OK [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "] [table:" + factsDataTable.getName() + "]");
            }

            requestedFactsDefs.add(factsDef);
            // requestedPartitionsTable is non-null here because the equals check above passed.
            requestedPartitionsTablesWithFacts.add(requestedPartitionsTable.getName());
        });

        // For example, with requested tables {a, b} where only a feeds an accepted facts def, this
        // throws LOAD_PARTITIONS_FACTS_NO_PARTITION for b even though a was accepted.
        for (String requestedDataTableName : requestedPartitionsTables.keySet()) {
            if(!requestedPartitionsTablesWithFacts.contains(requestedDataTableName)) {
                throw new OlapBuilderErrorException(LOAD_PARTITIONS_FACTS_NO_PARTITION, "[" + requestedDataSourceName + "].[" + requestedDataTableName + "]");
            }
        }

        return requestedFactsDefs;
    }

    /**
     * This is the single-table variant of the filter above. It applies the same five checks
     * against one given table def, and fails when no facts def at all is accepted.
     */
    static Set<IOlapBuilderBaseFactsDef> setupRequestFactsDefs(Logger schemaLogger, String commandForLogsAndErrors, String requestedDataSourceName, String requestedDataTableName, IOlapBuilderSchemaDef schemaDef, IOlapBuilderDataTableDef requestedPartitionsTable) {
        Set<IOlapBuilderBaseFactsDef> requestedFactsDefs = new HashSet<>();
        onAllFactsExcludingM2M(schemaDef, (cubeDef, factsDef) -> {
            OlapPartitioningType factsPartitionType = factsDef.getPartitioningType();
            if (factsPartitionType != OlapPartitioningType.DATA_TABLE_DEFINED) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as not table partitioned : [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "]");
                }
                return;
            }

            CdSetList<IOlapBuilderDataTableDef> factsTables = factsDef.getDataView().getUnderlyingTables();
            if(factsTables.isEmpty()){
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as no table : [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "]");
                }
                return;
            }
            if(factsTables.size()>1){
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as view with N tables : [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "] [tables:" + factsTables.size() + "]");
                }
                return;
            }
            IOlapBuilderDataTableDef factsDataTable = factsTables.get(0);

            // The comparison is against the given table def itself, not by name.
            if(!factsDataTable.equals(requestedPartitionsTable)) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as not attached to requested table [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "] [table:" + factsDataTable.getName() + "]");
                }
                return;
            }

            OlapIncrementalLoadStrategy incrLoadStrategy = factsDataTable.getIncrementalLoadStrategy();
            if(incrLoadStrategy!=null && incrLoadStrategy!=OlapIncrementalLoadStrategy.NO_UPDATE) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : ignored as incr. load strategy not supported [" + incrLoadStrategy.name() + "] [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "] [table:" + factsDataTable.getName() + "]");
                }
                return;
            }

            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + commandForLogsAndErrors + " facts : OK [facts:" + factsDef.getName() + "] [partition-type:" + factsPartitionType + "] [cube:" + cubeDef.getName() + "] [table:" + factsDataTable.getName() + "]");
            }

            requestedFactsDefs.add(factsDef);
        });

        // An empty result means no facts def passed every check for this table.
        if(requestedFactsDefs.isEmpty()) {
            throw new OlapBuilderErrorException(LOAD_PARTITIONS_FACTS_NO_PARTITION, "[" + requestedDataSourceName + "].[" + requestedDataTableName + "]");
        }

        return requestedFactsDefs;
    }

    @SuppressWarnings({"rawtypes","unchecked"})
    private List<OlapRegularCube> setupRequestedCubes(OlapBuilderLoadPartitionsContext eContext, OlapBuilderContext context, IOlapBuilderSchemaDef schemaDef, Set<IOlapBuilderBaseFactsDef> requestedFactsDefs, IOlapFactListFactory dimensionsColumnFactory, IOlapFactListFactory factsColumnFactory, S_FactBitmapContainerFactory factsBitmapContainerFactory, OlapSchema loadedSchema) {
        onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
            @Override
            public void onFact(IOlapBuilderCubeDef cubeDef, IOlapBuilderBaseFactsDef factsDef) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " cube checking [cube:" + cubeDef.getName() + "] [facts:" + factsDef.getName() + "]");
                }

                // The set was filled by setupRequestFactsDefs from the same definition, so
                // membership matches the same facts def instances.
                if(!requestedFactsDefs.contains(factsDef)) {
                    return;
                }

                //----------------------------
                OlapRegularCube cube = eContext.getRequestedCube(cubeDef);
                if (cube == null) {
                    List<IOlapBuilderBaseFactsDef> cubeFacts = cubeDef.getFacts();
                    // The measures dimension is built from every facts def of the cube, matching
                    // the facts list passed to the cube.
                    OlapMeasuresDimension measureDimension = setupMeasuresDimension(loadedSchema, dimensionsColumnFactory, cubeDef, cubeFacts);
                    cube = new OlapRegularCube(context, factsColumnFactory, factsBitmapContainerFactory, loadedSchema, cubeDef.getName(), cubeDef.getDescription(), cubeFacts, measureDimension);
                    eContext.registerRequestedCube(cubeDef, cube);
                    if (schemaLogger.isInfoEnabled()) {
                        schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " cube setup    [cube:" + cubeDef.getName() + "] [facts:" + factsDef.getName() + "]");
                    }
                }

                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " cube checked  [cube:" + cubeDef.getName() + "] [facts:" + factsDef.getName() + "]");
                }

                //----- FACT BUILDER
                OlapFactCubeManager manager = cube.getCubeFactManager();
                // This runs once per requested facts def, so a cube with two requested facts defs
                // gets it called twice.
                manager.setupClusterInformation();
                // Each requested facts def gets its own builder writing into the shared cube.
                // Registering the builder as a listener on the data view is what routes rows read
                // from the table into the cube.
                IOlapBuilderTableListener factBuilder = factsDef.createFactBuilder(context, cube);
                IOlapBuilderTabularDataDef dataView = factsDef.getDataView();
                dataView.addListener(factBuilder);
                eContext.registerRequestedFacts(cubeDef, factsDef);
                // The builder is registered per data view so that processRequestedFactsTables can
                // later find the builders of each table that returned partition keys.
                eContext.registerFactBuilder(factBuilder, dataView);
                //-----
            }
        });

        return eContext.getRequestedCubesX();
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    private void processRequestedFactsTables(OlapBuilderLoadPartitionsContext eContext, OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, OlapEngineLoadPartitionsParams params, Collection<IOlapBuilderDataTableDef> requestedPartitionsTables) {
        //------------------------------------------------------------------------------------------------------------------
        context.setForFactProcessing(true);
        context.onProgressPhase("factProcessingStarted");
        context.onProgressEvent("factProcessingStarted");
        //----- ALL DATA TABLES PROCESSING
        try {
            if (schemaLogger.isInfoEnabled()) {
                for (IOlapBuilderDataTableDef<?> requestedPartitionsTable : requestedPartitionsTables) {
                    // "active" reports whether a fact builder was attached to the table in
                    // setupRequestedCubes.
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " partitions table processing started [table:" + requestedPartitionsTable.getName() + "] [active:" + requestedPartitionsTable.hasListeners() + "]");
                }
            }

            //-----
            final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION;
            // The tables are processed with the PARTITION scheduling policy. The partition keys
            // encountered are recorded in the context, which the loop below reads.
            OlapBuilderTableProcessingHelper.processTableForLoadPartitions(context, connectionPool, schedulingPolicy, requestedPartitionsTables, params);
            //--------------------------------------------------------------------------------------------------------------
            final Map<IOlapBuilderTabularDataDef, List<IOlapBuilderTablePartitionKey>> allRequestedKeys = context.getRequestedTablePartitionKeys();
            for (Map.Entry<IOlapBuilderTabularDataDef, List<IOlapBuilderTablePartitionKey>> entry : allRequestedKeys.entrySet()) {
                final IOlapBuilderTabularDataDef requestedPartitionsTable = entry.getKey();
                final List<IOlapBuilderTablePartitionKey> rKeys = entry.getValue();
                // A table whose key list is null is skipped entirely, and no empty partitions are
                // made for it.
                if(rKeys!=null) {
                    List<IOlapBuilderTableListener> builders = eContext.getFactBuilders(requestedPartitionsTable);
                    for (IOlapBuilderTableListener builder : builders) {
                        // Only OlapBuilderFactBuilder instances can be asked about data per key.
                        // Other listener types get no empty partitions.
                        if(builder instanceof OlapBuilderFactBuilder) {
                            OlapBuilderFactBuilder fBuilder = (OlapBuilderFactBuilder) builder;
                            for (IOlapBuilderTablePartitionKey rKey : rKeys) {
                                // Each requested key that produced no rows still gets a partition.
                                // For example, if the keys are k1 and k2 and rows arrived only for
                                // k2, one empty row is added for k1 and none for k2.
                                if (!fBuilder.hasData(rKey)) {
                                    schemaLogger.info("[schema] %s create an empty partition for [table:%s] [%s]".formatted(eContext.commandForLogsAndErrors(), requestedPartitionsTable.getName(), rKey));
                                    fBuilder.onNewEmptyRow(context, rKey);
                                }
                            }
                        }
                    }
                }
            }
        }
        finally {
            // This runs in finally, so the context never stays in fact-processing mode after a
            // failed read.
            context.setForFactProcessing(false);
            context.onProgressPhase("factProcessingDone");
            context.onProgressEvent("factProcessingDone");
        }
    }
}
