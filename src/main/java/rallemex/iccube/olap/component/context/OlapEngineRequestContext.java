/*
 * Carries the state of one engine request: its identity, locale, role permissions, cancellation
 * status and result-cache eligibility, plus, during schema builds, the loader executors, parsed
 * schema factories and load-phase results. Most queries pass straight through to the owning
 * session context, the application context or the engine component. This object adds
 * request-scoped memoization on top: schema permissions, the request date and time, and schema
 * factories keyed by file path. Every public constructor funnels into one private constructor, and
 * the elevation, impersonation and restore variants copy selected state into a fresh instance that
 * carries different permissions or flags. Builder executors must be set up before they are fetched
 * and released afterwards, and the schema access lock must be set once and then cleared with the
 * same instance.
 */
package rallemex.iccube.olap.component.context;

import rallemex.common.collection.CdCollections;
import rallemex.common.tests.CdTestUtils;
import rallemex.common.utils.CdLocaleUtils;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.iccube.builder.OlapBuilderLoadPartitionsContext;
import rallemex.iccube.builder.OlapBuilderUnloadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.iccube.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskExecutor;
import rallemex.iccube.builder.executor.rowreading.OlapBuilderTableRowReadingTaskExecutor;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.backup.save.M_BackupManager;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.common.IOlapContext;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.OlapEngineResultSerializationConfiguration;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.iccube.olap.component.command.builtin.OlapSchemaLoadStatus;
import rallemex.iccube.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.iccube.olap.component.context.cache.OlapMdxResultCacheInfos;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.iccube.olap.eval.catmember.OlapRequestCategoryMemberManager;
import rallemex.iccube.olap.eval.catmember.OlapSessionCategoryMemberManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStaticTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.select.context.OlapCubeExpressionEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapExpressionEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapFlatAuthorizationExpressionEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapPerspectiveExpressionEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSchemaExpressionEvaluationContext;
import rallemex.iccube.olap.executor.IOlapExecutor;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaDataUpdate;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaInformation;
import rallemex.iccube.olap.schema.stats.OlapSchemaStats;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.common.IOlapProtocol;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.status.IcCubeActiveRequestStatus;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.request.task.IcCubeSchemaAccessLock;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Several fields are atomic, volatile or guarded by a monitor, so they can be read and updated
 * from more than one thread. The plain fields holding builder, load-phase and freeze state have no
 * such guard and are only read and written through their own getters and setters.
 */
public class OlapEngineRequestContext implements IOlapContext {

  /**
   * Source of the user, locale, licence flags, managers and loggers; most getters in this class
   * delegate to it.
   */
  private final OlapEngineSessionContext sessionContext;
  /**
   * Built in the constructor from the resolved locale, so names are handled with the request
   * locale and not the raw constructor argument.
   */
  private final OlapRequestNamesContext namingService;
  private final OlapRequestId requestId;
  private final Locale locale;
  private final CdXmlaCaller caller;
  private final OlapRolePermissions permissions;
  private final OlapRequestCategoryMemberManager categoryMemberManager;
  /**
   * Holds at most one lock. It is set with compare-and-set from null and cleared with
   * compare-and-set from the same instance, so a second set or a clear with another lock throws
   * instead of silently replacing it.
   */
  private final
  AtomicReference<IcCubeSchemaAccessLock> schemaAccessLock =
    new AtomicReference<>();
  /**
   * Starts from the constructor flag and can only be switched to true through
   * doNotUseResultCache(); nothing in this class sets it back to false.
   */
  private final AtomicBoolean doNotUseResultCache;
  /**
   * Stays null until getTodayForRequest hands out a date, then holds that date for
   * getTodayForResultCache.
   */
  private final AtomicReference<LocalDate> todayResultCache;
  /**
   * Keyed by the canonical path of each factory's XML file. A plain HashMap, so every read and
   * write happens inside a synchronized block on the map itself, including the private unmarshall
   * helper, which runs only from such blocks.
   */
  private final
  Map<String, IOlapBuilderSchemaDefFactory> schemaFactoryForLoad =
    new HashMap<>();
  /**
   * Monitor guarding rebuildMdxResultCacheInfos for both its setup and the removal callback that
   * fills it.
   */
  private final Object rebuildMdxResultCacheInfosLOCK = new Object();
  /**
   * Perspective-aware permissions per schema, filled through computeIfAbsent so each schema is
   * computed at most once per context. The permissions never change for an instance, so entries
   * stay valid, and every elevated or impersonated copy starts with empty maps.
   */
  private final
  Map<OlapSchema, IOlapSchemaPermission> cachedSchemaPermissionsWithPerspectives =
    new ConcurrentHashMap<>();
  /**
   * Same memoization as above, but for permissions computed with perspectives ignored.
   */
  private final
  Map<OlapSchema, IOlapSchemaPermission> cachedSchemaPermissionsWithoutPerspectives =
    new ConcurrentHashMap<>();
  /**
   * Created lazily and only once, so every call to now and today within the request sees the same
   * instant.
   */
  private final
  AtomicReference<OlapEngineRequestDateTime> dateTimeREF = new AtomicReference<>();
  @Nullable
  private OlapSchemaInformation loadingSchemaInformation;
  @Nullable
  private OlapBuilderContext builderContext;
  @Nullable
  private OlapBuilderTableRowReadingTaskExecutor builderReadingExecutor;
  @Nullable
  private OlapBuilderTableRowProcessingTaskExecutor builderProcessingExecutor;
  /**
   * Becomes true through deactivateScriptStatementApplied and is never reset here; elevation and
   * impersonation copy the current value.
   */
  private boolean scriptStatementAppliedDeactivated;
  private boolean prepareExecutionMode;
  /**
   * Created on the first getOrCreateLoadEntityContext call from that call's mode; later calls
   * return the same object whatever mode they pass.
   */
  private OlapBuilderLoadEntityContext loadEntityContext;
  private OlapBuilderUnloadEntityContext unloadEntityContext;
  /**
   * Load-phase results recorded by the loader through plain setters; freezeTaskExecutorForSchema
   * and setupRebuildMdxResultCacheInfos branch on loadedSchemaStatusPhaseI.
   */
  private int loadSchemaTask;
  private OlapSchemaLifeCycleStatus loadedSchemaStatusPhaseI;
  private OlapSchema loadedSchemaPhaseI;
  /**
   * When set, getBuilderContext_ returns it in preference to builderContext, and
   * onMdxResultCacheRemoved uses its schema to filter removed results.
   */
  private OlapBuilderContext incrLoadedBuilderContextPhaseI;
  private OlapSchemaIncrLoadInfo incrLoadedInfoPhaseII;
  /**
   * Set only when freezeTaskExecutorForSchema actually froze the task executor;
   * unfreezeTaskExecutorForSchema does nothing while it is null.
   */
  @Nullable
  private String frozenSchema;
  private IOlapContextLoggers loggers;

  /**
   * Request properties written together by setupMdxRequestProperties; volatile so a write is
   * visible to threads reading the getters afterwards.
   */
  private volatile boolean reportingMF;
  @Nullable
  private volatile List<OlapCellProperty> mdxDefaultRequestedCellProperties;
  private volatile boolean forTidyEvaluation;
  @Nullable
  private volatile Integer tidyMaxRowCount;
  /**
   * The three limits below are also passed through the private constructor, so elevated and
   * impersonated copies keep them even though the other volatile properties start at defaults.
   */
  @Nullable
  private volatile Integer mdxCellCountMax;
  @Nullable
  private volatile Integer mdxTimeoutS;
  @Nullable
  private volatile Integer loadTimeoutS;

  /**
   * Looked up lazily from the request status manager by client UUID and kept once found.
   */
  @Nullable
  private volatile IcCubeActiveRequestStatus activeRequestStatus;

  /**
   * Non-null only after setupRebuildMdxResultCacheInfos ran for an incremental load; read and
   * written under rebuildMdxResultCacheInfosLOCK.
   */
  @Nullable
  private OlapMdxResultCacheInfos rebuildMdxResultCacheInfos;

  /**
   * Uses the session's permissions for this request id, the session user's locale, the generic
   * XMLA caller, and no lock, executors or limits.
   */
  public OlapEngineRequestContext(
    OlapEngineSessionContext sessionContext,
    OlapRequestId requestId,
    boolean doNotUseResultCache
  ) {
    this(
      sessionContext,
      requestId,
      null,
      CdXmlaCaller.Generic,
      sessionContext.getUserPermissions(requestId),
      null,
      null,
      null,
      null,
      false,
      false,
      doNotUseResultCache,
      null,
      null,
      null);
  }

