package rallemex.iccube.builder;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdSetList;
import rallemex.common.exception.ICdException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.math.CdSortingGraph;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.common.xml.CdXmlSerializable;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaPermissions;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataSource;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.errors.OlapBuilderErrorManagerHelper;
import rallemex.iccube.builder.errors.OlapBuilderErrorsException;
import rallemex.iccube.builder.errors.OlapBuilderIncrLoadLimitNotAuthException;
import rallemex.iccube.builder.errors.OlapBuilderIncrLoadNotAuthException;
import rallemex.iccube.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.builders.OlapBuilderNopDataTableListener;
import rallemex.iccube.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.iccube.builder.model.builders.dimension.BaseDimensionBuilder;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderBaseFactBuilder;
import rallemex.iccube.builder.model.builders.lookuptable.OlapLookupTable;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderColorsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHeaderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderScriptDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.builder.model.entityfactory.OlapDimensionFactory;
import rallemex.iccube.builder.model.entityfactory.OlapMeasuresDimensionFactory;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderDataSourceHelper;
import rallemex.iccube.builder.model.impl.OlapBuilderPerspective;
import rallemex.iccube.builder.model.impl.colors.OlapBuilderColorsBuilder;
import rallemex.iccube.builder.model.impl.localization.OlapBuilderLocalizationBuilder;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewCompilationContext;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewUsage;
import rallemex.iccube.builder.model.validation.OlapBuilderSchemaValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.type.SchemaGarbageCollectorType;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsBitmapCount;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactRoaringBitmapFileContainerFactory;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactRoaringBitmapRamContainerFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.mdx.parser.MdxParserIdentifierHelper;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxScriptExecutionInfo;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.memlist.OlapFactPaginatedListFactory;
import rallemex.iccube.olap.facts.column.memmaplist.OlapFactMemMapListFactory;
import rallemex.iccube.olap.goodies.incrload.IncrLoadInstanceManager;
import rallemex.iccube.olap.goodies.incrload.IncrLoadPhase;
import rallemex.iccube.olap.goodies.incrload.IncrLoadSavePoints;
import rallemex.iccube.olap.goodies.incrload.IncrLoadSchemaDef;
import rallemex.iccube.olap.goodies.incrload.IncrLoadUnresolvedRows;
import rallemex.iccube.olap.goodies.incrload.IncrLoadUnresolvedRowsM2Ms;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveBuilder;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveParser;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsKey;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaInformation;
import rallemex.iccube.olap.schema.colors.OlapDefaultSchemaColors;
import rallemex.iccube.olap.schema.colors.OlapEmptySchemaColors;
import rallemex.iccube.olap.schema.colors.OlapSchemaColors;
import rallemex.iccube.olap.schema.localization.OlapDefaultSchemaLocalization;
import rallemex.iccube.olap.schema.localization.OlapEmptySchemaLocalization;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.schema.stats.OlapDimensionStats;
import rallemex.iccube.olap.schema.stats.OlapFactsStats;
import rallemex.iccube.olap.schema.stats.OlapHierarchyStats;
import rallemex.iccube.olap.schema.stats.OlapIncrLoadStats;
import rallemex.iccube.olap.schema.stats.OlapSavePointStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaFullLoadStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaStatsHolder;
import rallemex.iccube.olap.schema.stats.OlapSchemaTimingStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Holder of static builder routines only; being abstract and having a private constructor, it is
 * never instantiated, and callers use its static methods directly.
 */
public abstract class OlapBuilderSchemaMain {

  /**
   * Naming context with default values, shared by the name lookups this class performs for cubes,
   * dimensions, hierarchies, measures and partitioning levels.
   */
  final static OlapNameContext nameContext= OlapNameContext.DEFAULT_VALUES;

  private OlapBuilderSchemaMain() {
  }

