package rallemex.iccube.olap.component.command.builtin;

import rallemex.common.collection.CdSetList;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapNameUtils;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapLoadMeasureGroupsHelper
        extends OlapLoadEntityHelper<OlapBuilderLoadMeasureGroupContext, OlapEngineLoadMeasureGroupParams> {

    /**
     * Compares table definitions by getId alone, so two distinct definition objects with the same
     * id count as one map key; each id must be non-null, as hashCode and equals call methods on it
     * directly.
     */
    private static final Hash.Strategy<IOlapBuilderDataTableDef> HASH_ON_ID = new Hash.Strategy<IOlapBuilderDataTableDef>() {
        @Override
        public int hashCode(IOlapBuilderDataTableDef object) {
            String id = object.getId();
            return id.hashCode();
        }

        @Override
        public boolean equals(@Nullable IOlapBuilderDataTableDef o1, @Nullable IOlapBuilderDataTableDef o2) {
            // Identity check also makes two nulls equal; after it, exactly one null gives false.
            if (o1 == o2)
                return true;

            if (o1 == null || o2 == null)
                return false;

            String id1 = o1.getId();
            String id2 = o2.getId();
            return id1.equals(id2);
        }
    };

    /**
     * Instance state: filled by setupRequestedFactsTableForIncrLoadStarted before the tables are
     * read and looked up by setupRequestedFactsTableForIncrLoadDone afterwards, keyed by table id
     * through HASH_ON_ID.
     */
    private Map<IOlapBuilderDataTableDef, IncrLoadTableSavePoint> savePoints = new Object2ObjectOpenCustomHashMap<>(HASH_ON_ID);

    public OlapLoadMeasureGroupsHelper(OlapEngineRequestContext olapEngineRequestContext) {
        super(olapEngineRequestContext);
    }

    public OlapSchemaLifeCycleStatus loadMeasureGroup(OlapEngineLoadMeasureGroupParams params) {
        OlapSchemaLifeCycleStatus status = loadEntity(params);
        return status;
    }

    @Override
    protected OlapBuilderContext createBuilderContext(OlapEngineLoadMeasureGroupParams params, OlapSchema loadedSchema) {
        // The context is built in LOAD_MEASURE_GROUPS mode over the loaded schema and its current
        // definition; the null argument is passed through as it stands.
        return new OlapBuilderContext(olapEngineRequestContext, params, OlapBuilderContextMode.LOAD_MEASURE_GROUPS,
                null, loadedSchema, loadedSchema.getSchemaDefinition());
    }

    @Override
    protected void unsafeLoadPhaseI(OlapBuilderLoadMeasureGroupContext eContext, OlapEngineLoadMeasureGroupParams params,
                                    OlapBuilderContext context, OlapSchema loadedSchema) {
        // Used by table processing and closed in the finally at the end of this method, once
        // processing or restore has finished or thrown.
        OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
        OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);

        IOlapBuilderSchemaDefFactory schemaDefFactory = loadedSchema.getDefinitionFactory();
        // Definitions come from the loaded schema's factory and are resolved before any lookup by
        // name, so the cube, facts and table lookups below see linked definitions.
        IOlapBuilderSchemaDef schemaDef = schemaDefFactory.createSchemaDefinition(connectionPool, errorManager);

        OlapBuilderReferenceSolver referenceSolver = OlapBuilderSchemaMain.createReferenceSolver(errorManager, schemaDef);
        OlapBuilderSchemaMain.solveReferences(errorManager, schemaDef, referenceSolver);

        // The cube lookup throws for an unknown name before any facts or table work begins.
        IOlapBuilderCubeDef cubeDef = setupCubeDef(eContext, params, schemaDef);

        RequestedFactsDef requestedFactsDef = setupRequestedFactsDef(eContext, params, schemaDef, cubeDef);

        List<IOlapBuilderDataTableDef> requestedTableDefs = setupRequestedTableDef(params, schemaDef, requestedFactsDef.factsDef);
        if (schemaLogger.isInfoEnabled())
            schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested table(s) [" + OlapNameUtils.availables(requestedTableDefs) + "]");

        // Runs before listeners are cleared and before setupRequestedCubes registers anything on
        // eContext, so a shared table fails the command without touching that state.
        validateTablesUsage(eContext, schemaDef, requestedFactsDef.factsDef, requestedTableDefs);

        context.createClusterContext(null, null);

        // Must come before setupRequestedCubes: that method adds the facts builder to the facts
        // view, and this call would otherwise clear that builder along with the rest.
        OlapBuilderSchemaMain.removeAllListeners(schemaDef);

        // Column list and bitmap factories are taken from the loaded schema and handed to the new
        // cube built below.
        IOlapFactListFactory dimensionsColumnFactory = OlapBuilderSchemaMain.setupDimensionsColumnListFactory(olapEngineRequestContext, loadedSchema);
        IOlapFactListFactory factsColumnFactory = OlapBuilderSchemaMain.setupFactsColumnListFactory(olapEngineRequestContext, loadedSchema);
        S_FactBitmapContainerFactory factsBitmapContainerFactory = OlapBuilderSchemaMain.setupFactsBitmapContainerFactory(olapEngineRequestContext, loadedSchema);

        List<OlapRegularCube> requestedCubes = setupRequestedCubes(eContext, context, schemaDef, requestedFactsDef,
                dimensionsColumnFactory, factsColumnFactory, factsBitmapContainerFactory, loadedSchema);
        if (schemaLogger.isInfoEnabled()) {
            for (OlapRegularCube regularCube : requestedCubes)
                schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested cube [" + regularCube.getNameX() + "]");
        }

        try {
            // Normal path reads the tables. The restore path replays facts, their content,
            // unresolved rows and save points from the context instead of reading. Both paths call
            // onRequestedFactsTableProcessed only once facts are in place.
            if (!context.isRestoring()) {
                // Save points are created and attached as listeners before processing so they
                // observe the loaded rows, and they are published to the schema only after
                // processing returns.
                setupRequestedFactsTableForIncrLoadStarted(loadedSchema, requestedFactsDef, requestedTableDefs);
                processRequestedFactsTable(eContext, context, connectionPool, params, requestedTableDefs);
                setupRequestedFactsTableForIncrLoadDone(eContext, loadedSchema, requestedFactsDef, requestedTableDefs);
                onRequestedFactsTableProcessed(context, requestedCubes);
            } else {
                context.restoreFacts(requestedCubes);
                context.restoreFactsContent();
                onRequestedFactsTableProcessed(context, requestedCubes);
                context.restoreCubesUnresolvedRows(requestedTableDefs);
                // Restores save points for every data table in the schema, not only the requested
                // ones.
                context.restoreIncrLoadSavePoints(OlapBuilderSchemaMain.allDataTables(schemaDef));
            }
        } finally {
            // Runs whether processing or restore succeeds or throws.
            connectionPool.close();
        }
    }

    /**
     * A null or NO_UPDATE strategy means no save point. INCREMENTAL, INCREMENTAL_TRIGGER and
     * FULL_RELOAD each get a save point listening to that table's fact loading. Any other enum
     * value throws. Example: with tables A (INCREMENTAL) and B (NO_UPDATE), only A gets an entry
     * in savePoints.
     */
    private void setupRequestedFactsTableForIncrLoadStarted(OlapSchema loadedSchema, RequestedFactsDef requestedFactsDef,
                                                                List<IOlapBuilderDataTableDef> requestedTableDefs) {
        for (IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
            OlapIncrementalLoadStrategy strategy = requestedTableDef.getIncrementalLoadStrategy();
            if (strategy == null)
                continue;

            switch (strategy) {
                case NO_UPDATE: {
                    continue;
                }
                case INCREMENTAL:
                case INCREMENTAL_TRIGGER:
                case FULL_RELOAD: {
                    IncrLoadTableSavePoint savePoint = new IncrLoadTableSavePoint(requestedTableDef);
                    savePoint.addListenerForLoadFacts(requestedTableDef);
                    savePoints.put(requestedTableDef, savePoint);
                    break;
                }
                default:
                    throw new RuntimeException("internal error: unexpected incr. load strategy [" + strategy + "]");
            }
        }
    }

    private void setupRequestedFactsTableForIncrLoadDone(OlapBuilderLoadMeasureGroupContext context, OlapSchema loadedSchema,
                                                             RequestedFactsDef requestedFactsDef, List<IOlapBuilderDataTableDef> requestedTableDefs) {
        // Skips the loop when no requested table was given a save point.
        if (savePoints.isEmpty())
            return;

        for (IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
            // Lookup is by table id, so an equal-id definition finds the entry stored during the
            // started step.
            IncrLoadTableSavePoint savePoint = savePoints.get(requestedTableDef);
            if (savePoint != null)
                loadedSchema.updateIncrLoadSavePoints(context, requestedTableDef, savePoint);
        }
    }

    /**
     * Returns the first cube whose name matches params' cube name ignoring case. A null cube list
     * or no match throws LOAD_MEASURE_GROUP_UNKNOWN_CUBE with the available names.
     */
    private IOlapBuilderCubeDef setupCubeDef(OlapBuilderLoadMeasureGroupContext eContext, OlapEngineLoadMeasureGroupParams params,
                                                 IOlapBuilderSchemaDef schemaDef) {
        String requestedCubeName = params.getCubeName();
        List<IOlapBuilderCubeDef> cubes = schemaDef.getCubes();
        if (cubes != null) {
            for (IOlapBuilderCubeDef cube : cubes) {
                if (OlapCaseInsensitiveName.equals(requestedCubeName, cube.getName()))
                    return cube;
            }
        }
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_UNKNOWN_CUBE, requestedCubeName, OlapNameUtils.availables(cubes));
    }

    private RequestedFactsDef setupRequestedFactsDef(OlapBuilderLoadMeasureGroupContext eContext, OlapEngineLoadMeasureGroupParams params,
                                                         IOlapBuilderSchemaDef schemaDef, IOlapBuilderCubeDef cubeDef) {
        String requestedMeasureGroupName = params.getMeasureGroupName();
        List<IOlapBuilderBaseFactsDef> factDefs = cubeDef.getFacts();
        // Without a name, a cube with exactly one facts selects it. A cube whose facts list is
        // null or holds zero or two or more entries throws LOAD_MEASURE_GROUP_MISSING_FACTS
        // listing the candidates.
        if (requestedMeasureGroupName == null) {
            // peut que si y'a qu'un seul facts
            if (factDefs != null && factDefs.size() == 1) {
                if (schemaLogger.isInfoEnabled())
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " single facts selected [cube:" + cubeDef.getName() + "] [facts:" + factDefs.get(0).getName() + "]");
                return new RequestedFactsDef(cubeDef, factDefs.get(0));
            } else {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_MISSING_FACTS, OlapNameUtils.availables(factDefs));
            }
        } else {
            // With a name, the first facts matching ignoring case wins; no match or a null list
            // throws LOAD_MEASURE_GROUP_UNKNOWN_FACTS.
            if (factDefs != null) {
                for (IOlapBuilderBaseFactsDef factDef : factDefs) {
                    if (OlapCaseInsensitiveName.equals(requestedMeasureGroupName, factDef.getName()))
                        return new RequestedFactsDef(cubeDef, factDef);
                }
            }
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_UNKNOWN_FACTS, requestedMeasureGroupName, OlapNameUtils.availables(factDefs));
        }
    }

    /**
     * The requested tables are exactly the underlying tables of the facts data view; the view's
     * own set list is returned, not a new list.
     */
    private List<IOlapBuilderDataTableDef> setupRequestedTableDef(OlapEngineLoadMeasureGroupParams params, IOlapBuilderSchemaDef schemaDef,
                                                                      IOlapBuilderBaseFactsDef requestedFactsDef) {
        IOlapBuilderTabularDataDef dataView = requestedFactsDef.getDataView();
        CdSetList<IOlapBuilderDataTableDef> underlyingTables = dataView.getUnderlyingTables();
        return underlyingTables;
    }

    /**
     * A requested table may be read only by the requested facts. Any other facts in any cube, the
     * same cube included, or any dimension that reads one of them makes the load throw. Example:
     * table T sits under requested facts F and under dimension D; the facts loop passes T because
     * F equals the requested facts, then the dimension loop throws
     * LOAD_MEASURE_GROUP_DUPLICATED_USAGE_DIMENSION naming D.
     */
    private void validateTablesUsage(OlapBuilderLoadMeasureGroupContext eContext, IOlapBuilderSchemaDef schemaDef,
                                        IOlapBuilderBaseFactsDef requestedFactsDefs, List<IOlapBuilderDataTableDef> requestedTableDefs) {
        // facts
        List<IOlapBuilderCubeDef> cubeDefs = schemaDef.getCubes();
        if (cubeDefs != null) {
            for (IOlapBuilderCubeDef cubeDef : cubeDefs) {
                List<IOlapBuilderBaseFactsDef> factsDefs = cubeDef.getFacts();

                for (IOlapBuilderBaseFactsDef factsDef : factsDefs) {
                    IOlapBuilderTabularDataDef view = factsDef.getDataView();
                    CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();

                    for (IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
                        // The equals test lets the requested facts itself match its own tables.
                        if (tables.contains(requestedTableDef) && !factsDef.equals(requestedFactsDefs)) {
                            schemaLogger.error("[schema] " + eContext.commandForLogsAndErrors() + " duplicated usage of requested table(s) [" + OlapNameUtils.availables(requestedTableDefs) + "] - used in facts : " + cubeDef.getName() + " / " + factsDef.getName());
                            throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_DUPLICATED_USAGE_FACTS, requestedFactsDefs.getName(), OlapNameUtils.availables(requestedTableDefs), cubeDef.getName(), factsDef.getName());
                        }
                    }
                }
            }
        }

        // dimensions
        List<IOlapBuilderDimensionDef> dimensionDefs = schemaDef.getDimensions();
        if (dimensionDefs != null) {
            for (IOlapBuilderDimensionDef dimensionDef : dimensionDefs) {
                IOlapBuilderTabularDataDef view = dimensionDef.getDataView();
                CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();

                for (IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
                    if (tables.contains(requestedTableDef)) {
                        schemaLogger.error("[schema] " + eContext.commandForLogsAndErrors() + " duplicated usage of requested table(s) [" + OlapNameUtils.availables(requestedTableDefs) + "] - used in dimension : " + dimensionDef.getName());
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_DUPLICATED_USAGE_DIMENSION, requestedFactsDefs.getName(), OlapNameUtils.availables(requestedTableDefs), dimensionDef.getName());
                    }
                }
            }
        }
    }

    /**
     * Builds one cube over all of the cube definition's facts, with a measures dimension covering
     * them too. Only the requested facts gets a builder listening on its data view, so only its
     * tables feed the cube. The returned list comes from eContext, not only the cube made here.
     */
    private List<OlapRegularCube> setupRequestedCubes(OlapBuilderLoadMeasureGroupContext eContext, OlapBuilderContext context,
                                                          IOlapBuilderSchemaDef schemaDef, RequestedFactsDef requestedFactsDef,
                                                          IOlapFactListFactory dimensionsColumnFactory, IOlapFactListFactory factsColumnFactory,
                                                          S_FactBitmapContainerFactory factsBitmapContainerFactory, OlapSchema loadedSchema) {
        IOlapBuilderCubeDef cubeDef = requestedFactsDef.cubeDef;
        IOlapBuilderBaseFactsDef factsDef = requestedFactsDef.factsDef;

        List<IOlapBuilderBaseFactsDef> cubeFacts = cubeDef.getFacts();

        OlapMeasuresDimension measureDimension = setupMeasuresDimension(loadedSchema, dimensionsColumnFactory,
                cubeDef, cubeFacts);

        OlapRegularCube cube = new OlapRegularCube(context, factsColumnFactory, factsBitmapContainerFactory, loadedSchema,
                cubeDef.getName(), cubeDef.getDescription(), cubeFacts, measureDimension);

        // The cube is registered before its fact manager and builder are set up.
        eContext.registerRequestedCube(cubeDef, cube);

        if (schemaLogger.isInfoEnabled())
            schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " cube setup [cube:" + cubeDef.getName() + "] [facts:" + factsDef.getName() + "]");

        OlapFactCubeManager manager = cube.getCubeFactManager();
        manager.setupClusterInformation();

        // The builder is created against the new cube and added to the facts view after listeners
        // were cleared in phase I, then paired with that view on eContext.
        IOlapBuilderTableListener factBuilder = factsDef.createFactBuilder(context, cube);

        IOlapBuilderTabularDataDef dataView = factsDef.getDataView();
        dataView.addListener(factBuilder);

        eContext.registerRequestedFacts(cubeDef, factsDef);

        eContext.registerFactBuilder(factBuilder, dataView);

        return eContext.getRequestedCubesX();
    }

    private void processRequestedFactsTable(OlapBuilderLoadMeasureGroupContext eContext, OlapBuilderContext context,
                                                OlapBuilderConnectionPool connectionPool, OlapEngineLoadMeasureGroupParams params,
                                                List<IOlapBuilderDataTableDef> requestedTables) {
        // Sets the fact-processing flag and sends started progress. The finally resets the flag
        // and sends done even when processing throws, so each started signal has a matching done.
        context.setForFactProcessing(true);
        context.onProgressPhase("factProcessingStarted");
        context.onProgressEvent("factProcessingStarted");
        try {
            if (schemaLogger.isInfoEnabled()) {
                for (IOlapBuilderDataTableDef requestedTable : requestedTables)
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " table processing started [table:" + requestedTable.getName() + "] [active:" + requestedTable.hasListeners() + "]");
            }

            // Reads all requested tables with the PARTITION scheduling policy; the listeners
            // attached earlier receive the rows.
            OlapBuilderTableProcessingHelper.processTables(context, connectionPool, OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION, requestedTables);
        } finally {
            context.setForFactProcessing(false);
            context.onProgressPhase("factProcessingDone");
            context.onProgressEvent("factProcessingDone");
        }
    }

    /* package */ static class RequestedFactsDef {
        final IOlapBuilderCubeDef cubeDef;
        final IOlapBuilderBaseFactsDef factsDef;

        public RequestedFactsDef(IOlapBuilderCubeDef cubeDef, IOlapBuilderBaseFactsDef factsDef) {
            this.cubeDef = cubeDef;
            this.factsDef = factsDef;
        }
    }
}