  /**
   * Same as the simplest constructor, but with caller-supplied permissions instead of asking the
   * session.
   */
  public OlapEngineRequestContext(
    OlapEngineSessionContext sessionContext,
    OlapRequestId requestId,
    OlapRolePermissions permissions,
    boolean doNotUseResultCache
  ) {
    this(
      sessionContext,
      requestId,
      null,
      CdXmlaCaller.Generic,
      permissions,
      null,
      null,
      null,
      null,
      false,
      false,
      doNotUseResultCache,
      null,
      null,
      null);
  }

  /**
   * Explicit permissions and locale; a null locale falls back to the session user's locale in
   * setupLocale.
   */
  public OlapEngineRequestContext(
    OlapEngineSessionContext sessionContext,
    OlapRequestId requestId,
    OlapRolePermissions permissions,
    @Nullable Locale locale,
    boolean doNotUseResultCache
  ) {
    this(
      sessionContext,
      requestId,
      locale,
      CdXmlaCaller.Generic,
      permissions,
      null,
      null,
      null,
      null,
      false,
      false,
      doNotUseResultCache,
      null,
      null,
      null);
  }

  /**
   * Full public variant that also sets the XMLA caller and prepare-execution mode, which
   * setupRebuildMdxResultCacheInfos checks.
   */
  public OlapEngineRequestContext(
    OlapEngineSessionContext sessionContext,
    OlapRequestId requestId,
    OlapRolePermissions permissions,
    @Nullable Locale locale,
    CdXmlaCaller caller,
    boolean prepareExecutionMode,
    boolean doNotUseResultCache
  ) {
    this(
      sessionContext,
      requestId,
      locale,
      caller,
      permissions,
      null,
      null,
      null,
      null,
      false,
      prepareExecutionMode,
      doNotUseResultCache,
      null,
      null,
      null);
  }

  /**
   * Locale override with permissions still taken from the session for this request id.
   */
  public OlapEngineRequestContext(
    OlapEngineSessionContext sessionContext,
    OlapRequestId requestId,
    @Nullable Locale locale,
    boolean doNotUseResultCache
  ) {
    this(
      sessionContext,
      requestId,
      locale,
      CdXmlaCaller.Generic,
      sessionContext.getUserPermissions(requestId),
      null,
      null,
      null,
      null,
      false,
      false,
      doNotUseResultCache,
      null,
      null,
      null);
  }

  /**
   * The single place where fields are assigned, used by every public constructor and by the copy
   * methods. The locale must be resolved before namingService is built, because the naming context
   * is created from this.locale.
   */
  private OlapEngineRequestContext(
    OlapEngineSessionContext sessionContext,
    OlapRequestId requestId,
    @Nullable Locale locale,
    CdXmlaCaller caller,
    OlapRolePermissions permissions,
    @Nullable OlapSchemaInformation loadingSchemaInformation,
    @Nullable IcCubeSchemaAccessLock schemaAccessLock,
    @Nullable OlapBuilderTableRowReadingTaskExecutor builderReadingExecutor,
    @Nullable OlapBuilderTableRowProcessingTaskExecutor builderProcessingExecutor,
    boolean scriptStatementAppliedDeactivated,
    boolean prepareExecutionMode,
    boolean doNotUseResultCache,
    @Nullable Integer mdxCellCountMax,
    @Nullable Integer mdxTimeoutS,
    @Nullable Integer loadTimeoutS
  ) {
    this.sessionContext = sessionContext;
    this.requestId = requestId;
    this.locale = setupLocale(sessionContext, locale);
    this.caller = caller;
    this.namingService = new OlapRequestNamesContext(this.locale);
    this.permissions = permissions;
    this.loadingSchemaInformation = loadingSchemaInformation;
    // The AtomicReference is a fresh field of this instance, so a copy holds the same lock object
    // but sets and clears it independently of the original.
    this.schemaAccessLock.set(schemaAccessLock);
    this.builderReadingExecutor = builderReadingExecutor;
    this.builderProcessingExecutor = builderProcessingExecutor;
    this.scriptStatementAppliedDeactivated = scriptStatementAppliedDeactivated;
    this.prepareExecutionMode = prepareExecutionMode;
    // Wrapped in an AtomicBoolean so doNotUseResultCache() can flip it from any thread that holds
    // this context.
    this.doNotUseResultCache = new AtomicBoolean(doNotUseResultCache);
    this.todayResultCache = new AtomicReference<>();
    // Receives this context together with the session-wide manager, linking category members
    // defined for the request to those of the session.
    this.categoryMemberManager =
      new OlapRequestCategoryMemberManager(
        this,
        sessionContext.getSessionCategoryMemberManager());
    this.loggers = sessionContext.getLoggers();
    this.mdxCellCountMax = mdxCellCountMax;
    this.mdxTimeoutS = mdxTimeoutS;
    this.loadTimeoutS = loadTimeoutS;
  }

  /**
   * An explicit locale wins; otherwise the session user's locale is used. Example: passing null
   * for a user whose locale is de_DE gives de_DE.
   */
  private static Locale setupLocale(
    OlapEngineSessionContext sessionContext,
    @Nullable Locale locale
  ) {
    if (locale != null) {
      return locale;
    }
    return sessionContext.getUserLocale();
  }

  /**
   * Empty body, so calling it has no effect on this context.
   */
  public void onRequestDone() {
  }

  @Override
  public OlapRequestId getRequestId() {
    return requestId;
  }

  public boolean isSessionLess() {
    return sessionContext.isSessionLess();
  }

  public CdXmlaCaller getXmlaCaller() {
    return caller;
  }

  /**
   * Caches the status only once it is found; while the manager is null or returns null, the lookup
   * is retried on every call.
   */
  @Nullable
  private IcCubeActiveRequestStatus resolveActiveRequestStatus() {
    if (activeRequestStatus == null) {
      IcCubeRequestStatusManager statusManager = getRequestStatusManager();
      if (statusManager != null) {
        activeRequestStatus =
          statusManager.getActiveRequestStatus_(getRequestClientUUID());
      }
    }
    return activeRequestStatus;
  }

  /**
   * Reports false when no active status exists for this request, so a request without a status
   * entry can never be seen as cancelling.
   */
  @Override
  public boolean isCancelling() {
    IcCubeActiveRequestStatus status = resolveActiveRequestStatus();
    if (status != null) {
      return status.isCancelling();
    }
    return false;
  }

  /**
   * No-op when there is no active status; otherwise the status itself decides whether to raise
   * with the given message.
   */
  @Override
  public void assertNotCancelling(String message) {
    IcCubeActiveRequestStatus status = resolveActiveRequestStatus();
    if (status != null) {
      status.assertNotCancelling(message);
    }
  }

  public OlapProperties getOlapEngineProperties() {
    return sessionContext.getOlapEngineProperties();
  }

  public OlapEngineSessionContext getSessionContext() {
    return sessionContext;
  }

  /**
   * Any result that reads the current time depends on when it ran, so the cache flag is switched
   * off before the shared date-time is read.
   */
  public LocalDateTime getNowForRequest() {
    // a result depending on the current time must not be cached
    this.doNotUseResultCache();
    OlapEngineRequestDateTime dateTime = getOrCreateDateTime();
    LocalDateTime now = dateTime.getNow();
    return now;
  }

  /**
   * Unlike getNowForRequest this keeps the result cache usable and instead records the date, which
   * getTodayForResultCache then exposes.
   */
  public LocalDate getTodayForRequest() {
    OlapEngineRequestDateTime dateTime = getOrCreateDateTime();
    LocalDate today = dateTime.getToday();
    addTodayToResultCache(today);
    return today;
  }

  @Nullable
  public LocalDate getTodayForResultCache() {
    return todayResultCache.get();
  }

  /**
   * Lock-free lazy creation. If two threads race, the one whose compareAndSet fails drops its own
   * instance and returns the winner's, so both see the same now and today.
   */
  private OlapEngineRequestDateTime getOrCreateDateTime() {
    OlapEngineRequestDateTime dateTime  = dateTimeREF.get();
    if (dateTime == null) {
      dateTime = new OlapEngineRequestDateTime();
      if (!dateTimeREF.compareAndSet(null, dateTime)) {
        dateTime = dateTimeREF.get();
      }
    }
    return dateTime;
  }

  /**
   * One-way switch; there is no way back to cache use on this instance.
   */
  public void doNotUseResultCache() {
    doNotUseResultCache.set(true);
  }

  private void addTodayToResultCache(LocalDate date) {
    todayResultCache.set(date);
  }

