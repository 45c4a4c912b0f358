package rallemex.iccube.olap.component.command.builtin;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.utils.CdSystemUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.entityfactory.OlapMeasuresDimensionFactory;
import rallemex.iccube.builder.type.SchemaGarbageCollectorType;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.stats.OlapSchemaStatsHolder;
import rallemex.iccube.olap.util.OlapOOM;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * ENTITY_CTXT is the load context type that loadMultiPhase casts the request context's load
 * context to, and ENTITY_PARAMS is the request parameter type passed through every phase.
 */
public abstract class OlapLoadEntityHelper<ENTITY_CTXT extends OlapBuilderLoadEntityContext, ENTITY_PARAMS extends OlapEngineLoadEntityParams>
   extends OlapSchemaHelper
{
   /**
    * Taken once from the request context's loggers; all phase start, done and cube-update info
    * messages go through it.
    */
   protected final Logger schemaLogger;

   public OlapLoadEntityHelper(OlapEngineRequestContext olapEngineRequestContext)
   {
      super(olapEngineRequestContext);
      schemaLogger = olapEngineRequestContext.getLoggers().schema();
   }

   /**
    * Notifies the builder context once for every fact measure group manager of each requested
    * cube; an empty cube list sends no notification.
    */
   protected static void onRequestedFactsTableProcessed(
      OlapBuilderContext context,
      List<OlapRegularCube> requestedCubes)
   {
      for (OlapRegularCube cube : requestedCubes)
      {
         final OlapFactCubeManager cubeFactManager = cube.getCubeFactManager();
         for (OlapFactMeasureGroupBaseManager factBaseManager : cubeFactManager.getFactManagers())
            context.onFactsProcessingCompleted(factBaseManager);
      }
   }

   /**
    * Builds a fresh measures dimension that reuses the dimensionality and tuple dimensionality
    * indices of the already loaded cube's measures dimension, so the new dimension sits at the
    * same positions, then fills its members from cubeFacts. Throws when the schema has no cube
    * with cubeDef's name.
    */
   protected static OlapMeasuresDimension setupMeasuresDimension(
      OlapSchema loadedSchema,
      IOlapFactListFactory dimensionsColumnFactory,
      IOlapBuilderCubeDef cubeDef,
      List<IOlapBuilderBaseFactsDef> cubeFacts)
   {
      final String schemaName = loadedSchema.getName();
      final String cubeName = cubeDef.getName();

      final OlapRegularCube loadedCube = loadedSchema.lookupCubeByName(OlapNameContext.DEFAULT_VALUES, cubeName);
      if (loadedCube == null)
         throw new RuntimeException("internal error: missing cube [" + cubeName + "] from schema [" + schemaName + "]");

      final OlapMeasuresDimension loadedMeasures = loadedCube.getMeasuresDimension();
      final int dimensionIndex = loadedMeasures.getDimensionalityIndex();
      final int tupleDimensionalityIndex = loadedMeasures.getTupleDimensionalityIndex();

      final OlapMeasuresDimension measureDimension = new OlapMeasuresDimension(
         loadedSchema,
         dimensionsColumnFactory,
         dimensionIndex,
         tupleDimensionalityIndex);

      OlapMeasuresDimensionFactory.createMeasureMembers(
         measureDimension,
         cubeFacts);

      return measureDimension;
   }

   /**
    * Any RuntimeException from the statistics update is swallowed, so a statistics failure never
    * changes a load's outcome; phase II calls this from a finally block, so it also runs after a
    * failed adoption.
    */
   public static void setupSchemaStatistics(OlapSchema loadedSchema)
   {
      try
      {
         final OlapSchemaStatsHolder stats = loadedSchema.getStatsHolder();
         stats.onLoadEntityCompleted(loadedSchema);
      }
      catch (RuntimeException ignore)
      {
      }
   }

   /**
    * The builder executor slot is acquired and released under the same restoring flag, so a
    * restore never takes or frees the slot. Because the acquire sits inside the try, the finally
    * still releases it if setup or the schema lookup throws.
    */
   public OlapSchemaLifeCycleStatus loadEntity(ENTITY_PARAMS params)
   {
      final boolean restoring = params.isRestoreActivated();
      final String schemaName = params.getSchemaName();

      try
      {
         if (!restoring)
            /*
             * SLOT {LOAD:BUILDER}
             */
            olapEngineRequestContext.setupBuilderLoadExecutors(false);

         final OlapSchema loadedSchema;
         if (!restoring)
            loadedSchema = getExistingSchemaForRead(schemaName);
         else
         {
            // A restore works on the schema supplied in the params rather than looking one up by
            // name; a null one is treated as an internal error.
            final OlapSchema restoringSchema = params.getRestoringSchema();
            if (restoringSchema == null)
               throw new RuntimeException("internal error: missing restoring schema");
            loadedSchema = restoringSchema;
         }

         final OlapSchemaLifeCycleStatus status = loadMultiPhase(
            params,
            loadedSchema);
         return status;
      }
      finally
      {
         if (!restoring)
            /*
             * SLOT-RELEASE {LOAD:BUILDER}
             */
            olapEngineRequestContext.releaseBuilderLoadExecutors(false);
      }
   }

   private OlapSchemaLifeCycleStatus loadMultiPhase(
      ENTITY_PARAMS params,
      OlapSchema loadedSchema)
   {
      // The cast relies on params.getMode() making the request context create or return a context
      // of the subclass's ENTITY_CTXT type; otherwise a ClassCastException appears at the first
      // use.
      @SuppressWarnings("unchecked")
      final ENTITY_CTXT eContext = (ENTITY_CTXT) olapEngineRequestContext.getOrCreateLoadEntityContext(params.getMode());

      // Once the global out-of-memory flag is set, every phase is refused before any work starts.
      if (OlapOOM.oom)
         throw new RuntimeException(eContext.commandForLogsAndErrors() + " disabled on out-of-memory error");

      if (eContext.getCurrentTask() == 1)
      {
         /*
          * PHASE I
          */
         final OlapSchemaLifeCycleStatus status = loadPhaseI(
            eContext,
            params,
            loadedSchema);
         olapEngineRequestContext.setLoadedSchemaStatusPhaseI(status);

         /*
          * PHASE I -> FREEZE TASK
          */
         olapEngineRequestContext.freezeTaskExecutorForSchema(
            loadedSchema.getName(),
            params.getWaitS(),
            params.getCancelS());

         return status;
      }
      else if (eContext.getCurrentTask() == 2)
      {
         /*
          * PHASE II
          */
         final OlapSchemaLifeCycleStatus statusPhaseI = olapEngineRequestContext.getLoadedSchemaStatusPhaseI();
         // A null status means task 2 arrived without a task 1 having stored its result on this
         // request context.
         if (statusPhaseI == null)
            throw new RuntimeException(
               "internal error: missing " + eContext.commandForLogsAndErrors()
                  + " [" + params.getSchemaName() + "] PHASE-I status");

         final OlapSchemaLifeCycleStatus status = loadPhaseII_(
            params,
            loadedSchema,
            eContext,
            statusPhaseI);
         return status;
      }

      // Reached for any current task other than 1 or 2.
      throw new RuntimeException("internal error: inconsistent " + eContext.commandForLogsAndErrors() + " processing");
   }

   /**
    * call PHASE-II if PHASE-I succeed
    */
   private OlapSchemaLifeCycleStatus loadPhaseII_(
      ENTITY_PARAMS params,
      OlapSchema loadedSchema,
      ENTITY_CTXT eContext,
      OlapSchemaLifeCycleStatus statusPhaseI)
   {
      final OlapSchemaLifeCycleStatus status;
      final OlapSchemaLoadStatus loadStatusPhaseI = statusPhaseI.getLoadStatus();
      if (loadStatusPhaseI == OlapSchemaLoadStatus.PARTITIONS_LOADED)
         status = loadPhaseII(
            eContext,
            params,
            loadedSchema);
      else
         status = statusPhaseI;

      final OlapBuilderContext context = olapEngineRequestContext.getBuilderContext_();
      if (context != null)
      {
         final OlapSchemaLoadStatus loadStatus = status.getLoadStatus();
         final boolean succeeded = loadStatus == OlapSchemaLoadStatus.PARTITIONS_LOADED;
         context.onSchemaCompletedPhaseII(succeeded);
      }

      return status;
   }

   private OlapSchemaLifeCycleStatus loadPhaseI(
      ENTITY_CTXT eContext,
      ENTITY_PARAMS params,
      OlapSchema loadedSchema)
   {
      final String schemaName = loadedSchema.getName();

      // context stays null until createBuilderContext returns, and succeeded turns true only after
      // onSchemaProcessingCompleted, so the finally block reports failure for any exception raised
      // earlier.
      OlapBuilderContext context = null;
      boolean succeeded = false;
      try
      {
         if (schemaLogger.isInfoEnabled())
            schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " (PHASE I) started " + params);

         final SchemaGarbageCollectorType gcType = loadedSchema.getCallGC();
         // With ACTIVE collection, both the local JVM and the cluster engine are asked to run
         // garbage collection with a 500 ms argument before the build starts.
         if (gcType == SchemaGarbageCollectorType.ACTIVE)
         {
            final long ms = 500L;
            CdSystemUtils.callGC(ms);

            final M_LocalCluster cluster = getCluster();
            final N_OlapEngine engine = cluster.getEngine();
            engine.callGC(ms);
         }

         context = createBuilderContext(params, loadedSchema);
         // Stored on the request context so that phase II, a separate task call, can fetch the
         // same context through getBuilderContext_.
         olapEngineRequestContext.setBuilderContext(context);

         olapEngineRequestContext.onLoadSchemaStartedPhaseI(
            eContext.commandForLogsAndErrors(),
            loadedSchema);

         unsafeLoadPhaseI(
            eContext,
            params,
            context,
            loadedSchema);

         context.onSchemaProcessingCompleted();
         succeeded = true;
         return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.PARTITIONS_LOADED);
      }
      catch (RuntimeException ex)
      {
         final CdError error;
         // A CdRuntimeException carries its own error; any other exception is wrapped as
         // LOAD_PARTITIONS_ERROR with the exception message.
         if (ex instanceof CdRuntimeException)
            error = ((CdRuntimeException) ex).getError();
         else
            error = new OlapBuilderError(
               OlapBuilderErrorCode.LOAD_PARTITIONS_ERROR,
               ex.getMessage());

         // PARTITIONS_LOAD_FAILED does not trigger the engine's partition-error hook in
         // reportError, which only reacts to PARTITIONS_LOAD_ERROR.
         return reportError(
            OlapSchemaLoadStatus.PARTITIONS_LOAD_FAILED,
            loadedSchema,
            eContext.commandForLogsAndErrors() + " (PHASE I) error [" + schemaName + "]",
            ex,
            error);
      }
      finally
      {
         if (context != null)
            context.onSchemaProcessingDone(succeeded);

         if (schemaLogger.isInfoEnabled())
            schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " (PHASE I) done [" + schemaName + "]");
      }
   }

   protected abstract OlapBuilderContext createBuilderContext(
      ENTITY_PARAMS params,
      OlapSchema loadedSchema);

   /**
    * May throw freely; loadPhaseI catches any RuntimeException from it and turns it into a failed
    * status.
    */
   protected abstract void unsafeLoadPhaseI(
      ENTITY_CTXT eContext,
      ENTITY_PARAMS params,
      OlapBuilderContext context,
      OlapSchema loadedSchema);

   private OlapSchemaLifeCycleStatus loadPhaseII(
      ENTITY_CTXT eContext,
      ENTITY_PARAMS params,
      OlapSchema loadedSchema)
   {
      final String schemaName = loadedSchema.getName();
      try
      {
         if (schemaLogger.isInfoEnabled())
            schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " (PHASE II) started [" + schemaName + "]");

         olapEngineRequestContext.onLoadSchemaStartedPhaseII(
            eContext.commandForLogsAndErrors(),
            loadedSchema);

         unsafeLoadPhaseII(
            eContext,
            params,
            loadedSchema);

         // Partitions are loaded only after every requested cube has adopted its data, using the
         // partition info the load context derives for this schema.
         olapEngine.loadPartitions(
            olapEngineRequestContext,
            loadedSchema,
            eContext.getLoadPartitionsInfo(loadedSchema));

         return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.PARTITIONS_LOADED);
      }
      catch (RuntimeException ex)
      {
         final CdError error;
         if (ex instanceof CdRuntimeException)
            error = ((CdRuntimeException) ex).getError();
         else
            error = new OlapBuilderError(
               OlapBuilderErrorCode.LOAD_PARTITIONS_ERROR,
               ex.getMessage());

         // Reporting PARTITIONS_LOAD_ERROR makes reportError also call the engine's
         // loadPartitionsError for this schema.
         return reportError(
            OlapSchemaLoadStatus.PARTITIONS_LOAD_ERROR,
            loadedSchema,
            eContext.commandForLogsAndErrors() + " (PHASE II) error [" + schemaName + "]",
            ex,
            error);
      }
      finally
      {
         if (schemaLogger.isInfoEnabled())
            schemaLogger.info(eContext.commandForLogsAndErrors() + " (PHASE II) done [" + schemaName + "]");
      }
   }

   private void unsafeLoadPhaseII(
      ENTITY_CTXT eContext,
      ENTITY_PARAMS params,
      OlapSchema existingSchema)
   {
      try
      {
         final OlapBuilderContext context = olapEngineRequestContext.getBuilderContext_();
         if (context == null)
            throw new RuntimeException("internal error: missing builder context from PHASE I [" + existingSchema.getName() + "]");

         final OlapUnresolvedRowsManager loadedUnresolvedRows = context.getUnresolvedRows();
         if (loadedUnresolvedRows == null)
            throw new RuntimeException("internal error: missing unresolved rows from PHASE I [" + existingSchema.getName() + "]");

         final OlapUnresolvedRowsManager existingUnresolvedRows = existingSchema.getUnresolvedRowsManager();
         eContext.setUnresolvedRows(loadedUnresolvedRows, existingUnresolvedRows);

         final List<OlapRegularCube> existingCubes = existingSchema.getCubes();
         final List<OlapRegularCube> loadedCubes = eContext.getRequestedCubesX();
         // Each requested cube is matched by name against every existing cube. A name with no
         // match throws and stops the loop, but cubes already adopted are not rolled back.
         for (OlapRegularCube loadedCube : loadedCubes)
         {
            if (schemaLogger.isInfoEnabled())
               schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " cube update [" + loadedCube.getNameX() + "]");

            boolean done = false;
            for (OlapRegularCube existingCube : existingCubes)
               if (existingCube.getNameX().equals(loadedCube.getNameX()))
               {
                  // adoptPartitions returning true means the cube's data changed, and only then is
                  // the schema's data-update time copied from that cube.
                  if (existingCube.adoptPartitions(
                     eContext,
                     context,
                     loadedCube))
                  {
                     /*
                      * set schema data-update-time only if cube data has really changed
                      */
                     existingSchema.setLastDataUpdatedTime(existingCube.getLastDataUpdatedTime());
                  }

                  done = true;
               }
            if (!done)
               throw new RuntimeException(
                  "internal error: " + eContext.commandForLogsAndErrors() + " cannot update cube - missing existing cube ["
                     + loadedCube.getNameX() + "] from schema [" + existingSchema.getName() + "]");
         }

         // Runs only after every requested cube found and adopted its match.
         eContext.adoptUnresolvedRows2(context);
         context.onLoadPartitionAdopted();
      }
      finally
      {
         // Statistics are refreshed even when adoption threw, because this sits in the finally
         // block.
         setupSchemaStatistics(existingSchema);
      }
   }

   /**
    * Logs the warning with its throwable, records the error against this request's UUID, calls the
    * engine's partition-error hook for PARTITIONS_LOAD_ERROR only, and returns a status built from
    * the schema name and the given status.
    */
   protected OlapSchemaLifeCycleStatus reportError(
      OlapSchemaLoadStatus status,
      OlapSchema schema,
      String logMessage,
      @Nullable Throwable logMessageThrowable,
      CdError errorToReport)
   {
      OlapLoggers.COMMAND.warn(logMessage, logMessageThrowable);

      final IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestError(getRequestUuid(), errorToReport);

      if (status == OlapSchemaLoadStatus.PARTITIONS_LOAD_ERROR)
         /*
          * partition failure (in case of entity, it happens only for PHASE II)
          */
         olapEngine.loadPartitionsError(
            olapEngineRequestContext,
            schema);

      return new OlapSchemaLifeCycleStatus(schema.getName(), status);
   }
}