  /**
   * Public entry point for a full schema build. The build runs on an elevated copy of the request
   * context with script statements deactivated. On a contextual failure, each collected error is
   * logged and the builder context, if one was created, is told about the failure before the
   * exception is rethrown unchanged. Whatever happens, the builder context created on the elevated
   * copy is handed back to the caller's context.
   */
  public static OlapSchema create(OlapEngineRequestContext requestContext, IOlapEngineLoadSchemaParams params, OlapProperties properties, OlapFunctionRepository functionRepository, boolean stopOnError, IOlapBuilderSchemaDefFactory factory) throws OlapContextualBigException {
    // The caller's context is never used for the build itself; it only receives the resulting
    // builder context in the finally block.
    OlapEngineRequestContext elevatedRequestContext = requestContext.elevateForBuilder();
    elevatedRequestContext.deactivateScriptStatementApplied();
    try {
      return unsafeCreate(elevatedRequestContext, params, properties, functionRepository, stopOnError, factory);
    } catch (OlapContextualBigException ex) {
      List<? extends OlapContextualError> errors = ex.getErrors();
      OlapLoggers.BUILDER.error("could not create schema (most likely validation errors) : " + factory.getSchemaName());
      for (OlapContextualError error : errors) {
        OlapLoggers.BUILDER.error("-" + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
      }
      // This can be null when the failure happened before doCreateX registered a context, for
      // example when validation raised the errors.
      OlapBuilderContext builderContext = elevatedRequestContext.getBuilderContext();
      if (builderContext != null) {
        builderContext.onSchemaProcessingOnError();
      }
      throw ex;
    } finally {
      // This runs on success and failure alike, so the caller can inspect the builder context, or
      // its absence, even after an exception.
      requestContext.setBuilderContext(elevatedRequestContext.getBuilderContext_());
    }
  }

  /**
   * First half of an incremental load. It reads new data from the tables tracked by save points
   * and returns the builder context that incrementalLoadPhaseII needs. The caller must pass that
   * context to phase II and handle a null return, which means incremental load was switched off on
   * this schema by an earlier error. Builder errors and runtime exceptions are logged as
   * recoverable and rethrown as the error manager's exception.
   */
  @Nullable
  public static OlapBuilderContext incrementalLoadPhaseI(OlapEngineRequestContext engineRequestContext, IOlapEngineLoadSchemaParams params, OlapSchema schema) throws OlapBuilderIncrLoadNotAuthException, OlapBuilderIncrLoadLimitNotAuthException, OlapContextualBigException {
    // A monitoring schema may load incrementally even without the incremental-load license; any
    // other schema needs the license.
    if (!engineRequestContext.isIncrLoadLicensed() && !schema.isMonitoring()) {
      throw new OlapBuilderIncrLoadNotAuthException();
    }
    // The schema decides whether one more incremental load is allowed. The current count is logged
    // before the refusal is thrown.
    if (!schema.acceptIncrLoad()) {
        OlapLoggers.BUILDER.warn("[incr. load] incr. load not accepted (" + schema.incrLoads() + ")");
        throw new OlapBuilderIncrLoadLimitNotAuthException();
    }
    // The flag is the same one unsafeCreate passes as stopOnError, so this manager runs in
    // stop-on-first-error mode.
    OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
    try {
      if (schema.isIncrLoadDeActivatedOnError()) {
        return null;
      }
      // The context is created in INCR_LOAD mode at the LOADING_DATA phase.
      // unsafeIncrementalLoadPhaseI checks this phase and refuses to run otherwise.
      OlapBuilderContext context = new OlapBuilderContext(
              engineRequestContext,
              params,
              OlapBuilderContextMode.INCR_LOAD,
              IncrLoadPhase.LOADING_DATA,
              schema,
              schema.getSchemaDefinition());
      try {
        unsafeIncrementalLoadPhaseI(context, errorManager, schema);
      } catch (RuntimeException ex) {
        context.onIncrLoadWithErrorPhaseI();
        throw ex;
      }
      // When the schema's garbage-collector setting is ACTIVE, collection is requested both
      // locally and on the cluster engine, each with the same 1000 ms argument.
      if (schema.getCallGC() == SchemaGarbageCollectorType.ACTIVE) {
        final long ms = 1000L;
        CdSystemUtils.callGC(ms);
        M_LocalCluster cluster = context.getCluster();
        N_OlapEngine engine = cluster.getEngine();
        engine.callGC(ms);
      }
      return context;
    } catch (OlapBuilderErrorException ex) {
      engineRequestContext.getLoggers().builder().warn("schema incr. load (I) recoverable error", ex);
      errorManager.addError(ex.getError());
      throw errorManager.asException();
    } catch (RuntimeException ex) {
      engineRequestContext.getLoggers().builder().warn("schema incr. load (I) recoverable exception", ex);
      errorManager.addException(ex);
      throw errorManager.asException();
    }
  }

  private static void unsafeIncrementalLoadPhaseI(OlapBuilderContext context, OlapBuilderErrorManager errorManager, OlapSchema schema) {
    OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
    try {
      // Guards the call order: only a context built at the LOADING_DATA phase may run phase I.
      if (context.incrLoadPhase() != IncrLoadPhase.LOADING_DATA) {
        throw new RuntimeException("internal error : inconsistent incr-load phase [" + context.incrLoadPhase() + "]");
      }
      IOlapBuilderSchemaDef schemaDef = schema.getDefinitionFactory().createSchemaDefinition(connectionPool, errorManager);
      IncrLoadSavePoints incrementalLoad = schema.getIncrementalLoad();
      // Both clears are needed so that neither the fresh definition nor the save points still
      // carry listeners from an earlier load. Otherwise those listeners would receive the new
      // rows.
      removeAllListeners(schemaDef);
      incrementalLoad.removeAllListeners();
      List<IOlapBuilderDataTableDef> tables = new ArrayList<>();
      onAllDataTables(schemaDef, new CdAction<IOlapBuilderDataTableDef>() {
        @Override
        public void apply(IOlapBuilderDataTableDef dataTable) {
          if (incrementalLoad.handlesTable(dataTable)) {
            tables.add(dataTable);
          }
        }
      });
      OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
      // filterTables also registers each selected table with the save points, so trigger tables
      // are registered and read before any other strategy.
      List<IOlapBuilderDataTableDef> triggerTables = filterTables(incrementalLoad, tables, OlapIncrementalLoadStrategy.INCREMENTAL_TRIGGER);
      boolean hasTrigger = !triggerTables.isEmpty();
      OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, triggerTables);
      // The other strategies run when no trigger table exists, or when the save points hold data
      // after the trigger pass. Example: one trigger table yields no new rows, so hasData is false
      // and both the incremental and the full-reload tables are skipped for this load.
      if (!hasTrigger || incrementalLoad.hasData()) {
        List<IOlapBuilderDataTableDef> incrementalTables = filterTables(incrementalLoad, tables, OlapIncrementalLoadStrategy.INCREMENTAL);
        OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, incrementalTables);
        List<IOlapBuilderDataTableDef> reloadTables = filterTables(incrementalLoad, tables, OlapIncrementalLoadStrategy.FULL_RELOAD);
        OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, reloadTables);
      }
    } finally {
      connectionPool.close();
    }
  }

  /**
   * Returns the tables whose incremental-load strategy matches the requested one, keeping their
   * input order. As a side effect, it registers each matching table with the save points through
   * addListener. Calling it twice for the same strategy would register those tables twice.
   */
  private static List<IOlapBuilderDataTableDef> filterTables(IncrLoadSavePoints incrementalLoad, List<IOlapBuilderDataTableDef> tables, OlapIncrementalLoadStrategy incremental) {
    List<IOlapBuilderDataTableDef> otherTables = new ArrayList<>();
    for (int ii= 0; ii < tables.size(); ii++) {
      IOlapBuilderDataTableDef table = tables.get(ii);
      if (table.getIncrementalLoadStrategy() == incremental) {
        incrementalLoad.addListener(table);
        otherTables.add(table);
      }
    }
    return otherTables;
  }

  /**
   * Second half of an incremental load, which builds the schema changes from the data buffered by
   * phase I. It needs the context returned by phase I. It repeats the license check, because a
   * monitoring schema is exempt here too. On any builder error or runtime exception, the schema's
   * incremental load is deactivated before the error is rethrown as the error manager's exception.
   */
  public static OlapSchemaIncrLoadInfo incrementalLoadPhaseII(OlapBuilderContext context, OlapSchema schema) throws OlapBuilderIncrLoadNotAuthException, OlapContextualBigException {
    if (!context.isIncrLoadLicensed() && !schema.isMonitoring()) {
      throw new OlapBuilderIncrLoadNotAuthException();
    }
    OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
    try {
      return unsafeIncrementalLoadPhaseII(context, errorManager, schema);
    } catch (OlapBuilderErrorException ex) {
      context.getLoggers().builder().warn("schema incr. load (II) error", ex);
      schema.deActivateIncrLoadOnError();
      errorManager.addError(ex.getError());
      throw errorManager.asException();
    } catch (RuntimeException ex) {
      context.getLoggers().builder().warn("schema incr. load (II) exception", ex);
      schema.deActivateIncrLoadOnError();
      errorManager.addException(ex);
      throw errorManager.asException();
    }
  }

  /**
   * Phase II work. When the save points hold new data, it moves the context to the BUILDING_SCHEMA
   * phase and creates a fresh definition from the factory. It then wraps that definition as an
   * IncrLoadSchemaDef whose data source is a buffer built from the saved rows, together with the
   * schema's unresolved-rows manager. doIncrementalLoad rebuilds the schema from that definition.
   * Without new data, it returns an info object whose hasNewData flag is false, and nothing else
   * changes.
   */
  private static OlapSchemaIncrLoadInfo unsafeIncrementalLoadPhaseII(OlapBuilderContext context, OlapBuilderErrorManager errorManager, OlapSchema schema) {
    OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
    try {
      IncrLoadSavePoints incrementalLoad = schema.getIncrementalLoad();
      try {
        long start = System.currentTimeMillis();
        if (context.getLoggers().builder().isInfoEnabled()) {
          context.getLoggers().builder().info("schema (" + schema.getName() + ") incr. load start");
        }
        // The flag is read once and stored in the info object, so callers can tell a load that
        // found nothing apart from one that rebuilt the schema.
        boolean hasNewData = incrementalLoad.hasData();
        OlapSchemaIncrLoadInfo incrLoadInfo = new OlapSchemaIncrLoadInfo(schema, hasNewData);
        if (hasNewData) {
          // The phase change matters later: onDimensionFinishLoad skips unknown-member and
          // default-member setup while the phase is BUILDING_SCHEMA, so the existing dimensions
          // keep theirs.
          context.setIncrLoadPhase(IncrLoadPhase.BUILDING_SCHEMA);
          IOlapBuilderSchemaDef schemaDef = schema.getDefinitionFactory().createSchemaDefinition(connectionPool, errorManager);
          OlapBuilderBufferDataSource dataSource = incrementalLoad.createDataSource(schemaDef);
          IncrLoadSchemaDef newSchemaDef = new IncrLoadSchemaDef(schemaDef, dataSource, schema.getUnresolvedRowsManager());
          doIncrementalLoad(context, errorManager, connectionPool, newSchemaDef, schema, incrLoadInfo);
          // These three steps run only after doIncrementalLoad returns normally. A failure skips
          // the timestamp update and the setup of the MDX result cache rebuild.
          incrementalLoad.onIncrLoadFinishAllDataProcessing(context);
          setLastDataUpdatedTime(schema);
          context.setupRebuildMdxResultCacheInfos();
        }
        if (context.getLoggers().builder().isInfoEnabled()) {
          long mS = System.currentTimeMillis() - start;
          context.getLoggers().builder().info("schema (" + schema.getName() + ") incr. load done : " + CdStringUtils.formatNice(mS) + " s.");
        }
        // The info object is stored on the context for tests in both cases, whether or not there
        // was new data.
        context.__setIncrLoadInfoForTest(incrLoadInfo);
        return incrLoadInfo;
      } finally {
        // The save points are cleaned up on every exit path, before the connection pool is closed
        // in the outer finally.
        incrementalLoad.cleanup();
      }
    } finally {
      connectionPool.close();
    }
  }

  /**
   * Turns every outcome of a full build into either a schema with no recorded errors or a thrown
   * contextual exception. Errors recorded without an exception (possible when stopOnError is
   * false) are raised after the build returns. OlapBuilderErrorException adds its single error to
   * those already collected. Any other runtime exception is added as an exception entry. Only the
   * builder-error path is logged here.
   */
  private static OlapSchema unsafeCreate(OlapEngineRequestContext requestContext, IOlapEngineLoadSchemaParams params, OlapProperties properties, OlapFunctionRepository functionRepository, boolean stopOnError, IOlapBuilderSchemaDefFactory factory) throws OlapContextualBigException {
    OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(stopOnError);
    try {
      OlapSchema schema = create(requestContext, properties, params, errorManager, functionRepository, factory);
      if (errorManager.hasErrors()) {
        throw errorManager.asException();
      }
      return schema;
    } catch (OlapBuilderErrorException ex) {
      requestContext.getLoggers().builder().warn("schema-main builder-error-exception", ex);
      errorManager.addError(ex.getError());
      throw errorManager.asException();
    } catch (RuntimeException ex) {
      errorManager.addException(ex);
      throw errorManager.asException();
    }
  }

  /**
   * Opens the connection pool shared by every stage of the full build, and closes it once the
   * build returns or throws.
   */
  private static OlapSchema create(OlapEngineRequestContext requestContext, OlapProperties properties, IOlapEngineLoadSchemaParams params, OlapBuilderErrorManager errorManager, OlapFunctionRepository functionRepository, IOlapBuilderSchemaDefFactory factory) {
    OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
    try {
      return doCreate(
              requestContext,
              connectionPool,
              properties,
              params,
              errorManager,
              functionRepository,
              factory);
    } finally {
      connectionPool.close();
    }
  }

  /**
   * Validates the definition, then builds the schema from it. Listeners are always removed from
   * the definition afterwards, so builders attached during the build do not stay reachable from
   * the definition objects.
   */
  private static OlapSchema doCreate(
          OlapEngineRequestContext requestContext,
          OlapBuilderConnectionPool connectionPool,
          OlapProperties properties,
          IOlapEngineLoadSchemaParams params,
          OlapBuilderErrorManager errorManager,
          OlapFunctionRepository functionRepository,
          IOlapBuilderSchemaDefFactory factory) {
    IOlapBuilderSchemaDef schemaDef = validate(requestContext, params, properties, functionRepository, errorManager, connectionPool, factory);
    try {
      return doCreateX(requestContext, connectionPool, params, errorManager, functionRepository, factory, schemaDef);
    } finally {
      removeAllListeners(schemaDef);
    }
  }

  /**
   * Core of the full build, in stages whose order matters. Each stage attaches builders, processes
   * tables, and then clears listeners. Recorded errors make it return the partly built schema
   * early at several checkpoints, and unsafeCreate turns those errors into an exception. A runtime
   * exception triggers cleanup on the context. onSchemaProcessingDone always runs and receives
   * true only when every stage completed.
   */
  private static OlapSchema doCreateX(OlapEngineRequestContext requestContext, OlapBuilderConnectionPool connectionPool, IOlapEngineLoadSchemaParams params, OlapBuilderErrorManager errorManager, OlapFunctionRepository functionRepository, IOlapBuilderSchemaDefFactory factory, IOlapBuilderSchemaDef schemaDef) {
    OlapSchemaInformation information = requestContext.getLoadingSchemaInformation();
    // A schema information object may already come with the request context; otherwise one is
    // built from the factory's group, name, XML file and incremental-load flag, plus the offline
    // snapshot from the parameters.
    if (information == null) { // can be null
      information = new OlapSchemaInformation(requestContext.getRequestClientUUID(), factory.getSchemaGroup(), factory.getSchemaName(), factory.getXmlFile(), factory, factory.incrementalLoadActive(), params.getOfflineSnapshot());
    }
    // When localization or colors are switched off, empty implementations are used, so the schema
    // always holds a localization and a colors object.
    OlapSchemaLocalization localization;
    if (schemaDef.getLocalization().isActivated()) {
      localization = new OlapDefaultSchemaLocalization(schemaDef.getSchemaLocalizationFallbackLocale());
    } else {
      localization = new OlapEmptySchemaLocalization();
    }
    OlapSchemaColors colors;
    if (schemaDef.getColors().isActivated()) {
      colors = new OlapDefaultSchemaColors();
    } else {
      colors = new OlapEmptySchemaColors();
    }
    OlapProperties properties = requestContext.getOlapEngineProperties();
    IncrLoadInstanceManager manager = IncrLoadInstanceManager.setup(requestContext, factory);
    OlapSchema schema = new OlapSchema(requestContext.getApplicationContext(), properties, manager, information, factory, functionRepository, localization, colors);
    // Validation has already recorded errors (non-stop mode), so the bare schema is returned
    // without any data processing.
    if (errorManager.hasErrors()) {
      return schema;
    }
    OlapBuilderContext context = new OlapBuilderContext(
            requestContext,
            params,
            OlapBuilderContextMode.FULL_LOAD,
            IncrLoadPhase.FULL_LOAD,
            schema,
            schemaDef);
    // The context is registered before any processing, so create can report a failure to it and
    // copy it back to the caller's request context.
    requestContext.setBuilderContext(context);
    boolean succeeded = false;
    try {
      final long startMS = onBuildStarted(context, schema.getName());
      context.onBuildStarted();
      removeAllListeners(schemaDef);
      // Dimension columns always use paged in-memory lists. Fact columns and fact bitmaps may be
      // file-backed, depending on the schema's flags and the license.
      final IOlapFactListFactory dimListFactory = setupDimensionsColumnListFactory(requestContext, schema);
      final IOlapFactListFactory factColumnListFactory = setupFactsColumnListFactory(requestContext, schema);
      final S_FactBitmapContainerFactory factsBitmapContainerFactory = setupFactsBitmapContainerFactory(requestContext, schema);
      OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(requestContext);
      // Every data source is checked against the all-data-sources license before any table is
      // read. The check receives the source's class and name.
      onAllDataSources(schemaDef, new CdAction<IOlapBuilderDataSource>() {
        @Override
        public void apply(IOlapBuilderDataSource dataSource) {
          OlapBuilderDataSourceHelper.assertUsage(context.isAllDataSourcesLicensed(), dataSource.getClass(), dataSource.getName());
        }
      });
      addDataSourceDefinitions(schemaDef, schema);
      // Localization and colors are loaded before the dimensions. Listeners are cleared after
      // each, so their builders do not receive rows in later passes over the same tables.
      if (schemaDef.getLocalization().isActivated()) {
        processLocalization(context, errorManager, connectionPool, schemaDef, schema);
        removeAllListeners(schemaDef);
      }
      if (schemaDef.getColors().isActivated()) {
        processColors(context, errorManager, connectionPool, schemaDef, schema);
        removeAllListeners(schemaDef);
      }
      // Fact-indexing flags on the levels are settled here, before any dimension builder is
      // created.
      setFactIndexingFlagInLevels(schemaDef);
      // +---------------------+
      // |   dimensions map ?  |
      // +---------------------+
      List<IOlapBuilderDimensionDef> sortedDimensionDefinitions = sortedDimensionDefinitions(schemaDef);
      // The map is a LinkedHashMap filled in definition order, and dimension indexes are taken
      // from the schema counter in that same order.
      Map<IOlapBuilderDimensionDef, OlapDimension> dimensions = setupDimensionsMap(sortedDimensionDefinitions, schema, dimListFactory);
      // for tuple dimensionality
      for (IOlapBuilderDimensionDef dimensionDef : dimensions.keySet()) {
        List<IOlapBuilderHierarchyDef> hierarchyDefs = dimensionDef.getHierarchies();
        if (hierarchyDefs != null) {
          // for tuple dimensionality
          for (IOlapBuilderHierarchyDef hierarchyDef : hierarchyDefs) {
            int tupleDimensionalityIndex = schema.getNextHierarchyIndexAndIncrement();
            hierarchyDef.setTupleDimensionalityIndex(tupleDimensionalityIndex);
          }
          List<IOlapBuilderAttributeDef> attributes = dimensionDef.getAttributes();
          attributes.forEach(attribute -> { // setting it also for attributes
            attribute.setTupleDimensionalityIndex(schema.getNextHierarchyIndexAndIncrement());
          });
        }
      }
      // +------------------+
      // |   dimensions !   |
      // +------------------+
      onAllDimensions(schemaDef, new DimensionProcessor() {
        @Override
        public void onDimension(IOlapBuilderCubeDef cubeDef, IOlapBuilderDimensionDef dimensionDef) {
          OlapDimension dimension = getDimension(dimensionDef, dimensions);
          BaseDimensionBuilder builder = dimensionDef.createBuilder(context, dimension);
          dimensionDef.getDataView().addListener(builder);
          onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
            @Override
            public void onFact(@Nullable IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
            }
          });
        }
      });
      // +-------------------+
      // |   hollowness !    |
      // +-------------------+
      flagDimensionHolowness(schemaDef, dimensions);
      // Bridges are registered on the schema before setupTableCacheInfo runs, because that method
      // reads the schema's bridge resolver definitions.
      setupBridgeTables(context, schemaDef, schema);
      setupTableCacheInfo(context, schemaDef);
      // +---------------------------------------------------+
      // |   processing dimension (Tables) - NO validation   |
      // +---------------------------------------------------+
      processDataToBuildDimensions(context, errorManager, schemaDef, connectionPool, dimensions);
      // Dynamic hierarchies exist only after the dimension rows have been read, so they get their
      // indexes here. Level indexes follow, because setupLevelIndex orders hierarchies by those
      // final indexes.
      setupDynHierarchyIndex(context, dimensions);
      setupLevelIndex(context, dimensions);
      // +-----------------------------------------+
      // |   adding dimensions definitions to db   |
      // +-----------------------------------------+
      addSchemaDimensionsToSchema(dimensions, schema);
      final long dimensionDoneMS = onBuildDimensionDone(context, schema.getName(), startMS);
      // +------------------------+
      // |   facts partitioning   |
      // +------------------------+
      addPartitioning(context, context.isFactsPartitioningLicensed(), errorManager, schemaDef, schema);
      // +----------------------+
      // |   adding cubes !!!   |
      // +----------------------+
      List<IOlapBuilderCubeDef> sortedCubeDefinitions = sortedCubeDefinitions(schemaDef);
      Map<IOlapBuilderCubeDef, OlapRegularCube> cubes = new HashMap<>();
      for (IOlapBuilderCubeDef cubeDefinition : sortedCubeDefinitions) {
        List<IOlapBuilderBaseFactsDef> cubeFacts = cubeDefinition.getFacts();
        int dimensionIndex = schema.getNextDimensionIndexAndIncrement();
        int tupleDimensionalityIndex = OlapTupleDimensionalityHelper.SINGLE_MEASURE_DIMENSIONALITY_OFF ? schema.getNextHierarchyIndexAndIncrement() : 0;
        OlapMeasuresDimension measureDimension = new OlapMeasuresDimension(
                schema,
                dimListFactory, dimensionIndex,
                tupleDimensionalityIndex);
        OlapMeasuresDimensionFactory.createMeasureMembers(measureDimension, cubeFacts);
        OlapRegularCube cube = new OlapRegularCube(
                context,
                factColumnListFactory,
                factsBitmapContainerFactory,
                schema,
                cubeDefinition.getName(), cubeDefinition.getDescription(), cubeFacts,
                measureDimension);
        schema.addCube(cube);
        cubes.put(cubeDefinition, cube);
      }
      // Clears the listeners before the script and the validation steps, which run without reading
      // any table.
      removeAllListeners(schemaDef);
      OlapEngineMdxScriptExecutionInfo scriptPhaseII;
      // In offline write-only mode, the script, the perspectives, the dimension consistency check
      // and the rollup hierarchies are skipped. scriptPhaseII stays null, so script phase II is
      // skipped as well.
      if (!context.isOfflineWriteOnly()) {
        scriptPhaseII = addScriptPhaseI(context, errorManager, schemaDef, mdxHelper, schema);
        schema.registerScriptNativeFunctions();
      } else {
        scriptPhaseII = null;
      }
      if (!context.isOfflineWriteOnly()) {
        addPerspectives(context.isPerspectivesLicensed(), context.getNameContext(), context.getEngineContext(), errorManager, schemaDef, schema);
        validationDimensionsConsistency(errorManager, schemaDef, cubes, dimensions);
        addRollupHierarchyToMeasures(context, requestContext, errorManager, schemaDef, schema, cubes);
      }
      // Errors from the script, the perspectives or the rollup setup stop the build before any
      // bridge or fact data is read.
      if (errorManager.hasErrors()) {
        return schema;
      }
      // The cluster context is created with the fact list and bitmap factories before any bridge
      // or fact row is processed.
      context.createClusterContext(factColumnListFactory, factsBitmapContainerFactory);
      // +----------------------------------+
      // |   processing many-to-many Rows   |
      // +----------------------------------+
      processManyToManyAndBridges(context, schemaDef, connectionPool);
      final long many2ManyDoneMS = onBuildMany2ManyDone(context, schema.getName(), startMS, dimensionDoneMS);
      // +---------------------------------------------+
      // |   creating facts processors for all facts   |
      // +---------------------------------------------+
      removeAllListeners(schemaDef);
      OlapLoggers.BUILDER.info("[facts] creating facts builders");
      context.onFactsProcessingStarted();
      // Full-load statistics may be absent; all updates to them are guarded.
      OlapSchemaFullLoadStats stats = context.getFullLoadStats();
      if (stats != null) {
        stats.onFactsProcessingStarted();
      }
      // Each fact definition gets a builder bound to the cube built from its cube definition,
      // attached to the fact's data view.
      onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
        @Override
        public void onFact(@Nullable IOlapBuilderCubeDef cubeDef, IOlapBuilderBaseFactsDef factsDef) {
          OlapRegularCube cube = cubes.get(cubeDef);
          OlapLoggers.BUILDER.debug("[facts] creating facts builder for cube [" + cube.getNameX() + "]");
          IOlapBuilderTableListener factBuilder = factsDef.createFactBuilder(context, cube);
          factsDef.getDataView().addListener(factBuilder);
        }
      });
      OlapLoggers.BUILDER.info("[facts] creating facts builders completed");
      if (errorManager.hasErrors()) {
        return schema;
      }
      // +---------------------------------------------+
      // |   processing facts (NO validation)          |
      // +---------------------------------------------+
      processFacts(context, schemaDef, schema, connectionPool, null);
      OlapLoggers.BUILDER.info("[facts] completed: notifications");
      if (stats != null) {
        stats.onFactsProcessingCompleted(context, schema);
        schema.setFullLoadStats(stats);
      }
      // Every measure-group fact manager of every cube is reported to the context as completed.
      for (OlapCube cube : schema.getCubes()) {
        OlapFactCubeManager cubeFactManager = cube.getCubeFactManager();
        for (OlapFactMeasureGroupBaseManager factBaseManager : cubeFactManager.getFactManagers()) {
          context.onFactsProcessingCompleted(factBaseManager);
        }
      }
      // When the schema has save points, trigger tables that the save points do not handle are
      // read once more, each with an OlapBuilderNopDataTableListener attached. The same POST_ORDER
      // policy is used as for the other table passes.
      IncrLoadSavePoints incrementalLoad = schema.getIncrementalLoad();
      if (incrementalLoad != null) {
        OlapLoggers.BUILDER.info("[facts] completed: incr-load");
        List<IOlapBuilderDataTableDef> allTables = new ArrayList<>();
        onAllDataTables(schemaDef, new CdAction<IOlapBuilderDataTableDef>() {
          @Override
          public void apply(IOlapBuilderDataTableDef data) {
            if ((data.getIncrementalLoadStrategy() == OlapIncrementalLoadStrategy.INCREMENTAL_TRIGGER) && !incrementalLoad.handlesTable(data)) {
              data.addListener(new OlapBuilderNopDataTableListener());
              allTables.add(data);
            }
          }
        });
        OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
        OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, allTables);
      }
      // Last error checkpoint: the schema cluster is activated only for a build with no recorded
      // errors.
      if (errorManager.hasErrors()) {
        return schema;
      }
      OlapLoggers.BUILDER.info("[facts] completed: activating the schema");
      // Script phase II and the cell properties run only after the cluster has been activated.
      context.activateSchemaCluster();
      if (scriptPhaseII != null) {
        OlapLoggers.BUILDER.info("[facts] completed: script (II)");
        addScriptsPhaseII(context, errorManager, schemaDef, mdxHelper, schema, scriptPhaseII);
      }
      OlapLoggers.BUILDER.info("[facts] completed: cell properties");
      // For each measure with a non-blank cell-properties definition, the MDX is parsed and the
      // result is stored on the cube's measures dimension. A parse failure throws an
      // OlapBuilderErrorException carrying the measure name. That exception reaches the
      // runtime-exception handler below and ends the build.
      onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
        @Override
        public void apply(IOlapBuilderCubeDef cubeDefinition) {
          OlapRegularCube cube = cubes.get(cubeDefinition);
          OlapMeasuresDimension measures = cube.getMeasuresDimension();
          for (IOlapBuilderBaseFactsDef factsDef : cubeDefinition.getFacts()) {
            List<IOlapBuilderMeasureDef> measureDefinitions = factsDef.getMeasures();
            for (IOlapBuilderMeasureDef measureDefinition : measureDefinitions) {
              String cellPropertiesDefinition = measureDefinition.getCellProperties();
              if ((cellPropertiesDefinition != null) && !cellPropertiesDefinition.trim().isEmpty()) {
                // parsing
                try {
                  OlapCellProperties cellProperties = mdxHelper.createMeasureCellPropertiesForBuilder(schema, measureDefinition.getName(), cellPropertiesDefinition);
                  measures.setCellProperties(nameContext, measureDefinition.getName(), cellProperties);
                } catch (CdMdxException ex) {
                  throw new OlapBuilderErrorException(
                          OlapBuilderErrorCode.CUBE_FACT_MEASURE_CELL_PROPERTIES_MDX_ERROR,
                          measureDefinition.getName(),
                          ex.getError());
                }
              }
            }
          }
          OlapCubeCalculatedMemberManager cmManager = cube.getCalcMemberManager();
          // Runs once per cube, after all of the cube's measure cell properties are set.
          cmManager.setupUserMeasureCellProperties();
        }
      });
      // Gives the schema and every cube the same update time, then logs the per-stage timings and
      // stores them on the schema.
      setLastDataUpdatedTime(schema);
      final long endMS = onBuildFactsDone(context, schema.getName(), startMS, dimensionDoneMS, many2ManyDoneMS);
      OlapSchemaTimingStats timingStats = onBuildDone(context, schema.getName(), startMS, dimensionDoneMS, many2ManyDoneMS, endMS);
      schema.setTimingStats(timingStats);
      OlapLoggers.BUILDER.info("[facts] completed: done");
      context.onSchemaProcessingCompleted();
      OlapLoggers.BUILDER.info("[facts] completed: succeeded");
      succeeded = true;
      return schema;
    } catch (RuntimeException ex) {
      context.onSchemaProcessingOnErrorCleanup();
      throw ex;
    } finally {
      context.onSchemaProcessingDone(succeeded);
    }
  }

  /**
   * Scans every link from every fact to a dimension. Any link whose type is not LAST_LEVEL marks
   * the linked dimension with setCanNotDoHollow. Example: a fact linked to the Time dimension at
   * its month level, when month is not the last level, flags Time. A dimension linked only at its
   * last level stays unflagged.
   */
  private static void flagDimensionHolowness(IOlapBuilderSchemaDef schemaDef, Map<IOlapBuilderDimensionDef, OlapDimension> dimensions) {
    // will create right away the hollow flag for dimensions
    onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
      @Override
      public void onFact(@Nullable IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
        Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> links = fact.getDimensionMap();
        links.forEach((key, value) -> {
          if (value.getType() != OlapBuilderDataViewLinksType.LAST_LEVEL) {
            OlapDimension dim = dimensions.get(key);
            dim.setCanNotDoHollow();
          }
        });
      }
    });
  }

  /**
   * For each dimension link of each fact, builds the link's bridge definition and registers it on
   * the schema. The schema receives a function that resolves a table or view id to its name
   * through solveTableOrViewDef.
   */
  private static void setupBridgeTables(OlapBuilderContext context, IOlapBuilderSchemaDef schemaDef, OlapSchema schema) {
    onAllFactsLinksExcludingM2M(schemaDef, new FactLinkProcessor() {
      @Override
      public void onLink(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact, IOlapBuilderDataViewLinksDef link) {
        OlapBridgeDef bridge = link.buildBridge();
        schema.setupBridges(s -> {
          IOlapBuilderTabularDataDef table = solveTableOrViewDef(schemaDef, s);
          return table.getName();
        }, link, bridge);
      }
    });
  }

  /**
   * Calls the processor once for each entry in each fact's dimension map, passing the fact's cube
   * and the link.
   */
  private static void onAllFactsLinksExcludingM2M(IOlapBuilderSchemaDef schema, FactLinkProcessor processor) {
    onAllFactsExcludingM2M(schema, new FactProcessor() {
      @Override
      public void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
        Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> map = fact.getDimensionMap();
        map.forEach((dim, link) -> {
          processor.onLink(cube, fact, link);
        });
      }
    });
  }

  /**
   * Gives dynamic hierarchies, marked by index -2, the next schema-wide hierarchy indexes.
   * Dimensions are visited by dimensionality index and hierarchies by name, so the result does not
   * depend on map order. Example with the counter at 10: hierarchies B and A, both -2, become A=10
   * and B=11. An index of -1 means a hierarchy was never indexed, and the build stops.
   */
  private static void setupDynHierarchyIndex(OlapBuilderContext context, Map<IOlapBuilderDimensionDef, OlapDimension> dimensions) {
    List<OlapDimension> sortedDimensions = new ArrayList<>(dimensions.values());
    sortedDimensions.sort(Comparator.comparingInt(OlapDimension::getDimensionalityIndex));
    for (OlapDimension dimension : sortedDimensions) {
      List<OlapHierarchy> sortedHierarchies = new ArrayList<>(dimension.getHierarchies());
      sortedHierarchies.sort(Comparator.comparing(OlapHierarchy::getNameX));
      for (OlapHierarchy sortedHierarchy : sortedHierarchies) {
        int index = sortedHierarchy.getTupleDimensionalityIndex();
        if (index == -2) { // dynamic hierarchy
          OlapSchema schema = context.getSchema();
          int nextIndex = schema.getNextHierarchyIndexAndIncrement();
          sortedHierarchy.resetTupleDimensionalityIndexForDynamicHierarchy(nextIndex);
        } else if (index == -1) { // no index set
          throw new RuntimeException("internal error : missing index for hierarchy " + sortedHierarchy.getUniqueName(OlapNameContext.DEFAULT_VALUES));
        }
      }
    }
  }

  /**
   * Gives every level a unique schema-wide index. Dimensions are taken by dimensionality index,
   * hierarchies by tuple index, and levels in hierarchy order. Example with the counter at 0:
   * hierarchy 0 with levels All, Year and Month gets 0, 1 and 2, and hierarchy 1 with levels All
   * and Region gets 3 and 4.
   */
  private static void setupLevelIndex(OlapBuilderContext context, Map<IOlapBuilderDimensionDef, OlapDimension> dimensions) {
    List<OlapDimension> sortedDimensions = new ArrayList<>(dimensions.values());
    sortedDimensions.sort(Comparator.comparingInt(OlapDimension::getDimensionalityIndex));
    // dimensions with hierarchy index order
    for (OlapDimension dimension : sortedDimensions) {
      List<OlapHierarchy> sortedHierarchies = new ArrayList<>(dimension.getHierarchies());
      sortedHierarchies.sort(Comparator.comparingInt(OlapHierarchy::getTupleDimensionalityIndex));
      // hierarchies in same order, with levels, adds levels within their hierarchy in order ==> the level index
      for (OlapHierarchy sortedHierarchy : sortedHierarchies) {
        List<OlapLevel> levels = sortedHierarchy.getLevels();
        for (OlapLevel level : levels) {
          OlapSchema schema = context.getSchema();
          int index = schema.getNextLevelIndexAndIncrement();
          level.setUniqueIndex(index);
        }
      }
    }
  }

  /**
   * Chooses the tables whose rows are cached because more than one stage reads them. A bridge
   * table is cached when a dimension also reads it. A fact table is cached when a dimension or a
   * bridge also reads it. Example: table T underlying both a dimension view and a fact view is
   * cached, while a table read only by facts is not. A table is added only if its data source
   * accepts cached tables.
   */
  private static void setupTableCacheInfo(OlapBuilderContext context, IOlapBuilderSchemaDef schemaDef) {
    if (context.isRestoring() || context.isOfflineReadActive()) { // no caching if restoring or reading offline snapshot
      return;
    }
    if (!schemaDef.isCacheTable()) { // global flag ;-)
      return;
    }
    Logger logger = context.getLoggers().builder();
    CdSetList<IOlapBuilderDataTableDef> dimTables = new CdSetList<>();
    onAllDimensions(schemaDef, new DimensionProcessor() {
      @Override
      public void onDimension(IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension) {
        IOlapBuilderTabularDataDef tabularData = dimension.getDataView();
        dimTables.addAll(tabularData.getUnderlyingTables());
      }
    });
    if (logger.isDebugEnabled()) {
      for (IOlapBuilderDataTableDef dimTable : dimTables) {
        logger.debug("[table-cache] dims   : " + dimTable.getName());
      }
    }
    CdSetList<IOlapBuilderDataTableDef> bridgeTables = new CdSetList<>();
    onAllBridgeResolvers(context.getSchema(), new BridgeProcessor() {
      @Override
      public void onBridge(OlapBridgeDef bridge) {
        bridge.getSingleBridgeDefs().forEach((bridgeS) -> {
          String tableId = bridgeS.getTableId();
          IOlapBuilderTabularDataDef table = solveTableOrViewDef(schemaDef, tableId);
          bridgeTables.addAll(table.getUnderlyingTables());
        });
      }
    });
    if (logger.isDebugEnabled()) {
      for (IOlapBuilderDataTableDef bridgesTable : bridgeTables) {
        logger.debug("[table-cache] bridge : " + bridgesTable.getName());
      }
    }
    CdSetList<IOlapBuilderDataTableDef> factTables = new CdSetList<>();
    onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
      @Override
      public void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
        IOlapBuilderTabularDataDef tabularData = fact.getDataView();
        factTables.addAll(tabularData.getUnderlyingTables());
      }
    });
    if (logger.isDebugEnabled()) {
      for (IOlapBuilderDataTableDef factTable : factTables) {
        logger.debug("[table-cache] facts  : " + factTable.getName());
      }
    }
    // computing the cached tables
    CdSetList<IOlapBuilderDataTableDef> cachedTables = new CdSetList<>();
    for (IOlapBuilderDataTableDef bridgeTable : bridgeTables) {
      if (dimTables.contains(bridgeTable)) {
        addTableToCachedTables(cachedTables, bridgeTable);
      }
    }
    for (IOlapBuilderDataTableDef factTable : factTables) {
      if (dimTables.contains(factTable) || bridgeTables.contains(factTable)) {
        addTableToCachedTables(cachedTables, factTable);
      }
    }
    for (IOlapBuilderDataTableDef cachedTable : cachedTables) {
      if (logger.isDebugEnabled()) {
        logger.debug("[table-cache] cached : " + cachedTable.getName());
      }
    }
    // The final list replaces nothing here; it is handed to the context's cache helper, which sets
    // up the table cache.
    OlapBuilderCacheTableHelper helper = context.getCacheTableHelper();
    helper.setupTableCache(cachedTables);
  }

  /**
   * A table is cached only if its owning data source accepts cached tables, as reported through
   * getDataSource.
   */
  private static void addTableToCachedTables(CdSetList<IOlapBuilderDataTableDef> cachedTables, IOlapBuilderDataTableDef table) {
    IOlapBuilderDataSource owner = table.getDataSource();
    if (owner.acceptCachedTable()) {
      cachedTables.add(table);
    }
  }

  /**
   * Logs the start and returns the start time that the later timing helpers subtract from.
   */
  private static long onBuildStarted(OlapBuilderContext context, String schema) {
    long now = System.currentTimeMillis();
    Logger logger = context.getLoggers().builder();
    if (logger.isInfoEnabled()) {
      logger.info("[load] schema [" + schema + "] load started");
    }
    return now;
  }

  /**
   * Logs the dimension stage as the time since the start, and returns the current time as the end
   * of that stage.
   */
  private static long onBuildDimensionDone(OlapBuilderContext context, String schema, long startMS) {
    long now = System.currentTimeMillis();
    Logger logger = context.getLoggers().builder();
    if (logger.isInfoEnabled()) {
      logger.info("[load] schema [" + schema + "] load dimension done : " + CdTimeUtils.formatMillis(now - startMS));
    }
    return now;
  }

  /**
   * Logs the many-to-many stage as the time since the end of the dimension stage, and returns the
   * current time.
   */
  private static long onBuildMany2ManyDone(OlapBuilderContext context, String schema, long startMS, long dimensionDoneMS) {
    long now = System.currentTimeMillis();
    Logger logger = context.getLoggers().builder();
    if (logger.isInfoEnabled()) {
      logger.info("[load] schema [" + schema + "] load many-2-many done : " + CdTimeUtils.formatMillis(now - dimensionDoneMS));
    }
    return now;
  }

  /**
   * Logs the fact stage as the time since the end of the many-to-many stage, and returns the
   * current time as the end of the build.
   */
  private static long onBuildFactsDone(OlapBuilderContext context, String schema, long startMS, long dimensionDoneMS, long many2ManyDoneMS) {
    long now = System.currentTimeMillis();
    Logger logger = context.getLoggers().builder();
    if (logger.isInfoEnabled()) {
      logger.info("[load] schema [" + schema + "] load facts done : " + CdTimeUtils.formatMillis(now - many2ManyDoneMS));
    }
    return now;
  }

  /**
   * Turns the four timestamps into stage durations. Example: start 1000, dimensions done at 3000,
   * many-to-many done at 3500 and end at 9500 give dim 2000, m-2-m 500, facts 6000 and total 8500
   * ms. The same values are logged and returned as timing statistics.
   */
  private static OlapSchemaTimingStats onBuildDone(OlapBuilderContext context, String schema, long startMS, long dimensionDoneMS, long many2ManyDoneMS, long endMS) {
    long dimensionMS = dimensionDoneMS - startMS;
    long many2manyMS = many2ManyDoneMS - dimensionDoneMS;
    long factsMS = endMS - many2ManyDoneMS;
    long totalMS = endMS - startMS;
    Logger logger = context.getLoggers().builder();
    if (logger.isInfoEnabled()) {
      logger.info("[load] schema [" + schema + "] done : "
              + "[ dim : " + CdTimeUtils.formatMillis(dimensionMS) + " ] "
              + "[ m-2-m : " + CdTimeUtils.formatMillis(many2manyMS) + " ] "
              + "[ facts : " + CdTimeUtils.formatMillis(factsMS) + " ] "
              + "[ total : " + CdTimeUtils.formatMillis(totalMS) + " ] ");
    }
    return new OlapSchemaTimingStats(dimensionMS, many2manyMS, factsMS, totalMS);
  }

  /**
   * First resets the flag on every level of every dimension's default hierarchy. Then it sets the
   * flag on the level that getIndexingFactLevel picks for each fact link. After this, a level is
   * flagged only if a current fact link indexes it; a flag left from an earlier run is cleared.
   */
  private static void setFactIndexingFlagInLevels(IOlapBuilderSchemaDef schemaDef) {
    onAllDimensions(schemaDef, new DimensionProcessor() {
      @Override
      public void onDimension(IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension) {
        for (IOlapBuilderHierarchyLevelDef levelDef : dimension.getDefaultHierarchy().getLevels()) {
          levelDef.setIsFactIndexing(false);
        }
      }
    });
    onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
      @Override
      public void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
        Set<Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef>> keyValues = fact.getDimensionMap().entrySet();
        for (Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> keyValue : keyValues) {
          IOlapBuilderDimensionDef dimensionDef = keyValue.getKey();
          IOlapBuilderHierarchyLevelDef indexingLevel = OlapBuilderBaseFactBuilder.getIndexingFactLevel(dimensionDef.getDefaultHierarchy(), keyValue.getValue());
          if (indexingLevel != null) {
            indexingLevel.setIsFactIndexing(true);
          }
        }
      }
    });
  }

  /**
   * Loads the localization rows. Without a data view there is nothing to read and the call returns
   * at once. Otherwise a localization builder listens on the view, and the view's underlying
   * tables are read with POST_ORDER scheduling.
   */
  private static void processLocalization(OlapBuilderContext context, OlapBuilderErrorManager errorManager, OlapBuilderConnectionPool connectionPool, IOlapBuilderSchemaDef schemaDef, OlapSchema schema) {
    IOlapBuilderLocalizationDef localizationDef = schemaDef.getLocalization();
    IOlapBuilderTabularDataDef view = localizationDef.getDataView();
    if (view == null) {
      return;
    }
    OlapSchemaLocalization localization = schema.getLocalization();
    OlapBuilderLocalizationBuilder builder = new OlapBuilderLocalizationBuilder(localization);
    view.addListener(builder);
    OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
    CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
    OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, tables);
  }

  /**
   * Loads the color rows in the same way as localization: nothing happens without a view;
   * otherwise a colors builder listens on it and its underlying tables are read.
   */
  private static void processColors(OlapBuilderContext context, OlapBuilderErrorManager errorManager, OlapBuilderConnectionPool connectionPool, IOlapBuilderSchemaDef schemaDef, OlapSchema schema) {
    IOlapBuilderColorsDef colorsDef = schemaDef.getColors();
    IOlapBuilderTabularDataDef view = colorsDef.getDataView();
    if (view == null) {
      return;
    }
    OlapSchemaColors colors = schema.getColors();
    OlapBuilderColorsBuilder builder = new OlapBuilderColorsBuilder(colors);
    view.addListener(builder);
    OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
    CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
    OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, tables);
  }

  /**
   * Resolves the partitioning level of each fact when the schema uses fact partitioning. Without
   * the license, one error is recorded and nothing is resolved. OLAP_LEVEL_DEFINED facts always
   * resolve their level name. DATA_TABLE_DEFINED facts resolve it only when a non-blank name is
   * given. Every fact is cast to OlapBuilderFacts to read these settings.
   */
  public static void addPartitioning(OlapBuilderContext context, boolean factsPartitioningLicensed, OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDef, OlapSchema schema) {
      if (schemaDef.useFactPartitioning()) {
          if (!factsPartitioningLicensed) {
            errorManager.addError(OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED);
            return; // stopping here
          }
      }
      if (schemaDef.useFactPartitioning()) {
        onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
          @Override
          public void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
            OlapBuilderFacts factDef = (OlapBuilderFacts) fact;
            OlapPartitioningType partitioningType = factDef.getPartitioningType();
            if (partitioningType == OlapPartitioningType.OLAP_LEVEL_DEFINED) {
              String levelName = factDef.getPartitioningLevelName();
              setPartitioningLevel(factDef, levelName);
            } else if (partitioningType == OlapPartitioningType.DATA_TABLE_DEFINED) {
              String levelName = factDef.getPartitioningLevelName();
              if (CdStringUtils.isNotNullAndNotBlank(levelName)) {
                setPartitioningLevel(factDef, levelName);
              }
            }
          }

          // The name is parsed as an MDX identifier and looked up among the schema's dimensions
          // with full-control permissions. The result must be a level of its dimension's base
          // hierarchy. An unparsable name, an entity that is not a level, and a level of another
          // hierarchy each throw their own builder error with the level name.
          private void setPartitioningLevel(OlapBuilderFacts factDef, String levelName) {
            OlapEntityIdentifier identifier = MdxParserIdentifierHelper.parseIdentifier(levelName, "facts partitioning level");
            if (identifier != null) { // stop if null
              List<OlapDimension> dimensions = schema.getDimensions();
              OlapNonScalarEntity partitionLevel = OlapCube.lookupEntityByMdxIdentifier(nameContext, schema.getFullControlPermissions(), null, null, dimensions, dimensions, identifier);
              if (partitionLevel instanceof OlapLevel) {
                OlapLevel level = (OlapLevel) partitionLevel;
                if (!level.getHierarchy().isBase()) {
                  throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_PARTITION_LEVEL_HIERARCHY_MISMATCH, levelName);
                }
                factDef.setPartitioningLevel(level);
              } else {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_PARTITION_LEVEL_NAME_MISMATCH, levelName, partitionLevel.getFriendlyTypeName());
              }
            } else {
              throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_PARTITION_LEVEL_NAME_ERROR, levelName);
            }
          }
        });
      }
  }

  /**
   * The page size of dimension lists comes from the dimension memory buffer property.
   */
  public static IOlapFactListFactory setupDimensionsColumnListFactory(OlapEngineRequestContext requestContext, OlapSchema schema) {
    OlapProperties properties = requestContext.getOlapEngineProperties();
    int bits = properties.getDimMemBufferSize();
    return new OlapFactPaginatedListFactory(bits);
  }

  /**
   * An in-memory factory is always built first. When the schema keeps facts in files and
   * memory-mapped facts are licensed, it becomes the fallback of a memory-mapped factory;
   * otherwise it is returned as is.
   */
  public static IOlapFactListFactory setupFactsColumnListFactory(OlapEngineRequestContext requestContext, OlapSchema schema) {
    OlapProperties properties = requestContext.getOlapEngineProperties();
    int memoryBits = properties.getFactMemBufferSize();
    OlapFactPaginatedListFactory memory = new OlapFactPaginatedListFactory(memoryBits);
    if (schema.isFactsInFiles() && requestContext.isMmapFactsLicensed()) {
      return setupFactsColumnMmapListFactory(requestContext, schema, memory);
    } else {
      return memory;
    }
  }

  /**
   * Creates the schema's fact-column directory and, when schema information exists, records it
   * both as a file and as a path relative to the schema data directory for statistics. The factory
   * gets the file size and file buffer size properties, the virtual file system, the in-memory
   * fallback and that directory.
   */
  private static IOlapFactListFactory setupFactsColumnMmapListFactory(OlapEngineRequestContext requestContext, OlapSchema schema, OlapFactPaginatedListFactory fallback) {
    String schemaName = schema.getName();
    OlapEngineApplicationContext applicationContext = requestContext.getApplicationContext();
    File mmapDirectory = applicationContext.createFactsColumnDirectory(requestContext.asRuntimeContext(), schemaName);
    OlapSchemaInformation information = schema.getInformation();
    if (information != null) {
      OlapRuntimeContext runtimeContext = requestContext.asRuntimeContext();
      OlapDirectoriesResolved directories = runtimeContext.getDirectoriesResolved();
      File schemaDataDirectory = directories.getSchemaDataDirectory();
      File mmapDirectoryPathForStats = CdVFileSystem.toRelativePath(schemaDataDirectory, mmapDirectory);
      information.setMmapDirectory(mmapDirectory, mmapDirectoryPathForStats.getPath());
    }
    if (OlapLoggers.FACTS.isDebugEnabled()) {
      OlapLoggers.FACTS.debug("[mmap] schema [" + schemaName + "] facts mmap directory created [" + mmapDirectory.getAbsolutePath() + "]");
    }
    OlapProperties properties = requestContext.getOlapEngineProperties();
    int fileBits = properties.getFactFileSize();
    int bufferBits = properties.getFactFileBufferSize();
    CdVFileSystem vfs = requestContext.asRuntimeContext().getVfs();
    return new OlapFactMemMapListFactory(vfs, fallback, fileBits, bufferBits, mmapDirectory);
  }

  /**
   * Fact bitmaps are file-based only when the schema keeps its indexes in files and memory-mapped
   * facts are licensed; in every other case they stay in RAM.
   */
  public static S_FactBitmapContainerFactory setupFactsBitmapContainerFactory(OlapEngineRequestContext requestContext, OlapSchema schema) {
    if (schema.isIndexInFiles() && requestContext.isMmapFactsLicensed()) {
      return new S_FactRoaringBitmapFileContainerFactory(requestContext.getApplicationContext());
    } else {
      return new S_FactRoaringBitmapRamContainerFactory(requestContext.getApplicationContext());
    }
  }

  /**
   * Builds and adds each perspective defined in the schema. A null list means no perspectives.
   * Without the license, a single error is recorded and no perspective is built. A scanner, parser
   * or OLAP error in one definition is recorded with its location and the perspective name, and
   * the loop goes on with the next one.
   */
  public static void addPerspectives(boolean isPerspectivesLicensed, final OlapNameContext nameContext, final OlapEngineRequestContext engineRequestContext,
          final OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDef, final OlapSchema schema) {
    List<IOlapBuilderPerspectiveDef> perspectives = schemaDef.getPerspectives();
    if (perspectives == null) {
      return;
    }
    errorManager.pushContext(schemaDef);
    try {
      for (IOlapBuilderPerspectiveDef perspectiveDef : perspectives) {
        errorManager.pushContext(perspectiveDef);
        if (!isPerspectivesLicensed) {
          errorManager.addError(OlapBuilderErrorCode.PERSPECTIVE_NOT_LICENSED);
          break;
        }
        try {
          OlapPerspectiveBuilder perspectiveBuilder = OlapPerspectiveParser.createPerspectiveBuilder(nameContext, engineRequestContext, schema, perspectiveDef);
          OlapPerspective perspective = perspectiveBuilder.build();
          schema.addPerspective(perspective);
        } catch (CdMdxScannerException | MdxParserException | OlapException ex) {
          // All three caught exception types are read through ICdException, to take the error's
          // location and the underlying error.
          errorManager.addError(OlapBuilderPerspective.DEFINITION, ((ICdException) ex).getError().getLocation(), OlapBuilderErrorCode.PERSPECTIVE_DEFINITION_PARSER_ERROR, perspectiveDef.getName(), ((ICdException) ex).getError());
        } finally {
          errorManager.popContext();
        }
      }
    } finally {
      errorManager.popContext();
    }
  }

  /**
   * Only data sources that are OlapBuilderBaseDataSource instances are registered on the schema;
   * other data source types are skipped.
   */
  private static void addDataSourceDefinitions(IOlapBuilderSchemaDef schemaDef, final OlapSchema schema) {
    onAllDataSources(schemaDef, new CdAction<IOlapBuilderDataSource>() {
      @Override
      public void apply(IOlapBuilderDataSource dataSource) {
        if (dataSource instanceof OlapBuilderBaseDataSource) {
          schema.addDataSource((OlapBuilderBaseDataSource) dataSource);
        }
      }
    });
  }

  /**
   * Plain map lookup; it returns null for a definition the map does not hold.
   */
  private static OlapDimension getDimension(IOlapBuilderDimensionDef dimensionDef, Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions) {
    return allSchemaDimensions.get(dimensionDef);
  }

  /**
   * Sets the default member of each hierarchy of the dimension. A non-empty name is parsed as MDX
   * and looked up in the built hierarchy. A member is set as default. An MDX null records
   * not-found, another entity type records unexpected-type, and a parse failure records a parse
   * error. Hierarchies with no name get setInitialDefaultMember instead. A hierarchy missing from
   * the built dimension is logged and treated as a programming error.
   */
  private static void setDefaultMember(OlapBuilderContext context, OlapBuilderErrorManager errorManager, IOlapBuilderDimensionDef dimensionDef, Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions) {
    errorManager.pushContext(dimensionDef);
    try {
      OlapDimension dimension = getDimension(dimensionDef, allSchemaDimensions);
      OlapRoleSchemaPermissions permissions = context.getSchema().getFullControlPermissions();
      List<? extends IOlapBuilderHierarchyDef> hierarchies = dimensionDef.getHierarchies();
      for (IOlapBuilderHierarchyDef hierarchyDef : hierarchies) {
        String defaultMemberName = hierarchyDef.getDefaultMemberName();
        if ((defaultMemberName != null) && !defaultMemberName.isEmpty()) {
          OlapHierarchy olapHierarchy = dimension.lookupHierarchyByName(nameContext, hierarchyDef.getName());
          if (olapHierarchy == null) {
            context.getLoggers().builder().error("Dimension : " + dimension.getUniqueName(nameContext) + ", " + Arrays.toString(dimension.getHierarchies().toArray()));
            throw new CdShouldNotBeHereProgrammingException("[" + dimension.getName(nameContext) + "], [" + hierarchyDef.getName() + "], [" + defaultMemberName + "]");
          }
          try {
            // The context is pushed inside the try, so the finally below pops it whether the
            // lookup succeeds, records an error or throws.
            errorManager.pushContext(hierarchyDef);
            OlapEntityIdentifier identifier = MdxParserIdentifierHelper.parseIdentifierX(defaultMemberName, "default member");
            OlapNonScalarEntity defaultMember = olapHierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, identifier);
            if (defaultMember instanceof OlapMember) {
              OlapMember olapDefaultMember = (OlapMember) defaultMember;
              olapHierarchy.setDefaultMember(olapDefaultMember);
            } else if (defaultMember.isMdxNull()) {
              errorManager.addError(OlapBuilderErrorCode.HIERARCHY_DEFAULT_MEMBER_NOT_FOUND, defaultMemberName, olapHierarchy.getUniqueName(nameContext));
            } else {
              errorManager.addError(OlapBuilderErrorCode.HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_TYPE, defaultMemberName, defaultMember.getFriendlyTypeName(), olapHierarchy.getUniqueName(nameContext));
            }
          } catch (CdMdxException ex) {
            errorManager.addError(OlapBuilderErrorCode.HIERARCHY_DEFAULT_MEMBER_PARSE_ERROR, defaultMemberName, olapHierarchy.getUniqueName(nameContext), ex.getError());
          } finally {
            errorManager.popContext();
          }
        } else {
          OlapHierarchy hierarchy = dimension.lookupHierarchyByName(nameContext, hierarchyDef.getName());
          if (hierarchy != null) {
            hierarchy.setInitialDefaultMember();
          }
        }
      }
    } finally {
      errorManager.popContext();
    }
  }

  /**
   * Sets the dimension's unknown member when the definition names one. A name in square brackets,
   * such as "[Other]", is looked up as Other. An unbracketed name is trimmed, so " Other " becomes
   * "Other". Both forms first search existing members from the base hierarchy's last level upward,
   * stopping before the All level, and the first match wins. A new member is created only when no
   * level holds that name.
   */
  private static void addUnknownMemberToDimension(OlapBuilderContext context, OlapBuilderErrorManager errorManager, IOlapBuilderDimensionDef dimensionDef, Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions) {
    errorManager.pushContext(dimensionDef);
    try {
      String unknownMemberName = dimensionDef.getUnknownMemberName();
      if (CdStringUtils.isNotNullAndNotBlank(unknownMemberName)) {
        OlapDimension dimension = getDimension(dimensionDef, allSchemaDimensions);
        OlapHierarchy baseHierarchy = dimension.getBaseHierarchy();
        boolean createNewMember = !(unknownMemberName.startsWith("[") && unknownMemberName.endsWith("]"));
        String lookupName;
        if (createNewMember) {
          lookupName = unknownMemberName.trim();
        } else {
          lookupName = unknownMemberName.trim().substring(1, unknownMemberName.length() - 1);
        }
        OlapLevel lastLevel = baseHierarchy.getLastLevel();
        OlapMember existingMember = lastLevel.lookupMemberByName(lookupName);
        if (existingMember == null) {
          OlapLevel level = lastLevel.getPreviousLevel();
          while ((level != null) && !level.isAll()) {
            existingMember = level.lookupMemberByName(lookupName);
            if (existingMember != null) {
              break;
            }
            level = level.getPreviousLevel();
          }
        }
        if (existingMember != null) {
          dimension.setUnknownMember(existingMember);
        } else {
          createUnknownMember(context, errorManager, lookupName, dimension);
        }
      }
    } finally {
      errorManager.popContext();
    }
  }

  /**
   * addUnknownMember returns the name of a hierarchy that had no level to hold the new member, and
   * that case is recorded as an error. A null return means the member was added.
   */
  private static void createUnknownMember(OlapBuilderContext context, OlapBuilderErrorManager errorManager, String unknownMemberName, OlapDimension dimension) {

    String hierarchyWithoutLevel = dimension.addUnknownMember(context, unknownMemberName);
    if (hierarchyWithoutLevel != null) {
      errorManager.addError(OlapBuilderErrorCode.DIMENSION_UNKNOWN_MEMBER_MISSING_LEVEL, unknownMemberName, hierarchyWithoutLevel);
    }
  }

  /**
   * Sets the rollup hierarchy of measures whose aggregation type requires one. An explicit name is
   * parsed and looked up in the cube. A hierarchy is accepted and checked for unary operators; an
   * MDX null, another entity type or a parse failure records an error. When no name is given, the
   * cube's default time hierarchy is used, and an error is recorded if the cube has none.
   */
  private static void addRollupHierarchyToMeasures(OlapBuilderContext context, final OlapEngineRequestContext requestContext, final OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDefinition, final OlapSchema schema, final Map<IOlapBuilderCubeDef, OlapRegularCube> cubesByDefinitions) {
    final OlapRoleSchemaPermissions schemaFullControlPermissions = schema.getFullControlPermissions();
    onAllMeasures(errorManager, schemaDefinition, new MeasureProcessor() {
      @Override
      public void onMeasure(final IOlapBuilderSchemaDef schemaDefinition, final IOlapBuilderCubeDef cubeDefinition, final IOlapBuilderBaseFactsDef factsDefinition, final IOlapBuilderMeasureDef measureDefinition) {
        OlapCube cube = cubesByDefinitions.get(cubeDefinition);
        OlapAggregationType atype = measureDefinition.getAggregationType();
        String rollupHierarchyName = measureDefinition.getRollupHierarchy();
        if (atype.isRollupHierarchyRequired()) { // required
          OlapMeasureMember measure = cube.lookupMeasureByName(nameContext, measureDefinition.getName());
          if ((measure != null) && !CdStringUtils.isNullOrBlank(rollupHierarchyName)) {
            try { // parsing the MDX identifier
              OlapEntityIdentifier identifier = MdxParserIdentifierHelper.parseIdentifierX(rollupHierarchyName, "rollup hierarchy (" + measureDefinition.getName() + "/" + atype.getFriendlyName() + ")");
              OlapEntity entity = cube.lookupEntityByMdxIdentifier(nameContext, schemaFullControlPermissions, null, null, identifier);
              if (entity instanceof OlapHierarchy) {
                OlapHierarchy hierarchy = (OlapHierarchy) entity;
                measure.setRollupHierarchy(hierarchy);
                checkUnaryOperator(measure, hierarchy);
              } else if (entity.isMdxNull()) {
                errorManager.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_NOT_FOUND, rollupHierarchyName, measureDefinition.getName());
              } else {
                errorManager.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_UNEXPECTED_TYPE, rollupHierarchyName, measureDefinition.getName(), entity.getFriendlyTypeName());
              }
            } catch (final CdMdxException ex) {
              errorManager.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR, measureDefinition.getName(), rollupHierarchyName, ex.getError());
            }
          } else {
            OlapHierarchy defaultTimeHierarchy = cube.getDefaultTimeHierarchy(schemaFullControlPermissions);
            if (defaultTimeHierarchy == null) {
              errorManager.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_DEFAULT_TIME_HIERARCHY_MISSING, measureDefinition.getName(), atype.getFriendlyName());
            }
            measure.setRollupHierarchy(defaultTimeHierarchy);
          }
        }
      }

      // Applies only to measures using UNARY_OPERATOR. The check passes when any level of the
      // hierarchy defines an "@UO" member property, when the hierarchy has no members, or when its
      // only member is null or the All member. Example: a hierarchy holding All plus three members
      // and no "@UO" property records an error.
      private void checkUnaryOperator(OlapMeasureMember measure, OlapHierarchy hierarchy) {
        if (measure.getHierarchyAggregationType() == OlapAggregationType.UNARY_OPERATOR) {
          for (OlapLevel level : hierarchy.getLevels()) {
            for (OlapUserDefinedMemberProperty property : level.getMemberProperties(null)) {
              if ("@UO".equals(property.getName())) {
                return;
              }
            }
          }
          if (hierarchy.getMemberCount() == 0) {
            return;
          }
          if (hierarchy.getMemberCount() == 1) {
            OlapTupleSet<OlapMember> members = hierarchy.getMembers();
            OlapMember member = members._getSlow(0);
            if ((member == null) || member.isAll()) {
              return;
            }
          }
          errorManager.addError(
                  OlapBuilderErrorCode.MEASURE_ROLLUP_UNARY_OPERATOR_MISSING_PROPERTY,
                  hierarchy.getUniqueName(nameContext),
                  measure.getName(nameContext),
                  "@UO");
        }
      }
    });
  }

  /**
   * Builds the validation context from the request: the license flags, the restore and offline
   * modes, the Java view compilation mode, the properties, the engine's functions and a snapshot
   * of the schema functions. It shares the caller's connection pool and error manager.
   */
  private static IOlapBuilderSchemaDef validate(OlapEngineRequestContext requestContext, IOlapEngineLoadSchemaParams params, OlapProperties properties, OlapFunctionRepository functionRepository, OlapBuilderErrorManager errorManager, OlapBuilderConnectionPool connectionPool, IOlapBuilderSchemaDefFactory factory) {
    OlapEngineApplicationContext applicationContext = requestContext.getApplicationContext();
    OlapEngineComponent olapEngine = applicationContext.getOlapEngineComponent();
    OlapSchemaFunctionRepository schemaFunctionRepository = new OlapSchemaFunctionRepository(functionRepository);
    OlapBuilderValidationContext context = new OlapBuilderValidationContext(
            requestContext.asRuntimeContext(),
            new OlapBuilderJavaViewCompilationContext(properties.getJavaViewCompilationMode(), OlapBuilderJavaViewUsage.OTHERS),
            params.isRestoreActivated(),
            params.getOfflineMode(),
            requestContext.isPerspectivesLicensed(),
            requestContext.isTablePartitioningLicensed(),
            requestContext.isFactsPartitioningLicensed(),
            requestContext.isJavaMdxNativesActivated(),
            properties,
            olapEngine.getFunctionRepository(),
            schemaFunctionRepository.createSnapshot(),
            requestContext.getOlapEngineComponent().getModuleMethodsRepository(),
            connectionPool,
            errorManager);
    return validate(context, factory);
  }

  /**
   * Creates the definition, attaches it to the validation context and fills in missing XML files
   * on the data sources, then runs the schema validator. The definition is returned even when
   * errors were recorded; callers check the error manager. Listeners are cleared before validation
   * and again on every exit.
   */
  public static IOlapBuilderSchemaDef validate(OlapBuilderValidationContext context, IOlapBuilderSchemaDefFactory factory) {
    IOlapBuilderSchemaDef schemaDef = factory.createSchemaDefinition(context.asRuntimeContext(), context.getConnectionPool(), context.getErrorManager());
    context.setSchemaDef(schemaDef);
    try {
      setUpXMLFilesToDataSources(schemaDef, factory);
      removeAllListeners(schemaDef);
      OlapBuilderSchemaValidator validator = new OlapBuilderSchemaValidator(OlapLoggers.BUILDER);
      validator.validate(context, null, schemaDef);
      return schemaDef;
    } finally {
      removeAllListeners(schemaDef);
    }
  }

  /**
   * Data sources that can be serialized to XML, and that have no XML file yet, receive the
   * factory's file. A file already set is kept, and nothing changes when the factory has no file.
   */
  private static void setUpXMLFilesToDataSources(IOlapBuilderSchemaDef schemaDef, IOlapBuilderSchemaDefFactory schemaDefFactory) {
    File xmlFile = schemaDefFactory.getXmlFile();
    if (xmlFile != null) {
      onAllDataSources(schemaDef, new CdAction<IOlapBuilderDataSource>() {
        @Override
        public void apply(IOlapBuilderDataSource dataSource) {
          if ((dataSource instanceof CdXmlSerializable)) {
            CdXmlSerializable xmlSerializable = (CdXmlSerializable) dataSource;
            if (xmlSerializable.getXmlFile() == null) {
              xmlSerializable.setXmlFile(xmlFile);
            }
          }
        }
      });
    }
  }


  @Nullable
  private static OlapEngineMdxScriptExecutionInfo addScriptPhaseI(final OlapBuilderContext context, final OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDef,
          final OlapEngineMdxHelper mdxHelper,
          final OlapSchema schema) {
    context.onProgressPhase("scriptStartedPhaseI");
    // A one-element array lets the lambda pass the phase II info out, since a lambda cannot assign
    // a local variable.
    final OlapEngineMdxScriptExecutionInfo[] phaseII = new OlapEngineMdxScriptExecutionInfo[1];
    final IOlapBuilderScriptDef script = schemaDef.getScript();
    OlapBuilderErrorManagerHelper.performValidation(errorManager, () -> {
      try {
        String scriptName = schema.getName() + "." + script.getName();
        String mdx = script.getContent();
        OlapEngineMdxScriptCompilationInfo compilationInfo = mdxHelper.compileMdxScript(schema.getName(), scriptName, mdx, scriptName);
        OlapResScriptDataSet result;
        OlapResScriptDataSet compilationResult = compilationInfo.getResult();
        if (compilationResult != null) {
          result = compilationResult;
        } else {
          OlapEngineMdxScriptExecutionInfo executionInfo = compilationInfo.asExecutionInfo();
          OlapEngineMdxScriptExecutionInfo phaseI = executionInfo.asBuilderPhaseI();
          phaseII[0] = executionInfo.asBuilderPhaseII();
          result = mdxHelper.executeMdxScriptForBuilder(phaseI, schema, true);
        }
        if (result.isError()) {
          ICdException error = result.getError();
          OlapBuilderError builderError = new OlapBuilderError(error.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
          errorManager.addErrorWithContextual(script, builderError);
        } else {
          List<OlapResStatementDataSet> statementResults = result.getStatementResults();
          for (OlapResStatementDataSet statementResult : statementResults) {
            if (statementResult.isError()) {
              ICdException error = statementResult.getException();
              OlapBuilderError builderError = new OlapBuilderError(error.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
              errorManager.addErrorWithContextual(script, builderError);
            }
          }
        }
      } catch (OlapEvaluationException ex) {
        OlapBuilderError builderError = new OlapBuilderError(ex.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
        errorManager.addErrorWithContextual(script, builderError);
      } finally {
        // The completion phase is reported even when compilation or execution throws, so progress
        // listeners always see a matching start and end.
        context.onProgressPhase("scriptCompletedPhaseI");
      }
    }, script);
    return phaseII[0];
  }

  /**
   * Runs the phase II part kept from addScriptPhaseI against the activated schema. Errors are
   * recorded against the script in the same way as in phase I, and the phase start and end are
   * reported to progress listeners.
   */
  private static void addScriptsPhaseII(final OlapBuilderContext context, final OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDef,
          final OlapEngineMdxHelper mdxHelper,
          final OlapSchema schema,
          final OlapEngineMdxScriptExecutionInfo scriptPhaseII) {
    context.onProgressPhase("scriptStartedPhaseII");
    final IOlapBuilderScriptDef script = schemaDef.getScript();
    OlapBuilderErrorManagerHelper.performValidation(errorManager, () -> {
      try {
        OlapResScriptDataSet result = mdxHelper.executeMdxScriptForBuilder(scriptPhaseII, schema, false);
        if (result.isError()) {
          ICdException error = result.getError();
          OlapBuilderError builderError = new OlapBuilderError(error.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
          errorManager.addErrorWithContextual(script, builderError);
        } else {
          List<OlapResStatementDataSet> statementResults = result.getStatementResults();
          for (OlapResStatementDataSet statementResult : statementResults) {
            if (statementResult.isError()) {
              ICdException error = statementResult.getException();
              OlapBuilderError builderError = new OlapBuilderError(error.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
              errorManager.addErrorWithContextual(script, builderError);
            }
          }
        }
      } catch (OlapEvaluationException ex) {
        OlapBuilderError builderError = new OlapBuilderError(ex.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
        errorManager.addErrorWithContextual(script, builderError);
      } finally {
        context.onProgressPhase("scriptCompletedPhaseII");
      }
    }, script);
  }

  /**
   * Each schema dimension checks its own consistency and records any problem in the error manager.
   */
  private static void validationDimensionsConsistency(OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDef, Map<IOlapBuilderCubeDef, OlapRegularCube> cubeMap, Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions) {
    onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
      @Override
      public void apply(IOlapBuilderCubeDef cubeDefinition) {
        OlapRegularCube cube = cubeMap.get(cubeDefinition);
        for (OlapDimension dimension : cube.getDimensions()) {
        }
      }
    });
    for (OlapDimension dimension : allSchemaDimensions.values()) {
      dimension.validateConsistency(errorManager);
    }
  }

  /**
   * Adds the dimensions in map order, which for a LinkedHashMap built by setupDimensionsMap is
   * definition order.
   */
  private static void addSchemaDimensionsToSchema(Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions, OlapSchema schema) {
    for (OlapDimension dimension : allSchemaDimensions.values()) {
      schema.addDimension(dimension);
    }
  }

  /**
   * Returns the dimension definitions in the order the schema lists them; no sorting is done here.
   */
  private static List<IOlapBuilderDimensionDef> sortedDimensionDefinitions(IOlapBuilderSchemaDef schemaDef) {
    List<IOlapBuilderDimensionDef> dimensions = new ArrayList<>();
    onAllDimensions(schemaDef, new DimensionProcessor() {
      @Override
      public void onDimension(IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension) {
        dimensions.add(dimension);
      }
    });
    return dimensions;
  }

  /**
   * Returns the cube definitions in the order the schema lists them; no sorting is done here.
   */
  private static List<IOlapBuilderCubeDef> sortedCubeDefinitions(IOlapBuilderSchemaDef schemaDef) {
    List<IOlapBuilderCubeDef> cubes = new ArrayList<>();
    onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
      @Override
      public void apply(IOlapBuilderCubeDef cubeDef) {
        cubes.add(cubeDef);
      }
    });
    return cubes;
  }

  /**
   * Creates one OlapDimension per definition, each taking the next schema dimension index. Example
   * with the counter at 0 and definitions Time then Geo: Time gets 0 and Geo gets 1. The
   * LinkedHashMap keeps that order for the callers that iterate it.
   */
  private static Map<IOlapBuilderDimensionDef, OlapDimension> setupDimensionsMap(
          List<IOlapBuilderDimensionDef> sortedDimensionDefinitions, OlapSchema schema, IOlapFactListFactory listFactory) {
    Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions = new LinkedHashMap<>();
    OlapDimensionFactory dimFactory = OlapDimensionFactory.getInstance();
    for (IOlapBuilderDimensionDef definition : sortedDimensionDefinitions) {
      int dimensionIndex = schema.getNextDimensionIndexAndIncrement();
      OlapDimension dimension = dimFactory.create(schema, listFactory, definition, dimensionIndex);
      allSchemaDimensions.put(definition, dimension);
    }
    return allSchemaDimensions;
  }

  /**
   * Detaches every listener and row filter from all data tables, from all dimension data views and
   * from all schema views. The build calls this between stages so that each table pass feeds only
   * the builders attached for it.
   */
  public static void removeAllListeners(IOlapBuilderSchemaDef schemaDef) {
    onAllDataTables(schemaDef, new CdAction<IOlapBuilderDataTableDef>() {
      @Override
      public void apply(IOlapBuilderDataTableDef table) {
        table.clearAllListeners();
        table.clearAllRowFilters();  // under-listener first
      }
    });
    onAllDimensions(schemaDef, new DimensionProcessor() {
      @Override
      public void onDimension(IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension) {
        IOlapBuilderTabularDataDef dataView = dimension.getDataView();
        if (dataView != null) {
          dataView.clearAllListeners();
          dataView.clearAllRowFilters(); // under-listener first
        }
      }
    });
    removeAllViewListeners(schemaDef);
  }

  private static void removeAllViewListeners(IOlapBuilderSchemaDef schemaDef) {
    for (IOlapBuilderDataViewDef viewDef : schemaDef.getViews()) {
      viewDef.clearAllListeners();
      viewDef.clearAllRowFilters(); // under-listener first
    }
  }

  /**
   * Resolves view columns for the UI on a best-effort basis, for the requested view and every view
   * beneath it, or for all views when none is requested. With validationError false, problems only
   * lead to an early return or a log entry. With true, reference errors are thrown as
   * OlapBuilderErrorsException, and unexpected runtime exceptions are rethrown after logging.
   */
  public static void solveViewsColumnsBestEffortUI(final boolean validationError, IOlapBuilderSchemaDef schemaDef, @Nullable IOlapBuilderDataViewDef requestedView) throws OlapBuilderErrorsException {
    try {
      removeAllListeners(schemaDef);
      Set<IOlapBuilderDataViewDef> views = getAndCheckViewsForRequestedView(validationError, schemaDef, requestedView);
      // The set is empty when the schema has no views, or when the retained views had errors and
      // errors are not being raised.
      if (views.isEmpty()) {
        return;
      }
      final OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(false); // not validating
      final OlapBuilderReferenceSolver refSolver = createReferenceSolver(errorManager, schemaDef);
      doSolveViewsReferences(errorManager, refSolver, views);
      if (validationError && errorManager.hasErrors()) {
        throw new OlapBuilderErrorsException(errorManager.getErrors());
      }
    } catch (RuntimeException ex) {
      OlapLoggers.BUILDER.error("[view] solveViewsColumnsBestEffortUI() : unexpected error : " + ex.getMessage(), ex);
      if (validationError) {
        throw ex;
      }
    }
  }

  /**
   * Solves each view's direct references with its own error manager, so every error stays tied to
   * its view. It keeps the requested view plus all views beneath it, or every view when none is
   * requested, and looks only at the errors of those views. Example: V1 reads V2 and V3 is broken;
   * asking for V1 ignores V3's errors and returns {V1, V2}.
   */
  private static Set<IOlapBuilderDataViewDef> getAndCheckViewsForRequestedView(boolean validationError, IOlapBuilderSchemaDef schemaDef, @Nullable IOlapBuilderDataViewDef requestedView) {
    // validating: getting all errors
    Map<IOlapBuilderDataViewDef, OlapBuilderErrorManager> viewsOnError = new HashMap<>();
    for (IOlapBuilderDataViewDef viewDef : schemaDef.getViews()) {
      final OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(false); // not validating
      final OlapBuilderReferenceSolver refSolver = createReferenceSolver(errorManager, schemaDef);
      viewDef.solveDirectReferences(refSolver);
      if (errorManager.hasErrors()) {
        viewsOnError.put(viewDef, errorManager);
      }
    }
    // retaining only underlyings for requested view
    Set<IOlapBuilderDataViewDef> views = new HashSet<>();
    if (requestedView == null) {
      views.addAll(schemaDef.getViews());
    } else {
      views.add(requestedView);
      OlapBuilderViewCycleDetector cycleDetector = new OlapBuilderViewCycleDetector();
      addAllUnderlyings(cycleDetector, views, requestedView);
    }
    // taking the errors only for retained views
    List<OlapContextualError> errors = new ArrayList<>();
    for (IOlapBuilderDataViewDef view : views) {
      OlapBuilderErrorManager errorManager = viewsOnError.get(view);
      if (errorManager != null) {
        errors.addAll(errorManager.getErrors());
      }
    }
    // performing actions on the views errors
    if (!errors.isEmpty()) {
      if (validationError) {
        throw new OlapBuilderErrorsException(errors);
      }
      return Collections.emptySet();
    } else {
      return views;
    }
  }

  /**
   * Solves references for every view of the schema definition.
   */
  public static void solveViewsReferences(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver, IOlapBuilderSchemaDef schemaDef) {
    List<IOlapBuilderDataViewDef> views = schemaDef.getViews();
    doSolveViewsReferences(errorManager, referenceSolver, views);
  }

  /**
   * Runs the reference stages for all views, one stage at a time, each finishing for every view
   * before the next starts: start, solve references, set up selected columns, and record
   * dependencies in a graph. The graph's topological order sets each table's or view's depth. A
   * cycle records a DATA_VIEW_CYCLE error and skips the final stage.
   */
  public static void doSolveViewsReferences(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver, Collection<IOlapBuilderDataViewDef> views) {
    for (IOlapBuilderDataViewDef view : views) {
      view.onReferenceStarted();
    }
    // solving references
    for (IOlapBuilderDataViewDef view : views) {
      errorManager.pushContext(view);
      try {
        view.solveReferences(referenceSolver, new OlapBuilderViewCycleDetector());
      } finally {
        errorManager.popContext();
      }
    }

    for (IOlapBuilderDataViewDef view : views) {
      // solving columns for references
      view.setupSelectedColumns(errorManager, referenceSolver, new OlapBuilderViewCycleDetector());
    }
    // solving reference natures (and dependencies) + setting the depth of views in views (will compute because checking dependencies) --> fixing-up depth of fields
    CdSortingGraph<IOlapBuilderTabularDataDef> graph = new CdSortingGraph<>();
    for (IOlapBuilderDataViewDef view : views) {
      view.onReferenceSolved(errorManager, graph);
    }
    // views dependencies resolving
    try {
      Map<IOlapBuilderTabularDataDef, Integer> order = graph.solveOrder();
      order.forEach(IOlapBuilderTabularDataDef::setDepth);
    } catch (CdSortingGraph.GraphCycleException e) {
      errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_CYCLE, "", e.getMessage());
      return; // stopping here
    }
    // final solving
    for (IOlapBuilderDataViewDef view : views) {
      view.onReferenceSolvedFinished(errorManager);
    }
  }

  /**
   * Walks the views under the given one recursively, adding each to the set. A single cycle
   * detector is shared by the whole walk, and a cycle becomes a DATA_VIEW_CYCLE builder error
   * naming the view. Underlyings that are plain tables are not followed.
   */
  private static void addAllUnderlyings(OlapBuilderViewCycleDetector cycleDetector, Set<IOlapBuilderDataViewDef> views, IOlapBuilderDataViewDef view) {
    try {
      cycleDetector.add(view);
    } catch (OlapBuilderViewCycleDetector.CycleError error) {  // require to stop here to avoid infinite loop
      OlapLoggers.BUILDER.error("getUnderlyingTables() : cycle in view : " + error.cycle(), error);
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_VIEW_CYCLE, view.getName(), error.cycle());
    }
    for (IOlapBuilderTabularDataDef underlyingTable : view.getDirectUnderlyings()) {
      if (underlyingTable instanceof IOlapBuilderDataViewDef) {
        IOlapBuilderDataViewDef underlyingView = (IOlapBuilderDataViewDef) underlyingTable;
        views.add(underlyingView);
        addAllUnderlyings(cycleDetector, views, underlyingView);
      }
    }
  }

  /**
   * Solves every reference in the definition in order: views, then perspectives, dimensions,
   * facts, localization and colors. Dimension and fact failures go through performValidation with
   * the cube as context, and for dimensions that cube is always null because onAllDimensions
   * passes none.
   */
  public static void solveReferences(final OlapBuilderErrorManager errorManager, final IOlapBuilderSchemaDef schemaDef, final OlapBuilderReferenceSolver referenceSolver) {
    solveViewsReferences(errorManager, referenceSolver, schemaDef);
    onAllPerspectives(schemaDef, new PerspectiveProcessor() {
      @Override
      public void onPerspective(final IOlapBuilderPerspectiveDef perspectiveDef) {
        perspectiveDef.solveReference(referenceSolver, null);
      }
    });
    onAllDimensions(schemaDef, new DimensionProcessor() {
      @Override
      public void onDimension(final IOlapBuilderCubeDef cube, final IOlapBuilderDimensionDef dimension) {
        OlapBuilderErrorManagerHelper.performValidation(errorManager, () -> referenceSolver.solveReference(dimension, null), cube);
      }
    });
    onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
      @Override
      public void onFact(final IOlapBuilderCubeDef cube, final IOlapBuilderBaseFactsDef fact) {
        OlapBuilderErrorManagerHelper.performValidation(errorManager, () -> fact.solveReference(referenceSolver), cube, fact);
      }
    });
    IOlapBuilderLocalizationDef localization = schemaDef.getLocalization();
    if (localization != null) {
      localization.solveReference(referenceSolver, null);
    }
    IOlapBuilderColorsDef colors = schemaDef.getColors();
    if (colors != null) {
      colors.solveReference(referenceSolver, null);
    }
  }

  /**
   * Registers with a new solver everything a reference can point to: cubes, every data source
   * table, every transient view and every dimension. Schema views are registered only for column
   * setup.
   */
  public static OlapBuilderReferenceSolver createReferenceSolver(final OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDef) {
    final OlapBuilderReferenceSolver referenceSolver = new OlapBuilderReferenceSolver(errorManager);
    onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
      @Override
      public void apply(IOlapBuilderCubeDef cubeDef) {
        referenceSolver.add(cubeDef);
      }
    });
    onAllDataSources(schemaDef, new CdAction<IOlapBuilderDataSource>() {
      @Override
      public void apply(IOlapBuilderDataSource item) {
        List<OlapBuilderBaseDataTable<? extends IOlapBuilderConnection>> tables = item.getTables();
        int size = tables.size();
        for (int ii = 0; ii < size; ii++) {
          OlapBuilderBaseDataTable table = tables.get(ii);
          // Each table gets a back-link to its data source, which getDataSource later returns, for
          // example in addTableToCachedTables.
          table.setDataSource(item);
          referenceSolver.add(table);
        }
        List<IOlapBuilderTabularDataDef> tViews = item.getTransientViews();
        for (IOlapBuilderTabularDataDef tView : tViews) {
          referenceSolver.add(tView);
        }
      }
    });
    List<IOlapBuilderDataViewDef> pViews = schemaDef.getViews();
    for (IOlapBuilderDataViewDef pView : pViews) {
      referenceSolver.addForColumnsSetup(pView); // just adding for columns setup
    }
    onAllDimensions(schemaDef, new DimensionProcessor() {
      @Override
      public void onDimension(IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension) {
        referenceSolver.add(dimension);
      }
    });
    return referenceSolver;
  }

  /**
   * Collects the underlying tables of every dimension view and reads them with POST_ORDER
   * scheduling. Each dimension is then finished and reported to the context. The progress end
   * events fire even on failure. The listeners and row filters of the processed tables are cleared
   * only after success.
   */
  private static void processDataToBuildDimensions(final OlapBuilderContext context, OlapBuilderErrorManager errorManager, final IOlapBuilderSchemaDef schemaDef, final OlapBuilderConnectionPool connectionPool, final Map<IOlapBuilderDimensionDef, OlapDimension> defDimensionsMap) {
    List<IOlapBuilderDataTableDef> allTables = new CdSetList<>();
    final Set<IOlapBuilderDimensionDef> allDimensions = new HashSet<>();
    onAllDimensions(schemaDef, new DimensionProcessor() {
      @Override
      public void onDimension(IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimensionDef) {
        CdSetList<IOlapBuilderDataTableDef> dataTables = dimensionDef.getDataView().getUnderlyingTables();
        allTables.addAll(dataTables);
        allDimensions.add(dimensionDef);
      }
    });
    context.onProgressPhase("dimensionProcessingStarted");
    context.onProgressEvent("dimensionProcessingStarted");
    try {
      OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
      OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, allTables);
      onDimensionFinishLoad(context, errorManager, defDimensionsMap, allDimensions);
      context.onAllDimensionsProcessingCompleted();
    } finally {
      context.onProgressPhase("dimensionProcessingDone");
      context.onProgressEvent("dimensionProcessingDone");
    }
    for (IOlapBuilderDataTableDef table : allTables) {
      table.clearAllListeners();
      table.clearAllRowFilters(); // under-listeners first
    }
  }

  /**
   * Unknown and default members are set only outside the BUILDING_SCHEMA phase, so an incremental
   * rebuild keeps the existing ones. Every dimension is still reported as completed. The
   * definitions come from a HashSet, so the order of these calls is not the definition order.
   */
  private static void onDimensionFinishLoad(OlapBuilderContext context, OlapBuilderErrorManager errorManager, Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions, Set<IOlapBuilderDimensionDef> dimensionDefs) {
    for (IOlapBuilderDimensionDef dimensionDef : dimensionDefs) {
      if (context.incrLoadPhase() != IncrLoadPhase.BUILDING_SCHEMA) {
        addUnknownMemberToDimension(context, errorManager, dimensionDef, allSchemaDimensions);
        setDefaultMember(context, errorManager, dimensionDef, allSchemaDimensions);
      }
      OlapDimension dimension = allSchemaDimensions.get(dimensionDef);
      context.onDimensionProcessingCompleted(dimension);
    }
  }

  /**
   * Reads or restores the fact rows. Fact tables come from the underlying tables of every fact
   * view, and every listener on them must be a fact builder. Unresolved rows are replayed first
   * when a builder map is given. A restore of a full load takes facts, save points and unresolved
   * rows from the restored state instead of reading the tables; otherwise the tables are read with
   * PARTITION scheduling. The fact-processing flag is cleared on every exit.
   */
  private static void processFacts(
          final OlapBuilderContext context,
          final IOlapBuilderSchemaDef schemaDef,
          final OlapSchema schema,
          final OlapBuilderConnectionPool connectionPool,
          @Nullable final Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> factsBuilders) {
    final Logger logger = context.getLoggers().builder();
    logger.info("[facts] processing started");
    CdSetList<IOlapBuilderDataTableDef> factsTables = new CdSetList<>();
    onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
      @Override
      public void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
        factsTables.addAll(fact.getDataView().getUnderlyingTables());
      }
    });
    context.setForFactProcessing(true);
    context.onProgressPhase("factProcessingStarted");
    context.onProgressEvent("factProcessingStarted");
    try {
      for (IOlapBuilderDataTableDef<?> factTable : factsTables) {
        factTable.forEachListener((IOlapBuilderTableListener item) -> {
          if (!item.isForFactBuilding()) {
            throw new RuntimeException("internal error : unexpected fact builder [" + item.getClass().getName() + "]");
          }
        });
      }
      OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION;
      // replaying the previously stored unresolved rows of the facts
      if (factsBuilders != null) {
        processFactsUnresolvedRows(context, schema, connectionPool, processingSchedulingPolicy, factsBuilders);
      }
      // Incremental loads always read the tables, even while restoring. Only a full-load restore
      // takes this path, which re-initializes the fact tables after clearing their listeners.
      if (context.isRestoring() && !context.isIncrLoad()) {
        context.restoreFacts(null);
        context.restoreFactsContent();
        context.restoreIncrLoadSavePoints(allDataTables(schemaDef));
        removeAllListeners(schemaDef);
        for (IOlapBuilderDataTableDef factsTable : factsTables) {
          factsTable.init(context);
        }
        context.restoreCubesUnresolvedRows(factsTables);
      } else {
        OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, factsTables);
      }
    } finally {
      context.setForFactProcessing(false);
      context.onProgressPhase("factProcessingDone");
      context.onProgressEvent("factProcessingDone");
    }
    logger.info("[facts] processing completed");
  }

  /**
   * Replays stored unresolved fact rows. It does nothing unless the manager says replay is needed
   * and rows exist. Each stored set is turned into a table and given the fact builder registered
   * under the same key (cube name, facts name), as built by setupFactsBuilders. A key with no
   * builder stops with an internal error.
   */
  public static void processFactsUnresolvedRows(
          final OlapBuilderContext context,
          final OlapSchema schema,
          final OlapBuilderConnectionPool connectionPool,
          final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
          Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> factsBuilders) {
    Logger logger = context.getLoggers().builder();
    OlapUnresolvedRowsManager manager = schema.getUnresolvedRowsManager();
    if (!manager.requiresCubesRowsProcessing(context)) {
      if (logger.isDebugEnabled()) {
        logger.debug("[u-rows] processing not required");
      }
      return;
    }
    Map<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> allUnresolvedRows = manager.getCubesUnresolvedRowsForProcessing();
    if (allUnresolvedRows.isEmpty()) {
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("[u-rows] processing started");
    }
    try {
      List<IOlapBuilderDataTableDef> factsTables = new ArrayList<>();
      for (Map.Entry<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> entry : allUnresolvedRows.entrySet()) {
        OlapUnresolvedRowsKey key = entry.getKey();
        IncrLoadUnresolvedRows uRows = entry.getValue();
        IOlapBuilderDataTableDef uRowsTable = uRows.asTable();
        IOlapBuilderTableListener facts = factsBuilders.get(key);
        if (facts == null) {
          throw new RuntimeException("internal error: inconsistent unresolved rows processing ( missing facts definition )");
        }
        uRowsTable.addListener(facts);
        factsTables.add(uRowsTable);
        if (logger.isDebugEnabled()) {
          logger.debug("[u-rows] registering facts : " + key.getNameForLogging());
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("[u-rows] starting to replay unresolved rows");
      }
      OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, factsTables);
    } finally {
      if (logger.isDebugEnabled()) {
        logger.debug("[u-rows] processing completed");
      }
    }
  }

  /**
   * Replays stored unresolved many-to-many rows in the same way as the fact replay, but keyed by a
   * string. Each stored set becomes a table with the builder from the map under its key, and a
   * missing builder stops with an internal error.
   */
  public static void processM2MsUnresolvedRows(
          final OlapBuilderContext context,
          final OlapSchema schema,
          final OlapBuilderConnectionPool connectionPool,
          final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
          Map<String, IOlapBuilderTableListener> factsBuilders) {
    OlapUnresolvedRowsManager manager = schema.getUnresolvedRowsManager();
    if (!manager.requiresM2MsRowsProcessing()) {
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[u-rows] m2m processing not required");
      }
      return;
    }
    Map<String, IncrLoadUnresolvedRowsM2Ms> allUnresolvedRows = manager.getM2MsUnresolvedRowsForProcessing();
    if (allUnresolvedRows.isEmpty()) {
      return;
    }
    if (OlapLoggers.BUILDER.isDebugEnabled()) {
      OlapLoggers.BUILDER.debug("[u-rows] m2m processing started");
    }
    try {
      List<IOlapBuilderDataTableDef> factsTables = new ArrayList<>();
      for (Map.Entry<String, IncrLoadUnresolvedRowsM2Ms> entry : allUnresolvedRows.entrySet()) {
        String key = entry.getKey();
        IncrLoadUnresolvedRowsM2Ms uRows = entry.getValue();
        IOlapBuilderDataTableDef uRowsTable = uRows.asTable();
        IOlapBuilderTableListener facts = factsBuilders.get(key);
        if (facts == null) {
          throw new RuntimeException("internal error: inconsistent unresolved rows processing ( missing m2m definition )");
        }
        uRowsTable.addListener(facts);
        factsTables.add(uRowsTable);
        if (OlapLoggers.BUILDER.isDebugEnabled()) {
          OlapLoggers.BUILDER.debug("[u-rows] registering m2m : " + key);
        }
      }
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[u-rows] m2m starting to replay unresolved rows");
      }
      OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, factsTables);
    } finally {
      if (OlapLoggers.BUILDER.isDebugEnabled()) {
        OlapLoggers.BUILDER.debug("[u-rows] m2m processing completed");
      }
    }
  }

  /**
   * Builds bridge and lookup-table data. Outside a restore, each single bridge's table or view
   * gets a bridge listener, each lookup table gets its own listener, all their underlying tables
   * are read with NONE scheduling, and the bridges are saved and their diff committed. During a
   * restore, bridges and many-to-many unresolved rows are restored instead. The many-to-many flag
   * and the progress end events are reset on every exit.
   */
  private static void processManyToManyAndBridges(final OlapBuilderContext context, final IOlapBuilderSchemaDef schemaDef, final OlapBuilderConnectionPool connectionPool) {
    final boolean backuping = context.isBackuping();
    final boolean restoring = context.isRestoring();
    final boolean incrLoad = context.isIncrLoad();
    final Logger logger = context.getLoggers().builder();
    logger.info("[m-2-m] processing started [backup:" + backuping + "] [restore:" + restoring + "] [incr-load:" + incrLoad + "]");
    context.setForMany2ManyProcessing(true);
    context.onProgressPhase("manyToManyProcessingStarted");
    context.onProgressEvent("manyToManyProcessingStarted");
    try {
      boolean processTables = !restoring;
      if (processTables) {
        Map<String, IOlapBuilderTableListener> factsBuilders = new HashMap<>();
        CdSetList<IOlapBuilderDataTableDef> tables = new CdSetList<>();
        Collection<OlapBridgeDef> bridgeResolvers = context.getSchema().getBridgeResolverDefinitions();
        bridgeResolvers.forEach((bridgeResolver) -> {
          bridgeResolver.getSingleBridgeDefs().forEach(bridge -> {
            String tableId = bridge.getTableId();
            IOlapBuilderTabularDataDef tabularData = solveTableOrViewDef(schemaDef, tableId);
            tables.addAll(tabularData.getUnderlyingTables());
            IOlapBuilderTableListener singleBridgeTableListener = context.getSchema().getBridgeTableListenerForBuilding(context, bridge);
            tabularData.addListener(singleBridgeTableListener);
          });
        });
        Collection<OlapLookupTable> lookupTables = context.getSchema().getLookupTables();
        for (OlapLookupTable lookupTable : lookupTables) {
          String tableId = lookupTable.getTableId();
          IOlapBuilderTabularDataDef tabularData = solveTableOrViewDef(schemaDef, tableId);
          logger.info("[lookup-table] adding listener for [" + tabularData.getName() + "]");
          tables.addAll(tabularData.getUnderlyingTables());
          IOlapBuilderTableListener listener = lookupTable.createListener();
          tabularData.addListener(listener);
        }
        // checking that all the listeners are for fact building
        for (IOlapBuilderDataTableDef<?> table : tables) {
          table.forEachListener((IOlapBuilderTableListener item) -> {
            if (!item.isForFactBuilding()) {
              throw new RuntimeException("internal error : unexpected m2m builder [" + item.getClass().getName() + "]");
            }
          });
        }
        OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy = OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;
        // replaying the previously stored unresolved rows of the m2m
        if (!factsBuilders.isEmpty()) {
          processM2MsUnresolvedRows(context, context.getSchema(), connectionPool, processingSchedulingPolicy, factsBuilders);
        }
        OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, tables);
        context.saveBridges();
        context.commitBridgesDiff();
      }
      if (restoring) {
        context.restoreBridges();
        CdSetList<IOlapBuilderDataTableDef> tables = new CdSetList<>();
        context.restoreM2MsUnresolvedRows(tables);
      }
      logger.info("[m-2-m] processing completed");
    } finally {
      context.setForMany2ManyProcessing(false);
      context.onProgressPhase("manyToManyProcessingDone");
      context.onProgressEvent("manyToManyProcessingDone");
    }
  }

  /**
   * Resolves an id to a data table, or to a schema view when no table has that id, so a table wins
   * over a view with the same id. Within each pass a later match overwrites an earlier one. An
   * unknown id is a programming error carrying that id.
   */
  private static IOlapBuilderTabularDataDef solveTableOrViewDef(IOlapBuilderSchemaDef schemaDef, String tableId) {
    MutableObject<IOlapBuilderTabularDataDef> found = new MutableObject<>();
    onAllDataTables(schemaDef, tableDef -> {
      if (tableDef.getId().equals(tableId)) {
        found.setValue(tableDef);
      }
    });
    if (found.get() == null) {
      onAllDataViews(schemaDef, viewDef -> {
        if (viewDef.getId().equals(tableId)) {
          found.setValue(viewDef);
        }
      });
    }
    IOlapBuilderTabularDataDef table = found.get();
    if (table == null) {
      throw new CdShouldNotBeHereProgrammingException(tableId);
    }
    return table;
  }

  /**
   * Visits the schema-level data sources first, then the data sources of every header cube, in
   * cube order.
   */
  private static void onAllDataSources(IOlapBuilderSchemaDef schema, CdAction<IOlapBuilderDataSource> action) {
    CdCollections.apply(schema.getDataSources(), action);
    List<IOlapBuilderCubeDef> cubes = schema.getCubes();
    for (int ii = 0; ii < cubes.size(); ii++) {
      IOlapBuilderCubeDef cubeDef = cubes.get(ii);
      if (cubeDef instanceof IOlapBuilderHeaderCubeDef) {
        CdCollections.apply(((IOlapBuilderHeaderCubeDef) cubeDef).getDataSources(), action);
      }
    }
  }

  /**
   * Returns the tables visited by onAllDataTables as a list, in visit order.
   */
  public static List<IOlapBuilderDataTableDef> allDataTables(IOlapBuilderSchemaDef schema) {
    List<IOlapBuilderDataTableDef> tables = new ArrayList<>();
    onAllDataTables(schema, table -> tables.add(table));
    return tables;
  }
  
  /**
   * Visits only the schema views; transient views of data sources are not included.
   */
  public static void onAllDataViews(IOlapBuilderSchemaDef schema, CdAction<IOlapBuilderTabularDataDef> action) {
    List<IOlapBuilderDataViewDef> views = schema.getViews();
    for (IOlapBuilderDataViewDef view : views) {
      action.apply(view);
    }
  }

  /**
   * Gathers all tables before running the action: those of the schema data sources, those of the
   * header cubes' data sources, and the underlying tables of the schema views. The action
   * therefore runs only after the full traversal.
   */
  public static void onAllDataTables(IOlapBuilderSchemaDef schema, CdAction<IOlapBuilderDataTableDef> action) {
    CdSetList<IOlapBuilderDataTableDef> allTables = new CdSetList<>();
    CdCollections.apply(schema.getDataSources(), dataSource -> {
      onAllDataTables(dataSource, table -> allTables.add(table));
    });
    List<IOlapBuilderCubeDef> cubes = schema.getCubes();
    int size = cubes.size();
    for (int ii = 0; ii < size; ii++) {
      IOlapBuilderCubeDef cubeDef = cubes.get(ii);
      if (cubeDef instanceof IOlapBuilderHeaderCubeDef) {
        CdCollections.apply(((IOlapBuilderHeaderCubeDef) cubeDef).getDataSources(), new CdAction<IOlapBuilderDataSource>() {
          @Override
          public void apply(final IOlapBuilderDataSource dataSource) {
            onAllDataTables(dataSource, table -> allTables.add(table));
          }
        });
      }
    }
    List<IOlapBuilderDataViewDef> views = schema.getViews();
    for (IOlapBuilderDataViewDef view : views) {
      CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
      for (IOlapBuilderDataTableDef table : tables) {
        allTables.add(table);
      }
    }
    for (IOlapBuilderDataTableDef table : allTables) {
      action.apply(table);
    }
  }

  /**
   * For one data source, visits the underlying tables of its transient views before its own
   * tables.
   */
  private static void onAllDataTables(IOlapBuilderDataSource ds, CdAction<IOlapBuilderDataTableDef> action) {
    CdSetList<IOlapBuilderDataTableDef> allTables = new CdSetList<>();
    List<IOlapBuilderDataViewDef> transientViews = ds.getTransientViews();
    for (IOlapBuilderDataViewDef transientView : transientViews) {
      CdSetList<IOlapBuilderDataTableDef> tables = transientView.getUnderlyingTables();
      for (IOlapBuilderDataTableDef table : tables) {
        allTables.add(table);
      }
    }
    List<IOlapBuilderDataTableDef> tables = ds.getTables();
    for (IOlapBuilderDataTableDef table : tables) {
      allTables.add(table);
    }
    for (IOlapBuilderDataTableDef table : allTables) {
      action.apply(table);
    }
  }

  /**
   * Calls the processor for every fact of every cube, in cube order and then fact order. A null
   * processor makes the call visit nothing.
   */
  public static void onAllFactsExcludingM2M(IOlapBuilderSchemaDef schema, @Nullable FactProcessor processor) {
    List<IOlapBuilderCubeDef> cubes = schema.getCubes();
    int size = cubes.size();
    for (int ii = 0; ii < size; ii++) {
      IOlapBuilderCubeDef cube = cubes.get(ii);
      List<IOlapBuilderBaseFactsDef> facts = cube.getFacts();
      int factsSize = facts.size();
      if (processor != null) {
          for (int jj = 0; jj < factsSize; jj++) {
             IOlapBuilderBaseFactsDef factsDef = facts.get(jj);
             processor.onFact(cube, factsDef);
          }
      }
    }
  }

  /**
   * Null-safe: a schema without a perspective list visits nothing.
   */
  private static void onAllPerspectives(IOlapBuilderSchemaDef schema, PerspectiveProcessor processor) {
    List<IOlapBuilderPerspectiveDef> items = schema.getPerspectives();
    if (items != null) {
      int size = items.size();
      for (int ii = 0; ii < size; ii++) {
        IOlapBuilderPerspectiveDef item = items.get(ii);
        processor.onPerspective(item);
      }
    }
  }

  /**
   * Visits the schema-level dimension list. The cube argument passed to the processor is always
   * null.
   */
  private static void onAllDimensions(IOlapBuilderSchemaDef schema, DimensionProcessor processor) {
    List<IOlapBuilderDimensionDef> dimensions = schema.getDimensions();
    if (dimensions != null) {
      int size = dimensions.size();
      for (int ii = 0; ii < size; ii++) {
        IOlapBuilderDimensionDef dimension = dimensions.get(ii);
        processor.onDimension(null, dimension);
      }
    }
  }

  interface PerspectiveProcessor {

    void onPerspective(IOlapBuilderPerspectiveDef perspective);
  }

  interface DimensionProcessor {

    void onDimension(@Nullable IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension);
  }

  public interface FactProcessor {

    void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact);
  }

  /**
   * Called once for each dimension link of a fact, together with the fact and its cube.
   */
  public interface FactLinkProcessor {

    void onLink(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact, IOlapBuilderDataViewLinksDef link);
  }

  interface BridgeProcessor {

    void onBridge(OlapBridgeDef bridge);
  }

  /**
   * Null-safe over the bridge resolver definitions registered on the built schema.
   */
  private static void onAllBridgeResolvers(OlapSchema schema, BridgeProcessor processor) {
    Collection<OlapBridgeDef> bridges = schema.getBridgeResolverDefinitions();
    if (bridges != null) {
      for (OlapBridgeDef bridge : bridges) {
        processor.onBridge(bridge);
      }
    }
  }

  public static void onAllCubes(IOlapBuilderSchemaDef schemaDefinition, CdAction<IOlapBuilderCubeDef> action) {
    CdCollections.apply(schemaDefinition.getCubes(), action);
  }

  /**
   * Visits the defined measures of every fact of every cube, with the cube and the measure pushed
   * as error contexts. Errors recorded by the processor therefore carry both contexts. Both
   * contexts are popped even if the processor throws.
   */
  private static void onAllMeasures(final OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDefinition, MeasureProcessor processor) {
    List<IOlapBuilderCubeDef> cubes = schemaDefinition.getCubes();
    for (IOlapBuilderCubeDef cubeDefinition : cubes) {
      errorManager.pushContext(cubeDefinition);
      try {
        List<IOlapBuilderBaseFactsDef> listFacts = cubeDefinition.getFacts();
        for (IOlapBuilderBaseFactsDef factsDefinition : listFacts) {
          List<IOlapBuilderMeasureDef> list = factsDefinition.getDefinedMeasures();
          for (IOlapBuilderMeasureDef measureDefinition : list) {
            errorManager.pushContext(measureDefinition);
            try {
              processor.onMeasure(schemaDefinition, cubeDefinition, factsDefinition, measureDefinition);
            } finally {
              errorManager.popContext();
            }
          }
        }
      } finally {
        errorManager.popContext();
      }
    }
  }

  interface MeasureProcessor {

    void onMeasure(IOlapBuilderSchemaDef schemaDefinition, IOlapBuilderCubeDef cubeDefinition, IOlapBuilderBaseFactsDef factsDefinition, IOlapBuilderMeasureDef measureDefinition);
  }

  /**
   * Applies buffered incremental data to the live schema. If the save points redefine tables,
   * references are solved again first. Definitions are matched to existing dimensions by name, and
   * builders are attached only to dimensions that change on incremental load. Dimension rows,
   * dynamic hierarchy indexes, bridges and facts are then processed in that order. Stored
   * unresolved rows are replayed through the new fact builders.
   */
  private static void doIncrementalLoad(
          OlapBuilderContext context,
          OlapBuilderErrorManager errorManager,
          final OlapBuilderConnectionPool connectionPool,
          IncrLoadSchemaDef schemaDef,
          final OlapSchema schema,
          final OlapSchemaIncrLoadInfo incrLoadInfo) {
    boolean succeeded = false;
    try {
      context.onBuildStarted();
      if (schema.getIncrementalLoad().redefinesTables()) {
        final OlapBuilderReferenceSolver referenceSolver = createReferenceSolver(errorManager, schemaDef);
        solveReferences(errorManager, schemaDef, referenceSolver);
      }
      removeAllListeners(schemaDef);
      final Map<IOlapBuilderDimensionDef, OlapDimension> dim2odimMap = new LinkedHashMap<>();
      onAllDimensions(schemaDef, new DimensionProcessor() {
        @Override
        public void onDimension(IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension) {
          // The live dimension is found by the definition's name; the map keeps definition order.
          OlapDimension olapDimension = schema.lookupDimensionByName(nameContext, dimension.getName());
          dim2odimMap.put(dimension, olapDimension);
        }
      });
      onAllDimensions(schemaDef, new DimensionProcessor() {
        @Override
        public void onDimension(IOlapBuilderCubeDef cubeDef, IOlapBuilderDimensionDef dimensionDef) {
          if (dimensionDef.changesOnIncrementalLoad()) {
            OlapDimension dimension = getDimension(dimensionDef, dim2odimMap);
            BaseDimensionBuilder builder = dimensionDef.createBuilder(context, dimension);
            IOlapBuilderTabularDataDef dataView = dimensionDef.getDataView();
            dataView.addListener(builder);
            // Besides the builder, the info object listens to the same view; its hasNewMembers
            // result decides the unresolved-rows step below.
            dataView.addListener(incrLoadInfo.asDimensionTableListener());
            onAllFactsExcludingM2M(schemaDef, null);
          }
        }
      });
      processDataToBuildDimensions(context, errorManager, schemaDef, connectionPool, dim2odimMap);
      setupDynHierarchyIndex(context, dim2odimMap);
      Map<IOlapBuilderCubeDef, OlapRegularCube> cubesByDefinitions = setupCubesByDefinitions(schemaDef, schema);
      removeAllListeners(schemaDef);
      // No list or bitmap factories are passed, unlike the full build.
      context.createClusterContext(null, null);
      context.onDimensionChanged(schema);
      // dimension has new members ?
      if (incrLoadInfo.hasNewMembers()) {
        OlapUnresolvedRowsManager manager = schema.getUnresolvedRowsManager();
        manager.onIncrLoadNewMembers();
        schema.requiresLoadSchemaMembersPostProcessing(true);
      }
      processManyToManyAndBridges(context, schemaDef, connectionPool);
      removeAllListeners(schemaDef);
      // The builders returned here are attached to the fact views and also passed on, so
      // processFacts can replay stored unresolved rows through them.
      Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> factsBuilders = setupFactsBuilders(context, schemaDef, cubesByDefinitions);
      processFacts(context, schemaDef, schema, connectionPool, factsBuilders);
      for (OlapCube cube : schema.getCubes()) {
        OlapFactCubeManager cubeFactManager = cube.getCubeFactManager();
        for (OlapFactMeasureGroupBaseManager factBaseManager : cubeFactManager.getFactManagers()) {
          context.onIncrLoadFactsProcessingCompleted(factBaseManager);
        }
      }
      context.onSchemaProcessingCompleted();
      OlapSchemaStatsHolder stats = schema.getStatsHolder();
      stats.onIncrLoadProcessingCompleted(context.getLoggers().builderIncrLoad(), schema);
      succeeded = true;
    } finally {
      context.onSchemaProcessingDone(succeeded);
    }
  }

  /**
   * Maps each cube definition to the live cube of the same name. A missing cube stops with an
   * internal error naming both the cube and the schema.
   */
  public static Map<IOlapBuilderCubeDef, OlapRegularCube> setupCubesByDefinitions(final IOlapBuilderSchemaDef schemaDef, final OlapSchema schema) {
    final Map<IOlapBuilderCubeDef, OlapRegularCube> cubesByDefinitions = new HashMap<>();
    onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
      @Override
      public void apply(IOlapBuilderCubeDef cubeDef) {
        String cubeName = cubeDef.getName();
        OlapRegularCube cube = schema.lookupCubeByName(nameContext, cubeName);
        if (cube == null) {
          throw new RuntimeException("internal error: missing cube [" + cubeName + "] from schema [" + schemaDef.getName() + "]");
        }
        cubesByDefinitions.put(cubeDef, cube);
      }
    });
    return cubesByDefinitions;
  }

  /**
   * Creates a builder for every fact, attaches it to the fact's data view and records it under the
   * key (cube name, facts name). Two facts with the same name in the same cube produce the same
   * key and stop with an internal error.
   */
  public static Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> setupFactsBuilders(
          final OlapBuilderContext context,
          final IOlapBuilderSchemaDef schemaDef,
          final Map<IOlapBuilderCubeDef, OlapRegularCube> cubesByDefinitions) {
    final Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> factsBuilders = new HashMap<>();
    onAllFactsExcludingM2M(schemaDef, (IOlapBuilderCubeDef cubeDef, IOlapBuilderBaseFactsDef factsDef) -> {
      OlapRegularCube cube = cubesByDefinitions.get(cubeDef);
      IOlapBuilderTableListener factsBuilder = factsDef.createFactBuilder(context, cube);
      factsDef.getDataView().addListener(factsBuilder);
      OlapUnresolvedRowsKey uRowsKey = new OlapUnresolvedRowsKey(cube.getNameX(), factsDef.getName());
      if (factsBuilders.get(uRowsKey) != null) {
        throw new RuntimeException("internal error: inconsistent unresolved rows processing");
      }
      factsBuilders.put(uRowsKey, factsBuilder);
    });
    return factsBuilders;
  }

  /**
   * Uses the offline snapshot timestamp when present, otherwise the current time. The same Date
   * object is given to the schema and to every cube.
   */
  public static void setLastDataUpdatedTime(OlapSchema schema) {
    OlapSchemaInformation info = schema.getInformation();
    Date timestamp = info.getOfflineSnapshotTimestamp();
    Date now = (timestamp != null) ? timestamp : new Date();
    schema.setLastDataUpdatedTime(now);
    List<OlapRegularCube> cubes = schema.getCubes();
    for (int ii = 0, size = cubes.size(); ii < size; ii++) {
      OlapRegularCube cube = cubes.get(ii);
      cube.setLastDataUpdatedTime(now);
    }
  }

  /**
   * Logs debug statistics comparing an incremental load with the previous one: member counts per
   * dimension and hierarchy, row, unresolved-row and index counts per fact, and the save points.
   * Nothing is logged unless both statistics exist.
   */
  public static void debugLogIncrLoadDimensionStatistics(Logger logger, String schemaName, @Nullable OlapIncrLoadStats prevStats, @Nullable OlapIncrLoadStats newStats) {
    if ((prevStats == null) || (newStats == null)) {
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Schema Incr. Load Statistics : " + schemaName);
      // dimensions and hierarchies counts
      List<OlapDimensionStats> newDimensionsStats = newStats.getDimensions();
      for (OlapDimensionStats newDimensionStats : newDimensionsStats) {
        String dimensionName = newDimensionStats.getName();
        OlapDimensionStats prevDimensionStats = prevStats.getDimension(dimensionName);
        // A dimension or hierarchy missing from the previous statistics is shown with a previous
        // count of -1, while a missing fact uses 0 for both of its counts.
        long prevMemberCount = (prevDimensionStats != null) ? prevDimensionStats.getMemberCount() : -1;
        long newMemberCount = newDimensionStats.getMemberCount();
        logger.debug("");
        logger.debug("  D : " + dimensionName + " , members : " + CdStringUtils.formatNice(newMemberCount, prevMemberCount));
        // hierarchies
        List<OlapHierarchyStats> newHierarchiesStats = newDimensionStats.getHierarchies();
        for (OlapHierarchyStats newHierarchyStats : newHierarchiesStats) {
          String hierarchyName = newHierarchyStats.getName();
          OlapHierarchyStats prevHierarchyStats = (prevDimensionStats != null) ? prevDimensionStats.getHierarchy(hierarchyName) : null;
          // The base marker comes only from the previous statistics, so a hierarchy with no
          // previous entry is never shown as base.
          boolean base = (prevHierarchyStats != null) && prevHierarchyStats.isBase();
          prevMemberCount = (prevHierarchyStats != null) ? prevHierarchyStats.getMemberCount() : -1;
          newMemberCount = newHierarchyStats.getMemberCount();
          logger.debug("      H : " + hierarchyName + (base ? " (base) " : "") + " : " + CdStringUtils.formatNice(newMemberCount, prevMemberCount) + " members");
        }
      }
      // facts
      logger.debug("");
      List<OlapFactsStats> newFactsStats = newStats.getFacts();
      for (OlapFactsStats newFactsStat : newFactsStats) {
        String factsName = newFactsStat.getName();
        OlapFactsStats prevFactsStats = prevStats.getFacts(factsName);
        long prevURowsCount = (prevFactsStats != null) ? prevFactsStats.getUnresolvedRowCount() : 0;
        long newURowsCount = newFactsStat.getUnresolvedRowCount();
        long prevRowsCount = (prevFactsStats != null) ? prevFactsStats.getRowCount() : 0;
        long newRowsCount = newFactsStat.getRowCount();
        N_FactPageBitmapGutsBitmapCount prevBitmapCount = (prevFactsStats != null) ? prevFactsStats.getBitmapCount() : null;
        N_FactPageBitmapGutsBitmapCount newBitmapCount = newFactsStat.getBitmapCount();
        logger.debug("  F : " + factsName
                + " , u-rows-count : " + CdStringUtils.formatNice(newURowsCount, prevURowsCount)
                + " , rows-count : " + CdStringUtils.formatNice(newRowsCount, prevRowsCount)
                + " , index-count : " + N_FactPageBitmapGutsBitmapCount.formatCount(prevBitmapCount, newBitmapCount));
      }
      // save-points
      logger.debug("");
      List<OlapSavePointStats> savePoints = newStats.getSavePoints();
      if ((savePoints != null) && !savePoints.isEmpty()) {
        for (OlapSavePointStats savePoint : savePoints) {
          logger.debug("  SP : " + savePoint.getTableId() + savePoint.getValue());
        }
      }
      logger.debug("");
    }
  }

}