  /**
   * A cancelled request never stores its result, and it records a request detail plus a debug log
   * saying so. Otherwise caching needs all three: the flag still false, no session set and no
   * session category hierarchy on the schema, since those make the result depend on this session.
   */
  public boolean canUseResultCache(OlapSchema schema) {
    if (isCancelling()) {
      onDetailAdded(
        "MDX (cache)",
        "Result NOT stored into cache (CANCELLED)");
      if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
        OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug(
          "[result-cache] MDX "
            + getRequestId().getId()
            + " result NOT stored into cache (CANCELLED)");
      }
      return false;
    }
    return !doNotUseResultCache.get() &&
           !hasSessionSet(schema) &&
           !hasSessionCategory(schema);
  }

  /**
   * Session-defined sets make a result specific to this session, which is why canUseResultCache
   * checks them.
   */
  private boolean hasSessionSet(OlapSchema schema) {
    return sessionContext.hasSessionSet(schema);
  }

  /**
   * Checks the session-level category manager, not the request-level one held in
   * categoryMemberManager.
   */
  private boolean hasSessionCategory(OlapSchema schema) {
    return getSessionCategoryMemberManager().hasCategoryHierarchy(schema);
  }

  /**
   * Refuses to run while either executor is still held, so each setup must be paired with
   * releaseBuilderLoadExecutors before the next. Table browsing takes the dedicated browsing
   * executors; otherwise the pool is asked for executors according to the async read and
   * processing licence flags.
   */
  public void setupBuilderLoadExecutors(boolean forTableBrowsing) {
    if (builderReadingExecutor != null) {
      throw new RuntimeException(
        "internal error : multiple builder-reading-executor not expected");
    }
    if (builderProcessingExecutor != null) {
      throw new RuntimeException(
        "internal error : multiple builder-processing-executor not expected");
    }
    OlapEngineComponent engine = getOlapEngineComponent();
    OlapBuilderTableExecutorPool pool =
      engine.getBuilderTableExecutorPool();
    if (forTableBrowsing) {
      builderReadingExecutor =
        pool.getOrCreateTableReadingTaskExecutorForTableBrowsing(getOlapEngineProperties());
      builderProcessingExecutor =
        pool.getOrCreateTableProcessingTaskExecutorForTableBrowsing(getOlapEngineProperties());
    } else {
      builderReadingExecutor =
        pool.getOrCreateTableReadingTaskExecutor(isAsyncLoadReadLicensed(), getOlapEngineProperties());
      builderProcessingExecutor =
        pool.getOrCreateTableProcessingTaskExecutor(isAsyncLoadProcLicensed(), getOlapEngineProperties());
    }
  }

  /**
   * Throws unless setupBuilderLoadExecutors ran first (or a copy inherited the executor); use
   * getBuilderLoadProcessingExecutorX to probe without throwing.
   */
  public OlapBuilderTableRowReadingTaskExecutor getBuilderLoadReadingExecutor() {
    if (builderReadingExecutor == null) {
      throw new RuntimeException("internal error : missing builder-reading-executor");
    }
    return builderReadingExecutor;
  }

  public OlapBuilderTableRowProcessingTaskExecutor getBuilderLoadProcessingExecutor() {
    if (builderProcessingExecutor == null) {
      throw new RuntimeException("internal error : missing builder-processing-executor");
    }
    return builderProcessingExecutor;
  }

  /**
   * Nullable variant of getBuilderLoadProcessingExecutor for callers that must cope with executors
   * not being set up.
   */
  @Nullable
  public OlapBuilderTableRowProcessingTaskExecutor getBuilderLoadProcessingExecutorX() {
    return builderProcessingExecutor;
  }

  /**
   * Must be called with the same forTableBrowsing value as setup so each executor goes back to the
   * pool kind it came from. The fields are cleared afterwards, which lets
   * setupBuilderLoadExecutors run again on this context.
   */
  public void releaseBuilderLoadExecutors(boolean forTableBrowsing) {
    OlapEngineComponent engine = getOlapEngineComponent();
    OlapBuilderTableExecutorPool pool =
      engine.getBuilderTableExecutorPool();
    if (forTableBrowsing) {
      pool.releaseTableReadingTaskExecutorForTableBrowsing(builderReadingExecutor);
      pool.releaseTableProcessingTaskExecutorForTableBrowsing(builderProcessingExecutor);
    } else {
      pool.releaseTableReadingTaskExecutor(builderReadingExecutor);
      pool.releaseTableProcessingTaskExecutor(builderProcessingExecutor);
    }
    builderReadingExecutor = null;
    builderProcessingExecutor = null;
  }

  public OlapRequestCategoryMemberManager getRequestCategoryMemberManager() {
    return categoryMemberManager;
  }

  public OlapSessionCategoryMemberManager getSessionCategoryMemberManager() {
    return sessionContext.getSessionCategoryMemberManager();
  }

  /**
   * The session creates or reuses the manager and receives a runtime view of this request for
   * doing so.
   */
  public M_BackupManager getOrCreateBackupManager() {
    return sessionContext.getOrCreateBackupManager(this.asRuntimeContext());
  }

  public OlapCacheManager getCacheManager() {
    return sessionContext.getCacheManager();
  }

  /**
   * Returns null when the cache manager has result caching disabled for the protocol. Otherwise
   * the key combines role name, request locale, schema and perspective-aware permissions, so two
   * requests differing in any of these get separate caches.
   */
  @Nullable
  public OlapResultCache getOrCreateResultCache(
    IOlapProtocol protocol,
    OlapSchema schema
  ) {
    OlapCacheManager cacheManager = getCacheManager();
    if (!cacheManager.isResultCacheEnabled(protocol)) {
      return null;
    }
    String roleName = getUserRoleName();
    Locale locale = getLocale();
    IOlapSchemaPermission perms = getSchemaPermissions(schema);
    OlapResultCacheKey key =
      new OlapResultCacheKey(roleName, locale, schema, perms);
    return cacheManager.getOrCreateResultCache(this, protocol, key);
  }

  /**
   * Same key as getOrCreateResultCache, but gated by the alerts-specific switch and not by a
   * protocol.
   */
  @Nullable
  public OlapResultCache getOrCreateResultCacheForAlerts(OlapSchema schema) {
    OlapCacheManager cacheManager = getCacheManager();
    if (!cacheManager.isResultCacheEnabledForAlerts()) {
      return null;
    }
    String roleName = getUserRoleName();
    Locale locale = getLocale();
    IOlapSchemaPermission perms = getSchemaPermissions(schema);
    OlapResultCacheKey key =
      new OlapResultCacheKey(roleName, locale, schema, perms);
    return cacheManager.getOrCreateResultCacheForAlerts(this, key);
  }

  public OlapFileCleaner getFileCleaner() {
    return sessionContext.getFileCleaner();
  }

  public OlapMdxExecutors getMdxExecutors() {
    return sessionContext.getMdxExecutors();
  }

  public String getRequestClientUUID() {
    return requestId.getClientUUID();
  }

  public String getUserName() {
    return sessionContext.getUserName();
  }

  public String getUserRoleName() {
    return sessionContext.getUserRoleName();
  }

  @Nullable
  public OlapTenant getUserTenant() {
    return sessionContext.getUserTenant();
  }

  public void resetUserTenant(@Nullable OlapTenant tenant) {
    sessionContext.resetUserTenant(tenant);
  }

  public OlapPrincipal getUser() {
    return sessionContext.getUser();
  }

  /**
   * Builds a new service for the request locale on every call; nothing is cached here.
   */
  public OlapBabylonService getBabylonService() {
    Locale locale = getLocale();
    return new OlapBabylonService(locale);
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * Only fr_CH is remapped: numbers are formatted with the de_CH locale, while every other locale
   * comes back unchanged. Example: fr_CH gives de_CH, fr_FR gives fr_FR.
   */
  public Locale getLocaleForFormattingNumeric(Locale locale) {
    if (locale.getLanguage().equals("fr")
        && locale.getCountry().equals("CH")) {
      return CdLocaleUtils.fromName("de_CH", locale);
    }
    return locale;
  }

  public OlapRolePermissions getCurrentPermissions() {
    return permissions;
  }

  public OlapRoleApplicationPermissions getApplicationPermissions() {
    return permissions.getApplicationPermissions();
  }

  public IOlapSchemasPermission getSchemasPermissions() {
    return permissions.getSchemasPermissions();
  }

  /**
   * Memoized per schema for the lifetime of this context; the third argument true asks for
   * permissions with perspectives applied.
   */
  public IOlapSchemaPermission getSchemaPermissions(OlapSchema schema) {
    return cachedSchemaPermissionsWithPerspectives.computeIfAbsent(
      schema,
      this::doGetSchemaPermissions);
  }

  private IOlapSchemaPermission doGetSchemaPermissions(OlapSchema schema) {
    return getSchemasPermissions().getSchemaPermissions(this, schema, true);
  }

  /**
   * Memoized separately from the perspective-aware map, with the flag false so perspectives are
   * ignored.
   */
  public IOlapSchemaPermission getSchemaPermissionsWithoutPerspective(OlapSchema schema) {
    return cachedSchemaPermissionsWithoutPerspectives.computeIfAbsent(
      schema,
      this::doGetSchemaPermissionsWithoutPerspective);
  }

  private IOlapSchemaPermission doGetSchemaPermissionsWithoutPerspective(OlapSchema schema) {
    return getSchemasPermissions().getSchemaPermissions(this, schema, false);
  }

  /**
   * Returns null both when the cube does not exist and when the current perspective-aware
   * permissions hide it.
   */
  @Nullable
  public OlapCube getCubeByName(
    OlapNameContext nameContext,
    OlapSchema schema,
    String cubeName
  ) {
    IOlapSchemaPermission schemaPermissions = getSchemaPermissions(schema);
    OlapCube cube =
      schema
        .lookupCubeByName(
          schemaPermissions,
          nameContext,
          cubeName);
    return cube;
  }

  /**
   * On a miss, throws CUBE_UNKNOWN naming the cube, the schema and the cubes these permissions can
   * see, each quoted with a single quote. Example: asking for Sales in a schema with visible cubes
   * A and B reports 'A' and 'B' as available.
   */
  public OlapCube getExistingCubeByName(
    OlapNameContext nameContext,
    @Nullable OlapErrorLocation location,
    OlapSchema schema,
    String cubeName
  ) {
    OlapCube cube = getCubeByName(nameContext, schema, cubeName);
    if (cube == null) {
      IOlapSchemaPermission schemaPermissions = getSchemaPermissions(schema);
      String availableCubeNames =
        CdCollections.toString(schema.getCubes(schemaPermissions), "'");
      throw new
        OlapEvaluationException(
        location,
        OlapErrorCode.CUBE_UNKNOWN,
        cubeName,
        schema.getName(),
        availableCubeNames);
    }
    return cube;
  }

  public OlapEngineApplicationContext getApplicationContext() {
    return sessionContext.getApplicationContext();
  }

  public M_LocalCluster getCluster() {
    OlapEngineApplicationContext appContext = getApplicationContext();
    return appContext.getCluster();
  }

  /**
   * A null reference does nothing; otherwise the cluster drops the statement context registered
   * under this session's cluster reference.
   */
  public void deleteMdxStatementContext(@Nullable
                                        S_MdxStatementRequestContextRef mdxStatementContextRef) {
    if (mdxStatementContextRef != null) {
      M_LocalCluster cluster = getCluster();
      S_MdxSessionContextRef sessionContextRef =
        getSessionContext().getClusterContextRef();
      cluster.deleteMdxStatementRequestContext(
        sessionContextRef,
        mdxStatementContextRef);
    }
  }

  public IcCubeRequestStatusManager getRequestStatusManager() {
    return sessionContext.getRequestStatusManager();
  }

  public OlapEngineComponent getOlapEngineComponent() {
    return getApplicationContext().getOlapEngineComponent();
  }

  /**
   * Each setup method wraps the statement context in a new evaluation context of its kind; nothing
   * is cached or shared between calls.
   */
  public OlapExpressionEvaluationContext
    setupCubeExpressionExecutionContext(OlapMdxStatementWithCubeSelectExecutionContext
                                          scontext) {
    return new OlapCubeExpressionEvaluationContext(scontext);
  }

  /**
   * The sets, functions and current authorization are handed over as given for the flat
   * authorization context.
   */
  public OlapExpressionEvaluationContext
    setupFlatAuthorizationExpressionExecutionContext(
    OlapMdxStatementWithCubeSelectExecutionContext scontext,
    Map<String, OlapTupleSet> sets,
    Map<String, OlapDeclaredFunction> functions,
    @Nullable MdxAuthorizationCurrent current
  ) {
    return new OlapFlatAuthorizationExpressionEvaluationContext(
      scontext,
      sets,
      functions,
      current);
  }

  public OlapExpressionEvaluationContext setupPerspectiveExpressionExecutionContext(
    OlapMdxStatementWithCubeSelectExecutionContext scontext,
    IOlapBuilderPerspectiveDef perspective
  ) {
    return new OlapPerspectiveExpressionEvaluationContext(scontext, perspective);
  }

  public OlapExpressionEvaluationContext
    setupSchemaExpressionExecutionContext(OlapMdxStatementWithCubeSelectExecutionContext scontext) {
    return new OlapSchemaExpressionEvaluationContext(scontext);
  }

  /**
   * Progress callbacks for table loading. Each is a no-op when no request status manager is
   * present, and each is reported under this request's client UUID.
   */
  public void onTableReadStarted(
    boolean facts,
    String tableName,
    int partitionCount,
    Date timestamp
  ) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager
        .onTableReadStarted(
          getRequestClientUUID(),
          facts,
          tableName,
          partitionCount,
          timestamp);
    }
  }

  public void onTablePartitionReadStarted(
    boolean facts,
    String tableName,
    String partitionName,
    Date timestamp
  ) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager
        .onTablePartitionReadStarted(
          getRequestClientUUID(),
          facts,
          tableName,
          partitionName,
          timestamp);
    }
  }

  public void onTablePartitionReadProgress(
    boolean facts,
    String tableName,
    String partitionName,
    Date timestamp,
    long readRowCount,
    int readRowCountPerSec,
    int processingQueuedTaskCount,
    long processingQueueTaskSize
  ) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager
        .onTablePartitionReadProgress(
          getRequestClientUUID(),
          facts,
          tableName,
          partitionName,
          timestamp,
          readRowCount,
          readRowCountPerSec,
          processingQueuedTaskCount,
          processingQueueTaskSize);
    }
  }

  public void onTablePartitionReadCompleted(
    boolean facts,
    String tableName,
    String partitionName,
    Date timestamp,
    long rowCount
  ) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager
        .onTablePartitionReadCompleted(
          getRequestClientUUID(),
          facts,
          tableName,
          partitionName,
          timestamp,
          rowCount);
    }
  }

  /**
   * The completed-read and completed-processing callbacks also pass the builder context through to
   * the status manager.
   */
  public void onTableReadCompleted(
    OlapBuilderContext context,
    boolean facts,
    String tableName,
    Date timestamp,
    long rowCount
  ) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager.onTableReadCompleted(
        context,
        getRequestClientUUID(),
        facts,
        tableName,
        timestamp,
        rowCount);
    }
  }

  public void onTableProcessingCompleted(
    OlapBuilderContext context,
    boolean facts,
    String tableName,
    Date timestamp,
    long rowCount
  ) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager.onTableProcessingCompleted(
        context,
        getRequestClientUUID(),
        facts,
        tableName,
        timestamp,
        rowCount);
    }
  }

  public void onTablePartitionProcessingCompleted(
    boolean facts,
    String tableName,
    String partitionName,
    Date timestamp
  ) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager.onTablePartitionProcessingCompleted(
        getRequestClientUUID(),
        facts,
        tableName,
        partitionName,
        timestamp);
    }
  }

  /**
   * Generic progress message with a tag and parameters, also skipped when there is no status
   * manager.
   */
  public void onProgressEvent(String messageTag, Serializable... params) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager.onRequestProgress(getRequestClientUUID(), messageTag, params);
    }
  }

  public void onProgressPhase(String messageTag, Serializable... params) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    if (statusManager != null) {
      statusManager.onRequestProgressPhase(
        getRequestClientUUID(),
        messageTag,
        params);
    }
  }

  /**
   * The detail callbacks call the status manager without a null check, so they need one to be
   * present; canUseResultCache relies on this when it reports a cancelled request.
   */
  public void onDetailAdded(String name, String value) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    statusManager.onRequestDetailAdded(getRequestClientUUID(), name, value);
  }

  public void onMdxDetailAdded(String name, String schema, String mdx) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    statusManager.onRequestMdxDetailAdded(
      getRequestClientUUID(),
      name,
      schema,
      mdx);
  }

  public void onSqlDetailAdded(
    String name,
    String schema,
    String jdbcDataSource,
    String mdx
  ) {
    IcCubeRequestStatusManager statusManager = getRequestStatusManager();
    statusManager
      .onRequestSqlDetailAdded(
        getRequestClientUUID(),
        name,
        schema,
        jdbcDataSource,
        mdx);
  }

  /**
   * Builds a fresh elevated permission set on every call; it is not tied to the current role.
   */
  public OlapRolePermissions elevateForBuilderPermissions() {
    return OlapRolePermissions.createElevatedPermissionsForBuilder();
  }

  /**
   * The copy keeps the lock, executors, flags and limits but forces result caching off. Its
   * permission caches start empty, and reportingMF, the cell properties and the tidy settings are
   * not copied, so they start at their defaults. Builder context, load-phase results and the
   * frozen schema stay on the original only.
   */
  public OlapEngineRequestContext elevateForBuilder() {
    return
      new OlapEngineRequestContext(
        sessionContext,
        requestId,
        locale,
        caller,
        elevateForBuilderPermissions(),
        loadingSchemaInformation,
        schemaAccessLock.get(),
        builderReadingExecutor,
        builderProcessingExecutor,
        scriptStatementAppliedDeactivated,
        prepareExecutionMode,
        true,
        mdxCellCountMax,
        mdxTimeoutS,
        loadTimeoutS);
  }

  /**
   * Same copy as elevateForBuilder, but with the elevated permission set meant for applying
   * permissions; result caching is forced off here too.
   */
  public OlapEngineRequestContext elevateForApplyPermissions() {
    OlapRolePermissions elevatedPermissions =
      OlapRolePermissions.createElevatedPermissionsForApplyPermissions();
    return
      new OlapEngineRequestContext(
        sessionContext,
        requestId,
        locale,
        caller,
        elevatedPermissions,
        loadingSchemaInformation,
        schemaAccessLock.get(),
        builderReadingExecutor,
        builderProcessingExecutor,
        scriptStatementAppliedDeactivated,
        prepareExecutionMode,
        true,
        mdxCellCountMax,
        mdxTimeoutS,
        loadTimeoutS);
  }

  /**
   * Only an administrator may impersonate; any other user gets a RuntimeException naming the user
   * and role. An unknown role raises IMPERSONATION_ROLE_UNKNOWN. A null locale keeps this
   * context's locale, and unlike the elevation copies the current result-cache flag is carried
   * over unchanged.
   */
  public OlapEngineRequestContext impersonate(
    String roleName,
    @Nullable Locale locale
  ) {
    OlapPrincipal reqUser = getUser();
    if (!reqUser.isAdministrator()) {
      throw new RuntimeException("internal error: ("
                                 + reqUser.getName()
                                 + "/"
                                 + reqUser.getRoleName()
                                 + ") impersonation error (administrator credentials required)");
    }
    OlapEngineApplicationContext appContext = getApplicationContext();
    IOlapPermissionsService authorizationService =
      appContext.getAuthorizationService();
    OlapRolePermissions perms = authorizationService.getRolePermissions(roleName);
    if (perms == null) {
      throw new OlapEvaluationException(
        IOlapEvaluationExceptionContext.NULL,
        OlapErrorCode.IMPERSONATION_ROLE_UNKNOWN,
        roleName);
    }
    Locale uLocale = locale == null ? this.locale : locale;
    OlapEngineRequestContext impersonated =
      new OlapEngineRequestContext(
        sessionContext,
        requestId,
        uLocale,
        caller,
        perms,
        loadingSchemaInformation,
        schemaAccessLock.get(),
        builderReadingExecutor,
        builderProcessingExecutor,
        scriptStatementAppliedDeactivated,
        prepareExecutionMode,
        doNotUseResultCache.get(),
        mdxCellCountMax,
        mdxTimeoutS,
        loadTimeoutS);
    // The constructor does not take reportingMF, the default cell properties or the tidy settings,
    // so they are copied here; the three limits are written again with the same values.
    impersonated
      .setupMdxRequestProperties(
        reportingMF,
        mdxDefaultRequestedCellProperties,
        forTidyEvaluation,
        tidyMaxRowCount,
        mdxCellCountMax,
        mdxTimeoutS,
        loadTimeoutS);
    return impersonated;
  }

  /**
   * Keeps identity, permissions and limits, but starts with no lock, no executors, script
   * statements active and prepare mode off, and forces result caching off.
   */
  public OlapEngineRequestContext createForRestoringActivity() {
    return
      new OlapEngineRequestContext(
        sessionContext,
        requestId,
        locale,
        caller,
        permissions,
        loadingSchemaInformation,
        null,
        null,
        null,
        false,
        false,
        true,
        mdxCellCountMax,
        mdxTimeoutS,
        loadTimeoutS);
  }

  /**
   * Built with exactly the same arguments as createForRestoringActivity.
   */
  public OlapEngineRequestContext createForTestWithBackup() {
    return
      new OlapEngineRequestContext(
        sessionContext,
        requestId,
        locale,
        caller,
        permissions,
        loadingSchemaInformation,
        null,
        null,
        null,
        false,
        false,
        true,
        mdxCellCountMax,
        mdxTimeoutS,
        loadTimeoutS);
  }

  /**
   * Asks the schemas permission for perspective-aware permissions directly, so each call
   * recomputes them instead of reading the per-schema map used by getSchemaPermissions.
   */
  public boolean isDrillthroughDenied(OlapSchema schema) {
    IOlapSchemasPermission schemasPerms = getSchemasPermissions();
    IOlapSchemaPermission perms =
      schemasPerms.getSchemaPermissions(this, schema, true);
    return perms.isDrillthroughDenied();
  }

  /**
   * The licence and edition checks below all answer from the session context;
   * setupBuilderLoadExecutors uses the two async-load flags to pick executors.
   */
  public int getIncrLoadCountPerDayLimit() {
    return sessionContext.getIncrLoadCountPerDayLimit();
  }

  public boolean isCommunity() {
    return sessionContext.isCommunity();
  }

  public boolean isMissing() {
    return sessionContext.isMissing();
  }

  public boolean isBackupLicensed() {
    return sessionContext.isBackupLicensed();
  }

  public boolean isOfflineCubeLicensed() {
    return sessionContext.isOfflineCubeLicensed();
  }

  public boolean isAccessRightsLicensed() {
    return sessionContext.isAccessRightsLicensed();
  }

  public boolean isGviLicensed() {
    return sessionContext.isGviLicensed();
  }

  public boolean isMmapFactsLicensed() {
    return sessionContext.isMmapFactsLicensed();
  }

  public boolean isRealTimeLicensed() {
    return sessionContext.isRealTimeLicensed();
  }

  public boolean isIncrLoadLicensed() {
    return sessionContext.isIncrLoadLicensed();
  }

  public boolean isSchedulerLicensed() {
    return sessionContext.isSchedulerLicensed();
  }

  public boolean isReportServerLicensed() {
    return sessionContext.isReportServerLicensed();
  }

  public boolean isPrintServerLicensed() {
    return sessionContext.isPrintServerLicensed();
  }

  public boolean isMultithreadedMdxQueryLicensed() {
    return sessionContext.isMultithreadedMdxQueryLicensed();
  }

  public boolean isAsyncLoadReadLicensed() {
    return sessionContext.isAsyncLoadReadLicensed();
  }

  public boolean isAsyncLoadProcLicensed() {
    return sessionContext.isAsyncLoadProcLicensed();
  }

  public boolean isTablePartitioningLicensed() {
    return sessionContext.isTablePartitioningLicensed();
  }

  public boolean isFactsPartitioningLicensed() {
    return sessionContext.isFactsPartitioningLicensed();
  }

  public boolean isAllDataSourcesLicensed() {
    return sessionContext.isAllDataSourcesLicensed();
  }

  public boolean isPerspectivesLicensed() {
    return sessionContext.isPerspectivesLicensed();
  }

  @Nullable
  public String getPoweredBy() {
    return sessionContext.getPoweredBy();
  }

  /**
   * Fixed at construction; setupRebuildMdxResultCacheInfos does nothing when it is true.
   */
  public boolean isPrepareExecutionMode() {
    return prepareExecutionMode;
  }

  @Nullable
  public OlapSchemaInformation getLoadingSchemaInformation() {
    return loadingSchemaInformation;
  }

  /**
   * Overwrites whatever the constructor or a copy set; a copy made earlier keeps its own value.
   */
  public void setLoadingSchemaInformation(OlapSchemaInformation schemaInfo) {
    loadingSchemaInformation = schemaInfo;
  }

  public boolean isMethodsModuleAuthorized(String moduleName) {
    return sessionContext.isMethodsModuleAuthorized(moduleName);
  }

  /**
   * Succeeds only while no lock is held; a second set throws. Setting null while empty also
   * succeeds and leaves the slot empty.
   */
  public void setSchemaAccessLock(@Nullable IcCubeSchemaAccessLock lock) {
    if (!schemaAccessLock.compareAndSet(null, lock)) {
      throw
        new RuntimeException(
          "internal error: schema read/write lock inconsistency (already set)");
    }
  }

  /**
   * Must be passed the instance currently held. AtomicReference compares by reference, so an equal
   * but different lock object also throws.
   */
  public void clearAccessReadWriteLock(@Nullable IcCubeSchemaAccessLock lock) {
    if (!schemaAccessLock.compareAndSet(lock, null)) {
      throw
        new RuntimeException(
          "internal error: schema read/write lock inconsistency (unexpected lock)");
    }
  }

  /**
   * Checks run in order. A missing lock fails, and mode NONE always fails. A lock on one schema
   * must name this schema: a lock on A asserted for B throws. WRITE needs a write lock, while READ
   * accepts any lock that is not in none mode, so a write lock also satisfies READ.
   */
  public void assertSchemaAccessLock(IcCubeSchemaAccessLockMode mode, String schema) {
    IcCubeSchemaAccessLock lock = schemaAccessLock.get();
    if (lock == null) {
      throw
        new RuntimeException("internal error: schema ["
                             + schema
                             + "] read/write lock inconsistency (missing lock)");
    }
    if (mode == IcCubeSchemaAccessLockMode.NONE) {
      throw
        new RuntimeException("internal error: schema ["
                             + schema
                             + "] read/write lock inconsistency (no read/write lock)");
    }
    if (!lock.isAllSchema() && !schema.equals(lock.getSchema())) {
      throw
        new RuntimeException("internal error: schema ["
                             + schema
                             + "] read/write lock inconsistency (unexpected schema lock ["
                             + lock.getSchema()
                             + "])");
    }
    if (mode == IcCubeSchemaAccessLockMode.WRITE && !lock.isWrite()) {
      throw
        new RuntimeException("internal error: schema ["
                             + schema
                             + "] read/write lock inconsistency (read lock / expected write lock)");
    }
    if (mode == IcCubeSchemaAccessLockMode.READ && lock.isNone()) {
      throw
        new RuntimeException("internal error: schema ["
                             + schema
                             + "] read/write lock inconsistency (read lock / expected read lock)");
    }
  }

  /**
   * The lock must cover all schemas. Unlike the per-schema check, READ mode passes as long as such
   * a lock exists, with no check on whether it is in none mode.
   */
  public void assertAllSchemaAccessLock(IcCubeSchemaAccessLockMode mode) {
    IcCubeSchemaAccessLock lock = schemaAccessLock.get();
    if (lock == null) {
      throw
        new RuntimeException("internal error: all-schema read/write lock inconsistency (missing lock)");
    }
    if (mode == IcCubeSchemaAccessLockMode.NONE) {
      throw
        new RuntimeException("internal error: all-schema read/write lock inconsistency (no read/write lock)");
    }
    if (!lock.isAllSchema()) {
      throw
        new RuntimeException("internal error: all-schema read/write lock inconsistency (unexpected schema lock ["
                             + lock.getSchema()
                             + "])");
    }
    if (mode == IcCubeSchemaAccessLockMode.WRITE && !lock.isWrite()) {
      throw
        new RuntimeException("internal error: all-schema read/write lock inconsistency (read lock / expected write lock)");
    }
  }

  /**
   * Both index dump and statistics refresh are done by the engine component, which receives this
   * request context.
   */
  public String dumpSchemaIndex(String schema) throws IOException {
    return getOlapEngineComponent().dumpSchemaIndex(this, schema);
  }

  @Nullable
  public OlapSchemaStats refreshSchemaStatistics(String schema) {
    return getOlapEngineComponent().refreshSchemaStatistics(this, schema);
  }

  /**
   * The factory must have an XML file, or a RuntimeException is thrown before any locking. It is
   * stored under the file's canonical path, replacing any factory already stored there. Failure to
   * compute that path is logged and rethrown as an IO_ERROR builder error.
   */
  public void setSchemaFactoryForLoad(IOlapBuilderSchemaDefFactory factory) {
    File factoryFile = factory.getXmlFile();
    if (factoryFile == null) {
      throw
        new RuntimeException(
          "internal error: missing schema factory file ["
          + factory.getSchemaName()
          + "]");
    }
    synchronized (schemaFactoryForLoad) {
      try {
        String path = factoryFile.getCanonicalPath();
        Logger logger = loggers.builder();
        if (logger.isInfoEnabled()) {
          logger.info("[builder] [schema-factory] set ["
                      + factory.getSchemaName()
                      + "] ["
                      + path
                      + "]");
        }
        schemaFactoryForLoad.put(path, factory);
      } catch (IOException ex) {
        String error =
          "invalid schema factory file name ["
          + factoryFile.getAbsolutePath()
          + "]";
        OlapLoggers.GENERAL.error(error, ex);
        throw
          new OlapBuilderErrorException(
            ex,
            OlapBuilderErrorCode.IO_ERROR,
            error);
      }
    }
  }

  /**
   * Returns the factory already stored for the file's canonical path, or parses and stores it; IO
   * failures become IO_ERROR builder errors after logging.
   */
  public IOlapBuilderSchemaDefFactory getOrCreateSchemaFactoryForLoad(File factoryFile)
    throws
    OlapBuilderErrorException {
    IOlapBuilderSchemaDefFactory factory;
    synchronized (schemaFactoryForLoad) {
      try {
        factory = unmarshallSchemaFactoryForLoad(factoryFile);
      } catch (IOException ex) {
        String error =
          "invalid schema factory file name ["
          + factoryFile.getAbsolutePath()
          + "]";
        OlapLoggers.GENERAL.error(error, ex);
        throw
          new OlapBuilderErrorException(
            ex,
            OlapBuilderErrorCode.IO_ERROR,
            error);
      }
    }
    return factory;
  }

  /**
   * Resolves the schema's factory file through the engine and parses it into the map if not
   * already there. It returns the file, not the factory, so a later call to the File overload with
   * that file finds the parsed factory stored. A schema with no file raises IO_ERROR.
   */
  public File getOrCreateSchemaFactoryForLoad(String schema)
    throws
    OlapBuilderErrorException {
    File factoryFile;
    synchronized (schemaFactoryForLoad) {
      try {
        factoryFile = getFactoryFileFromSchemaName(schema);
        if (factoryFile == null) {
          String error =
            "missing schema factory ["
            + schema
            + "]";
          OlapLoggers.GENERAL.error(error);
          throw
            new OlapBuilderErrorException(
              OlapBuilderErrorCode.IO_ERROR,
              error);
        } else {
          unmarshallSchemaFactoryForLoad(factoryFile);
        }
      } catch (IOException ex) {
        String error =
          "invalid schema factory ["
          + schema
          + "]";
        OlapLoggers.GENERAL.error(error, ex);
        throw
          new OlapBuilderErrorException(
            ex,
            OlapBuilderErrorCode.IO_ERROR,
            error);
      }
    }
    return factoryFile;
  }

  /**
   * Needs the backup licence. Without it the log says access is not authorized while the thrown
   * error reports the definitions as missing. The backup manager supplies the file for the given
   * timestamp, and its factory is parsed into the map as for a normal load.
   */
  public File getOrCreateSchemaFactoryForRestore(
    String schema,
    String timestamp
  )
    throws
    OlapBuilderErrorException {
    if (!isBackupLicensed()) {
      OlapLoggers.GENERAL.error(
        "Not authorized to access (backup) schema definitions [" + schema + "] [" + timestamp + "]");
      throw new OlapBuilderErrorException(
        OlapBuilderErrorCode.IO_ERROR,
        "Missing schema definitions [" + schema + "] [" + timestamp + "]");
    }
    File factoryFile;
    synchronized (schemaFactoryForLoad) {
      try {
        M_BackupManager backupManager = getOrCreateBackupManager();
        factoryFile =
          backupManager.getSchemaFactoryFileForRestore(
            schema,
            timestamp);
        unmarshallSchemaFactoryForLoad(factoryFile);
      } catch (IOException ex) {
        String error =
          "invalid schema factory ["
          + schema
          + "]";
        OlapLoggers.GENERAL.error(error, ex);
        throw
          new OlapBuilderErrorException(
            ex,
            OlapBuilderErrorCode.IO_ERROR,
            error);
      }
    }
    return factoryFile;
  }

  /**
   * Callers must hold the monitor of schemaFactoryForLoad, since the map is a plain HashMap.
   * Keying by canonical path means two File objects for one file, such as a relative and an
   * absolute path to the same XML, share a single parsed factory. The info logs tell a new parse
   * (+) from a reuse (-).
   */
  private IOlapBuilderSchemaDefFactory unmarshallSchemaFactoryForLoad(File factoryFile)
    throws IOException {
    Logger logger = loggers.builder();
    String path = factoryFile.getCanonicalPath();
    IOlapBuilderSchemaDefFactory factory = schemaFactoryForLoad.get(path);
    if (factory == null) {
      OlapEngineComponent olapEngine = getOlapEngineComponent();
      factory =
        olapEngine.unmarshallXmlFactory(
          asRuntimeContext(),
          factoryFile);
      if (logger.isInfoEnabled()) {
        logger.info("[builder] [schema-factory] get [+] ["
                    + factory.getSchemaName()
                    + "] ["
                    + path
                    + "]");
      }
      schemaFactoryForLoad.put(path, factory);
    } else if (logger.isInfoEnabled()) {
      logger.info("[builder] [schema-factory] get [-] ["
                  + factory.getSchemaName()
                  + "] ["
                  + path
                  + "]");
    }
    return factory;
  }

  /**
   * Asks the engine for the factory of an already loaded schema; the per-request factory map is
   * not consulted.
   */
  @Nullable
  public IOlapBuilderSchemaDefFactory getSchemaFactoryForMergeTo(String mergeToSchema)
    throws
    OlapBuilderErrorException {
    OlapEngineComponent olapEngine = getOlapEngineComponent();
    return olapEngine.getLoadedSchemaFactory(
      asRuntimeContext(),
      mergeToSchema);
  }

  /**
   * Returns whatever file the engine reports for the schema name, possibly null, which the String
   * overload of getOrCreateSchemaFactoryForLoad turns into an error.
   */
  @Nullable
  public File getFactoryFileFromSchemaName(String schemaName) {
    OlapEngineComponent olapEngine = getOlapEngineComponent();
    File file = olapEngine.getSchemaFactoryFile(
      asRuntimeContext(),
      schemaName);
    return file;
  }

  @Nullable
  public OlapBuilderContext getBuilderContext_() {
    if (incrLoadedBuilderContextPhaseI != null) {
      return incrLoadedBuilderContextPhaseI;
    }
    return builderContext;
  }

  @Nullable
  public OlapBuilderContext getBuilderContext() {
    return builderContext;
  }

  public void setBuilderContext(@Nullable OlapBuilderContext builderContext) {
    this.builderContext = builderContext;
  }

  public void deactivateScriptStatementApplied() {
    scriptStatementAppliedDeactivated = true;
  }

  public boolean isScriptStatementAppliedDeactivated() {
    return scriptStatementAppliedDeactivated;
  }

  /**
   * The mode only matters on the first call, when the context is created: LOAD_PARTITIONS and
   * LOAD_MEASURE_GROUPS are accepted and any other mode throws. Once created, any mode returns the
   * stored context.
   */
  public OlapBuilderLoadEntityContext getOrCreateLoadEntityContext(OlapBuilderContextMode mode) {
    if (loadEntityContext == null) {
      switch (mode) {
        case LOAD_PARTITIONS:
          loadEntityContext =
            new OlapBuilderLoadPartitionsContext(
              loggers.schema(),
              getFileCleaner());
          break;
        case LOAD_MEASURE_GROUPS:
          loadEntityContext =
            new OlapBuilderLoadMeasureGroupContext(
              loggers.schema(),
              getFileCleaner());
          break;
        default:
          throw
            new RuntimeException(
              "internal error: unsupported mode [" + mode + "]");
      }
    }
    return loadEntityContext;
  }

  /**
   * Same lazy pattern as the load variant, with UNLOAD_PARTITIONS as the only accepted mode; this
   * context is also handed to the unload context.
   */
  public OlapBuilderUnloadEntityContext getOrCreateUnloadEntityContext(OlapBuilderContextMode mode) {
    if (unloadEntityContext == null) {
      switch (mode) {
        case UNLOAD_PARTITIONS:
          unloadEntityContext =
            new OlapBuilderUnloadPartitionsContext(
              this,
              loggers.schema(),
              getFileCleaner());
          break;
        default:
          throw
            new RuntimeException(
              "internal error: unsupported mode [" + mode + "]");
      }
    }
    return unloadEntityContext;
  }

  public int getLoadSchemaTask() {
    return loadSchemaTask;
  }

  /**
   * Plain field setters and getters for load progress, kept unsynchronized like the other builder
   * state.
   */
  public void setLoadSchemaTask(int val) {
    loadSchemaTask = val;
  }

  public OlapSchemaLifeCycleStatus getLoadedSchemaStatusPhaseI() {
    return loadedSchemaStatusPhaseI;
  }

  public void setLoadedSchemaStatusPhaseI(OlapSchemaLifeCycleStatus status) {
    loadedSchemaStatusPhaseI = status;
  }

  public OlapSchema getLoadedSchemaPhaseI() {
    return loadedSchemaPhaseI;
  }

  public void setLoadedSchemaPhaseI(OlapSchema schema) {
    loadedSchemaPhaseI = schema;
  }

  public OlapBuilderContext getIncrLoadedBuilderContextPhaseI() {
    return incrLoadedBuilderContextPhaseI;
  }

  public void setIncrLoadedBuilderContextPhaseI(OlapBuilderContext builderContext) {
    incrLoadedBuilderContextPhaseI = builderContext;
  }

  /**
   * Phase II incremental-load info, stored and returned as given.
   */
  public void __setIncrLoadedInfoPhaseII(OlapSchemaIncrLoadInfo incrLoadInfo) {
    incrLoadedInfoPhaseII = incrLoadInfo;
  }

  public OlapSchemaIncrLoadInfo __getIncrLoadedInfoPhaseII() {
    return incrLoadedInfoPhaseII;
  }

  /**
   * The engine filters the schema's function repository with both the application permissions and
   * the schema permissions of this request.
   */
  public OlapSchemaFunctionRepositorySnapshot getAuthorizedSchemaFunctionRepositorySnapshot(String schema) {
    OlapEngineComponent olapEngine = getOlapEngineComponent();
    OlapRoleApplicationPermissions applicationPermissions =
      getApplicationPermissions();
    IOlapSchemasPermission schemasPermissions = getSchemasPermissions();
    return olapEngine.getAuthorizedSchemaFunctionRepositorySnapshot(
      asRuntimeContext(),
      applicationPermissions,
      schemasPermissions,
      schema);
  }

  public OlapRequestNamesContext getNameContext() {
    return namingService;
  }

  public IOlapContextLoggers getLoggers() {
    return loggers;
  }

  @Nullable
  public OlapSchemaDataUpdate getSchemaNullableLastDataUpdate(String schema) {
    OlapEngineComponent engine = getOlapEngineComponent();
    return engine.getSchemaNullableLastDataUpdate(this, schema);
  }

  public long getSchemaLastDataUpdatedTime(String schema) {
    OlapEngineComponent engine = getOlapEngineComponent();
    long timestamp = engine.getSchemaLastDataUpdatedTime(this, schema);
    return timestamp;
  }

  public void freezeTaskExecutorForSchema(
    String schema,
    int waitS,
    int cancelS
  ) {
    if (waitS <= 0 || cancelS <= 0) {
      return;
    }
    OlapEngineComponent engine = getOlapEngineComponent();
    boolean schemaLoaded = engine.isSchemaLoaded(asRuntimeContext(), schema);
    Logger logger = loggers.schemaLock();
    if (logger.isDebugEnabled()) {
      logger.debug("[tasks] freeze (context) for loading schema ["
                   + schema
                   + "] [loaded:"
                   + schemaLoaded
                   + "] [wait:"
                   + waitS
                   + "] [cancel:"
                   + cancelS
                   + "]");
    }
    if (!schemaLoaded) {
      return;
    }
    IOlapExecutor taskExecutor =
      getApplicationContext().getTaskExecutor();
    if (taskExecutor == null || loadedSchemaStatusPhaseI == null) {
      return;
    }
    OlapSchemaLoadStatus loadStatus = loadedSchemaStatusPhaseI.getLoadStatus();
    if (logger.isDebugEnabled()) {
      logger.debug("[tasks] freeze (context) for loading schema ["
                   + schema
                   + "] [status:"
                   + loadStatus
                   + "]");
    }
    // Statuses not listed skip the freeze but still reach the sync with the status manager below.
    switch (loadStatus) {
      case INCREMENTAL_LOADED:
      case PARTITIONS_LOADED:
      case UNLOADED:
      case LOADED:
        taskExecutor
          .freezeForSchema(
            loggers.schemaLock(),
            getRequestClientUUID(),
            schema);
        frozenSchema = schema;
        break;
    }
    // Runs whenever the earlier guards passed, whether or not tasks were frozen, with the wait and
    // cancel timeouts in seconds.
    IcCubeRequestStatusManager requestManager = getRequestStatusManager();
    requestManager
      .syncForSchemaLoad(
        this,
        logger,
        getRequestClientUUID(),
        schema,
        waitS,
        cancelS);
  }

  /**
   * Works only from frozenSchema, so it is a no-op unless an earlier freeze on this context
   * actually froze tasks. It also returns silently when the application has no task executor.
   */
  public void unfreezeTaskExecutorForSchema() {
    Logger logger = loggers.schemaLock();
    if (frozenSchema == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("[tasks] un-freeze (context) for loading schema not required (no frozen schema)");
      }
      return;
    } else if (logger.isDebugEnabled()) {
      logger.debug("[tasks] un-freeze (context) for loading schema ["
                   + frozenSchema
                   + "]");
    }
    IOlapExecutor taskExecutor =
      getApplicationContext().getTaskExecutor();
    if (taskExecutor == null) {
      return;
    }
    taskExecutor
      .unfreezeForSchema(
        loggers.schemaLock(),
        getRequestClientUUID(),
        frozenSchema);
  }

  /**
   * Overwrites all seven properties, including the three limits set at construction; passing null
   * for a limit clears it.
   */
  public void setupMdxRequestProperties(
    boolean reportingMF,
    @Nullable List<OlapCellProperty>
      mdxDefaultRequestedCellProperties,
    boolean forTidyEvaluation,
    @Nullable Integer tidyMaxRowCount,
    @Nullable Integer mdxCellCountMax,
    @Nullable Integer mdxTimeoutS,
    @Nullable Integer loadTimeoutS
  ) {
    this.reportingMF = reportingMF;
    this.mdxDefaultRequestedCellProperties = mdxDefaultRequestedCellProperties;
    this.forTidyEvaluation = forTidyEvaluation;
    this.tidyMaxRowCount = tidyMaxRowCount;
    this.mdxCellCountMax = mdxCellCountMax;
    this.mdxTimeoutS = mdxTimeoutS;
    this.loadTimeoutS = loadTimeoutS;
  }

  public boolean isReportingMF() {
    return reportingMF;
  }

  @Nullable
  public List<OlapCellProperty> getMdxDefaultRequestedCellProperties() {
    return mdxDefaultRequestedCellProperties;
  }

  /**
   * A test switch forces tidy evaluation on regardless of the request value.
   */
  public boolean isForTidyEvaluation() {
    return CdTestUtils.FORCED_TIDY_EVALUATION || forTidyEvaluation;
  }

  /**
   * Boxes the int, so after this call getTidyMaxRowCount never returns null until
   * setupMdxRequestProperties writes null.
   */
  public void setTidyMaxRowCount(int tidyMaxRowCount) {
    this.tidyMaxRowCount = tidyMaxRowCount;
  }

  /**
   * Both internal tuple list counts return null in every case.
   */
  @Nullable
  public Integer getInternalTupleListCount() {
    return null;
  }

  @Nullable
  public Integer getInternalTupleListCountCJ() {
    return null;
  }

  @Nullable
  public Integer getTidyMaxRowCount() {
    return tidyMaxRowCount;
  }

  @Nullable
  public Integer getMdxCellCountMax() {
    return mdxCellCountMax;
  }

  @Nullable
  public Integer getMdxTimeoutS() {
    return mdxTimeoutS;
  }

  /**
   * Maps a missing timeout to -1; for example a null loadTimeoutS gives -1 and a value of 30 gives
   * 30.
   */
  public int getLoadTimeoutS() {
    Integer timeout = loadTimeoutS;
    return timeout != null ? timeout : -1;
  }

  /**
   * The cache manager keys the evaluator by schema and the memoized perspective-aware permissions
   * of this request.
   */
  public GFStaticTupleEvaluator getStaticTupleEvaluator(OlapSchema schema) {
    OlapCacheManager mgr = getCacheManager();
    IOlapSchemaPermission perms = getSchemaPermissions(schema);
    GFStaticTupleEvaluator evaluator =
      mgr.getOrCreateStaticTupleEvaluator(perms, schema);
    return evaluator;
  }

  public void setupRebuildMdxResultCacheInfos() {
    if (prepareExecutionMode) {
      return;
    }
    if (loadedSchemaStatusPhaseI != null) {
      OlapSchemaLoadStatus status =
        loadedSchemaStatusPhaseI.getLoadStatus();
      if (status == OlapSchemaLoadStatus.INCREMENTAL_LOADED) {
        if (OlapLoggers.BUILDER.isDebugEnabled()) {
          OlapLoggers.BUILDER.debug("[builder] MDX result cache rebuild setup");
        }
        synchronized (rebuildMdxResultCacheInfosLOCK) {
          rebuildMdxResultCacheInfos = new OlapMdxResultCacheInfos();
        }
      }
    }
  }

  /**
   * Reads the reference under the lock but returns the live collection, not a copy.
   */
  @Nullable
  public OlapMdxResultCacheInfos getRebuildMdxResultCacheInfos() {
    OlapMdxResultCacheInfos rebuildMdxResultCacheInfos;
    synchronized (rebuildMdxResultCacheInfosLOCK) {
      rebuildMdxResultCacheInfos = this.rebuildMdxResultCacheInfos;
    }
    return rebuildMdxResultCacheInfos;
  }

  /**
   * Records a removed result only while a rebuild collection exists, the incremental builder
   * context is set and the removed cache belongs to that builder's schema. A result with no cache
   * info is skipped. Runtime errors are logged as warnings and not rethrown to the caller.
   */
  public void onMdxResultCacheRemoved(
    OlapResultCacheKey cache,
    OlapResultStoreReferenceKey result
  ) {
    try {
      synchronized (rebuildMdxResultCacheInfosLOCK) {
        if (rebuildMdxResultCacheInfos != null &&
            incrLoadedBuilderContextPhaseI != null) {
          OlapSchema schema = incrLoadedBuilderContextPhaseI.getSchema();
          OlapSchema cacheSchema = cache.getSchema();
          if (schema.equals(cacheSchema)) {
            OlapMdxResultCacheInfo info =
              result.asMdxResultCacheInfo(cache);
            if (info != null) {
              rebuildMdxResultCacheInfos.add(info);
              if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[builder] MDX result cache rebuild : MDX count ["
                                          + rebuildMdxResultCacheInfos.size()
                                          + "]");
              }
            }
          }
        }
      }
    } catch (RuntimeException ex) {
      OlapLoggers.BUILDER.
        warn("[builder] MDX result cache error : could not register the MDX result", ex);
    }
  }

  public boolean isForMdxCacheRebuild() {
    return sessionContext.isForMdxCacheRebuild();
  }

  public boolean isJavaViewActivated() {
    return getApplicationContext().isJavaViewActivated();
  }

  public boolean isJavaMdxNativesActivated() {
    return getApplicationContext().isJavaMdxNativesActivated();
  }

  /**
   * The two phase hooks hand this context, the schema and the command name to the engine
   * component.
   */
  public void onLoadSchemaStartedPhaseI(
    String command,
    OlapSchema schema
  ) {
    OlapEngineComponent engine = getOlapEngineComponent();
    engine.loadSchemaStartedPhaseI(this, schema, command);
  }

  public void onLoadSchemaStartedPhaseII(
    String command,
    OlapSchema schema
  ) {
    OlapEngineComponent engine = getOlapEngineComponent();
    engine.loadSchemaStartedPhaseII(this, schema, command);
  }

  /**
   * Builds a new runtime view of this context on each call.
   */
  public OlapRuntimeContext asRuntimeContext() {
    return OlapRuntimeContext.create(this);
  }

  public boolean isInCluster() {
    return getApplicationContext().isInCluster();
  }

  /**
   * Reads the serialization settings from the engine component's current configuration on every
   * call.
   */
  public OlapEngineResultSerializationConfiguration getResultSerializationConfiguration() {
    OlapEngineComponent engine = getOlapEngineComponent();
    OlapEngineComponentConfiguration configuration =
      engine.getConfiguration();
    return configuration.getResultSerializationConfiguration();
  }
}
