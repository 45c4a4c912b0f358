package rallemex.iccube.olap.component.command.builtin;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderUnloadEntityContext;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * ENTITY_CTXT must match the context type that getOrCreateUnloadEntityContext returns for
 * params.getMode(), because unloadMultiPhase casts to it unchecked.
 */
public abstract class OlapUnloadEntityHelper<
        ENTITY_CTXT extends OlapBuilderUnloadEntityContext,
        ENTITY_PARAMS extends OlapEngineUnloadEntityParams
        > extends OlapSchemaHelper {

    protected final Logger schemaLogger;

    public OlapUnloadEntityHelper(OlapEngineRequestContext olapEngineRequestContext) {
        super(olapEngineRequestContext);
        this.schemaLogger = olapEngineRequestContext.getLoggers().schema();
    }

    /**
     * With restore off, the existing schema is looked up for read. With restore on, the schema
     * carried by params is used and must be non-null.
     */
    public OlapSchemaLifeCycleStatus unloadEntity(ENTITY_PARAMS params) {
        OlapSchema loadedSchema;

        boolean restoring = params.isRestoreActivated();
        String schemaName = params.getSchemaName();

        if (!restoring) {
            loadedSchema = getExistingSchemaForRead(schemaName);
        } else {
            OlapSchema restoringSchema;

            restoringSchema = params.getRestoringSchema();
            if (restoringSchema == null) {
                throw new RuntimeException("internal error: missing restoring schema");
            }
            loadedSchema = restoringSchema;
        }
        OlapSchemaLifeCycleStatus status = unloadMultiPhase(params, loadedSchema);
        return status;
    }

    private OlapSchemaLifeCycleStatus unloadMultiPhase(ENTITY_PARAMS params, OlapSchema loadedSchema) {
        ENTITY_CTXT eContext = (ENTITY_CTXT) olapEngineRequestContext.getOrCreateUnloadEntityContext(params.getMode());

        // Task 1 and task 2 arrive as separate invocations, and any other task value is treated as
        // an internal error.
        if (eContext.getCurrentTask() == 1) {
            OlapSchemaLifeCycleStatus status = unloadPhaseI(eContext, params, loadedSchema);
            // PHASE II reads this status back
            olapEngineRequestContext.setLoadedSchemaStatusPhaseI(status);
            // keep the schema's task executor frozen until PHASE II runs
            olapEngineRequestContext.freezeTaskExecutorForSchema(loadedSchema.getName(), params.getWaitS(), params.getCancelS());
            return status;
        } else if (eContext.getCurrentTask() == 2) {
            OlapSchemaLifeCycleStatus statusPhaseI = olapEngineRequestContext.getLoadedSchemaStatusPhaseI();
            if (statusPhaseI == null) {
                throw new RuntimeException("internal error: missing " + eContext.commandForLogsAndErrors()
                        + " [" + params.getSchemaName() + "] PHASE-I status");
            }
            OlapSchemaLifeCycleStatus status = unloadPhaseII_(params, loadedSchema, eContext, statusPhaseI);
            return status;
        } else {
            throw new RuntimeException("internal error: inconsistent "
                    + eContext.commandForLogsAndErrors() + " processing");
        }
    }

    private OlapSchemaLifeCycleStatus unloadPhaseII_(ENTITY_PARAMS params, OlapSchema loadedSchema, ENTITY_CTXT eContext, OlapSchemaLifeCycleStatus statusPhaseI) {
        OlapSchemaLifeCycleStatus status;

        OlapSchemaLoadStatus loadStatusPhaseI = statusPhaseI.getLoadStatus();
        if (loadStatusPhaseI == OlapSchemaLoadStatus.PARTITIONS_UNLOADED) {
            status = unloadPhaseII(eContext, params, loadedSchema);
        } else {
            status = statusPhaseI;
        }

        OlapBuilderContext context = olapEngineRequestContext.getBuilderContext_();
        if (context != null) {
            OlapSchemaLoadStatus loadStatus = status.getLoadStatus();
            boolean succeeded = loadStatus == OlapSchemaLoadStatus.PARTITIONS_UNLOADED;
            context.onSchemaCompletedPhaseII(succeeded);
        }

        return status;
    }

    // phase 1
    private OlapSchemaLifeCycleStatus unloadPhaseI(ENTITY_CTXT eContext, ENTITY_PARAMS params, OlapSchema loadedSchema) {
        // The builder context is stored on the request context before the subclass step, so phase
        // II can find it there later. Success is reported as PARTITIONS_UNLOADED, which is the
        // status that lets phase II run.
        String schemaName = loadedSchema.getName();
        try {
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " (PHASE I) started " + params);
            }

            OlapBuilderContext context = createBuilderContext(params, loadedSchema);
            olapEngineRequestContext.setBuilderContext(context);

            // phase 1
            unsafeUnloadPhaseI(eContext, params, context, loadedSchema);

            return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.PARTITIONS_UNLOADED);

        } catch (RuntimeException ex) {
            CdError error;

            // A CdRuntimeException supplies its own error. Any other exception is wrapped as
            // LOAD_PARTITIONS_ERROR with its message.
            if (ex instanceof CdRuntimeException) {
                error = ((CdRuntimeException) ex).getError();
            } else {
                error = new OlapBuilderError(OlapBuilderErrorCode.LOAD_PARTITIONS_ERROR, ex.getMessage());
            }
            return reportError(
                    OlapSchemaLoadStatus.PARTITIONS_LOAD_FAILED,
                    loadedSchema,
                    eContext.commandForLogsAndErrors() + " (PHASE I) error [" + schemaName + "]", ex, error);
        } finally {
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " (PHASE I) done [" + schemaName + "]");
            }
        }
    }

    protected abstract OlapBuilderContext createBuilderContext(ENTITY_PARAMS params, OlapSchema loadedSchema);

    protected abstract void unsafeUnloadPhaseI(ENTITY_CTXT eContext, ENTITY_PARAMS params, OlapBuilderContext context, OlapSchema loadedSchema);

    // phase 2
    private OlapSchemaLifeCycleStatus unloadPhaseII(ENTITY_CTXT eContext, ENTITY_PARAMS params, OlapSchema loadedSchema) {
        String schemaName = loadedSchema.getName();
        try {
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " (PHASE II) started [" + schemaName + "]");
            }

            // phase 2
            unsafeUnloadPhaseII(eContext, params, loadedSchema);

            // The engine unload runs after the subclass step and takes its partition info from the
            // entity context filled in during phase I.
            olapEngine.unloadPartitions(olapEngineRequestContext, loadedSchema, eContext.getUnloadPartitionsInfo(loadedSchema));

            return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.PARTITIONS_UNLOADED);

        } catch (RuntimeException ex) {
            CdError error;

            if (ex instanceof CdRuntimeException) {
                error = ((CdRuntimeException) ex).getError();
            } else {
                error = new OlapBuilderError(OlapBuilderErrorCode.LOAD_PARTITIONS_ERROR, ex.getMessage());
            }
            // Phase II failures use PARTITIONS_LOAD_ERROR, which makes reportError also call the
            // engine's loadPartitionsError.
            return reportError(OlapSchemaLoadStatus.PARTITIONS_LOAD_ERROR, loadedSchema, eContext.commandForLogsAndErrors() + " (PHASE II) error [" + schemaName + "]", ex, error);
        } finally {
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info(eContext.commandForLogsAndErrors() + " (PHASE II) done [" + schemaName + "]");
            }
        }
    }

    protected abstract void unsafeUnloadPhaseII(ENTITY_CTXT eContext, ENTITY_PARAMS params, OlapSchema loadedSchema);

    /**
     * Logs a warning, records the error against this request's UUID in the status manager, and
     * returns a status holding the given outcome. Only PARTITIONS_LOAD_ERROR also notifies the
     * engine about the schema.
     */
    protected OlapSchemaLifeCycleStatus reportError(OlapSchemaLoadStatus status,
                                                    OlapSchema schema,
                                                    String logMessage,
                                                    @Nullable Throwable logMessageThrowable,
                                                    CdError errorToReport) {
        OlapLoggers.COMMAND.warn(logMessage, logMessageThrowable);

        IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
        statusManager.onRequestError(getRequestUuid(), errorToReport);

        if (status == OlapSchemaLoadStatus.PARTITIONS_LOAD_ERROR) {
            olapEngine.loadPartitionsError(olapEngineRequestContext, schema);
        }
        return new OlapSchemaLifeCycleStatus(schema.getName(), status);
    }
}
