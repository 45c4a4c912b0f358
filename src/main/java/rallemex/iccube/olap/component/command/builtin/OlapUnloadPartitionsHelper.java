package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.builder.OlapBuilderUnloadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;
import java.util.Set;

public class OlapUnloadPartitionsHelper
        extends OlapUnloadEntityHelper<OlapBuilderUnloadPartitionsContext, OlapEngineUnloadPartitionsParams> {

    public OlapUnloadPartitionsHelper(OlapEngineRequestContext olapEngineRequestContext) {
        super(olapEngineRequestContext);
    }

    /**
     * A single call runs only the phase selected by the entity context's current task, so this
     * method is called once per phase.
     */
    public OlapSchemaLifeCycleStatus unloadPartitions(OlapEngineUnloadPartitionsParams params) {
        OlapSchemaLifeCycleStatus status = unloadEntity(params);
        return status;
    }

    @Override
    protected OlapBuilderContext createBuilderContext(OlapEngineUnloadPartitionsParams params, OlapSchema loadedSchema) {
        // The builder context runs in UNLOAD_PARTITIONS mode over the schema that is already
        // loaded and its current definition.
        return new OlapBuilderContext(
                olapEngineRequestContext,
                params,
                OlapBuilderContextMode.UNLOAD_PARTITIONS,
                null,
                loadedSchema,
                loadedSchema.getSchemaDefinition()
        );
    }

    @Override
    protected void unsafeUnloadPhaseI(OlapBuilderUnloadPartitionsContext eContext, OlapEngineUnloadPartitionsParams params, OlapBuilderContext context, OlapSchema loadedSchema) {
        if (!loadedSchema.useFactsPartitioning()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_PARTITIONS_SCHEMA_NO_PARTITION, loadedSchema.getName());
        }

        OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();

        // error manager/reference solver
        OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);

        IOlapBuilderSchemaDefFactory schemaDefFactory = loadedSchema.getDefinitionFactory();

        // A fresh definition is built with a new connection pool and error manager, and its
        // references are solved, so the table and facts lookups below work on a resolved
        // definition.
        IOlapBuilderSchemaDef schemaDef = schemaDefFactory.createSchemaDefinition(connectionPool, errorManager);

        OlapBuilderReferenceSolver referenceSolver = OlapBuilderSchemaMain.createReferenceSolver(errorManager, schemaDef);
        OlapBuilderSchemaMain.solveReferences(errorManager, schemaDef, referenceSolver);

        IOlapBuilderDataTableDef requestedPartitionsTable = OlapLoadPartitionsHelper.setupRequestedPartitionTableDef(
                params.getDataSourceName(),
                params.getDataTableName(),
                schemaDef
        );
        if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested partitions table [" + requestedPartitionsTable.getName() + "]");
        }

        Set<IOlapBuilderBaseFactsDef> requestedFactsDefs = OlapLoadPartitionsHelper.setupRequestFactsDefs(
                schemaLogger,
                eContext.commandForLogsAndErrors(),
                params.getDataSourceName(),
                params.getDataTableName(),
                schemaDef,
                requestedPartitionsTable
        );
        if (schemaLogger.isInfoEnabled()) {
            for (IOlapBuilderBaseFactsDef requestedFactsDef : requestedFactsDefs) {
                schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested facts [" + requestedFactsDef.getName() + "]");
            }
        }

        // This call fills the entity context, and phase II reads the requested cubes from there.
        // The returned list is used only for logging.
        List<OlapBuilderUnloadEntityContext.RequestedCube> requestedCubes = setupRequestedCubes(eContext, loadedSchema, requestedFactsDefs);
        if (schemaLogger.isInfoEnabled()) {
            for (OlapBuilderUnloadEntityContext.RequestedCube regularCube : requestedCubes) {
                schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested cube [" + regularCube.getNameX() + "]");
            }
        }
    }

    /**
     * Records each cube that has at least one measure group over the requested facts, together
     * with those groups. Cubes with no such group are skipped.
     */
    private List<OlapBuilderUnloadEntityContext.RequestedCube> setupRequestedCubes(OlapBuilderUnloadPartitionsContext eContext, OlapSchema schema, Set<IOlapBuilderBaseFactsDef> requestedFactsDefs) {
        List<OlapRegularCube> cubes = schema.getCubes();
        for (OlapRegularCube cube : cubes) {
            List<OlapFactMeasureGroupBaseManager> measureGroups = cube.getMeasureGroups(requestedFactsDefs);
            if (!measureGroups.isEmpty()) {
                eContext.addRequestedCubes(cube, measureGroups);
            }
        }
        return eContext.getRequestedCubes();
    }

    @Override
    protected void unsafeUnloadPhaseII(OlapBuilderUnloadPartitionsContext eContext, OlapEngineUnloadPartitionsParams params, OlapSchema schema) {
        try {
            OlapUnresolvedRowsManager uRowsManager = schema.getUnresolvedRowsManager();

            OlapBuilderTableRequestedPartitionKeys partitions = params.getPartitions();
            // The same key list is applied to every measure group of every requested cube.
            List<String> partitionKeys = partitions.getKeys();

            for (OlapBuilderUnloadEntityContext.RequestedCube requestedCube : eContext.getRequestedCubes()) {
                OlapRegularCube cube = requestedCube.cube;
                List<OlapFactMeasureGroupBaseManager> measureGroups = requestedCube.measureGroups;

                for (OlapFactMeasureGroupBaseManager measureGroup : measureGroups) {
                    // Both results are stored before they are tested, so the cube unload runs even
                    // when the unresolved-rows unload reports a change.
                    boolean unloadedR = uRowsManager.unloadPartitions(cube, measureGroup, partitionKeys);
                    boolean unloadedC = cube.unloadPartitions(eContext, measureGroup, partitionKeys);

                    // With several changed cubes, the schema ends up with the last data update
                    // time of the last cube changed in loop order.
                    if (unloadedR || unloadedC) {
                        schema.setLastDataUpdatedTime(cube.getLastDataUpdatedTime());
                    }
                }
            }

        } finally {
            // Statistics are recomputed in finally, so they are refreshed even when an unload
            // throws part way and the exception goes on to the phase II error handling.
            OlapLoadEntityHelper.setupSchemaStatistics(schema);
        }
    }
}
