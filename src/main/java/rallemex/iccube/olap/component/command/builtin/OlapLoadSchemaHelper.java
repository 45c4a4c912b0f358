package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderIncrLoadLimitNotAuthException;
import rallemex.iccube.builder.errors.OlapBuilderIncrLoadNotAuthException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.util.OlapOOM;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Works on the olapEngine and olapEngineRequestContext fields inherited from OlapSchemaHelper; the
 * request context is the only state shared between the two phases.
 */
public class OlapLoadSchemaHelper extends OlapSchemaHelper {
  /**
   * Phase start and done messages go to this schema logger; warnings about recoverable failures go
   * to OlapLoggers.COMMAND.
   */
  private final Logger schemaLogger;

  public OlapLoadSchemaHelper(OlapEngineRequestContext olapEngineRequestContext) {
    super(olapEngineRequestContext);
    this.schemaLogger = olapEngineRequestContext.getLoggers().schema();
  }

  public boolean unloadSchema(String schemaName, int waitS, int cancelS) {
    olapEngineRequestContext.onDetailAdded("Schema : " + schemaName, "Unloading");
    // A task value of 0 marks the first pass; the status stored here is what the second pass of
    // the request finds in the context.
    if (olapEngineRequestContext.getLoadSchemaTask() == 0) {
      if (schemaLogger.isInfoEnabled())
        schemaLogger.info("[schema] UNLOAD_SCHEMA (PHASE I) started [" + schemaName + "]");

      OlapSchemaLifeCycleStatus status = new OlapSchemaLifeCycleStatus( //
          schemaName, //
          OlapSchemaLoadStatus.UNLOADED);

      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(status);
      olapEngineRequestContext.freezeTaskExecutorForSchema(schemaName, waitS, cancelS);
      return true;
    }

    if (schemaLogger.isInfoEnabled())
      schemaLogger.info("[schema] UNLOAD_SCHEMA (PHASE II) started [" + schemaName + "]");

    boolean unloaded = olapEngine.unloadSchema(olapEngineRequestContext, schemaName);
    return unloaded;
  }

  /**
   * When the context reports isMissing, it returns a LOADED status under a fixed name and does no
   * loading. Otherwise it reports the resulting status to the request status manager, but only if
   * loadSchemaMultiTasks returns normally.
   */
  public OlapSchemaLifeCycleStatus loadSchema(IOlapEngineLoadSchemaParams params) {
    if (olapEngineRequestContext.isMissing()) {
      return new OlapSchemaLifeCycleStatus("icCube's Missing", OlapSchemaLoadStatus.LOADED);
    }

    try {
      olapEngineRequestContext.onProgressPhase("loadSchemaStarted");
      // Builder executors are set up before either phase; the finally block releases them with the
      // same false flag, even when a phase throws.
      olapEngineRequestContext.setupBuilderLoadExecutors(false);
      OlapSchemaLifeCycleStatus status = loadSchemaMultiTasks(params);

      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestLoadSchemaStatus(getRequestUuid(), status);
      return status;
    } finally {
      olapEngineRequestContext.releaseBuilderLoadExecutors(false);
    }
  }

  private OlapSchemaLifeCycleStatus loadSchemaMultiTasks(IOlapEngineLoadSchemaParams params) {
    // Once the static out-of-memory flag is set, every load is refused with a RuntimeException
    // before any state is touched.
    if (OlapOOM.oom)
      throw new RuntimeException("load schema disabled on out-of-memory error");

    File factoryFile = params.getSchemaFactoryFile();

    IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
    // The request is attached to the factory file before the factory is fetched or created, so the
    // status manager links the request to the file even if creation fails.
    statusManager.onRequestAttachedToSchemaDefFactory(getRequestUuid(), factoryFile);

    IOlapBuilderSchemaDefFactory factory = olapEngineRequestContext.getOrCreateSchemaFactoryForLoad(factoryFile);

    String schemaName = factory.getSchemaName();

    if (olapEngineRequestContext.getLoadSchemaTask() == 0) {
      if (schemaLogger.isInfoEnabled())
        schemaLogger.info("[schema] LOAD_SCHEMA (multi-phases) started [" + schemaName + "] ["
            + factoryFile.getAbsolutePath() + "]");

      loadSchemaPhaseI(params, factory);
      olapEngineRequestContext.freezeTaskExecutorForSchema(schemaName, params.getWaitS(), params.getCancelS());
      OlapSchemaLifeCycleStatus status = olapEngineRequestContext.getLoadedSchemaStatusPhaseI();
      return status;
    }

    OlapSchemaLifeCycleStatus statusPhaseI = olapEngineRequestContext.getLoadedSchemaStatusPhaseI();
    if (statusPhaseI == null)
      throw new RuntimeException("internal error: missing load schema [" + schemaName + "] phase I status");

    OlapSchemaLifeCycleStatus status;
    status = loadSchemaPhaseII_(params, factory, statusPhaseI);
    return status;
  }

  private OlapSchemaLifeCycleStatus loadSchemaPhaseII_(
      IOlapEngineLoadSchemaParams params,
      IOlapBuilderSchemaDefFactory factory,
      OlapSchemaLifeCycleStatus statusPhaseI) {
    OlapSchemaLoadStatus loadStatusPhaseI = statusPhaseI.getLoadStatus();
    OlapSchemaLifeCycleStatus status;

    if (loadStatusPhaseI == OlapSchemaLoadStatus.LOADED
        || loadStatusPhaseI == OlapSchemaLoadStatus.INCREMENTAL_LOADED) {
      status = loadSchemaPhaseII(params, factory);
    } else
      status = statusPhaseI;

    // The builder context may be absent, so the phase II completion callback is guarded.
    OlapBuilderContext context = olapEngineRequestContext.getBuilderContext_();

    if (context != null) {
      OlapSchemaLoadStatus loadStatus = status.getLoadStatus();
      // For example, a phase I LOAD_ERROR passed through unchanged gives succeeded = false, and so
      // does an INCREMENTAL_LOAD_ERROR from phase II.
      boolean succeeded = loadStatus == OlapSchemaLoadStatus.LOADED
          || loadStatus == OlapSchemaLoadStatus.INCREMENTAL_LOADED;

      context.onSchemaCompletedPhaseII(succeeded);
    }
    return status;
  }

  private void loadSchemaPhaseI(IOlapEngineLoadSchemaParams params, IOlapBuilderSchemaDefFactory factory) {
    String schemaName = factory.getSchemaName();
    File factoryFile = params.getSchemaFactoryFile();

    try {
      if (schemaLogger.isInfoEnabled())
        schemaLogger.info("[schema] LOAD_SCHEMA (PHASE I) started [" + schemaName + "]");

      // A restore timestamp changes only the detail text; which load path is taken is decided
      // later.
      String ts = params.getRestoreTimestamp();
      if (ts != null)
        olapEngineRequestContext.onDetailAdded("Schema : " + schemaName, "Restoring the activity " + ts);
      else
        olapEngineRequestContext.onDetailAdded("Schema : " + schemaName, "Loading " + factoryFile.getAbsolutePath());

      unsafeLoadSchemaPhaseI(params, factory);
    } catch (IncrLoadLimitAuthException ex) {
      OlapLoggers.COMMAND
          .warn("LOAD SCHEMA  (PHASE I) recoverable incr-load not authorized : limit exceeded [" + schemaName + "]");

      OlapBuilderError error = new OlapBuilderError(OlapBuilderErrorCode.INCR_LOAD_LIMIT_NOT_AUTH);

      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestError(getRequestUuid(), error);

      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(
          new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOAD_ERROR));
    } catch (IncrLoadAuthException ex) {
      OlapLoggers.COMMAND
          .warn("LOAD SCHEMA (PHASE I) recoverable incr-load not authorized [" + schemaName + "]");

      OlapBuilderError error = new OlapBuilderError(OlapBuilderErrorCode.INCR_LOAD_NOT_AUTH);

      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestError(getRequestUuid(), error);

      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(
          new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOAD_ERROR));
    } catch (IncrLoadException ex) {
      // Contextual builder failures carry their own error list, which is forwarded as-is and not
      // logged here.
      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestErrors(getRequestUuid(), ex.cause.getErrors());

      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(
          new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOAD_ERROR));
    } catch (IncrLoadUnexpectedException ex) {
      // Unexpected runtime failures are logged with their cause and reported as a single
      // UNEXPECTED_ERROR wrapping that cause.
      OlapLoggers.COMMAND.warn("load schema (PHASE I) recoverable incr-load unexpected error [" + schemaName + "] ",
          ex.cause);

      OlapBuilderError unexpected = new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR, ex.cause);

      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestError(getRequestUuid(), unexpected);

      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(
          new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOAD_ERROR));

    } catch (FullLoadException ex) {
      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestErrors(getRequestUuid(), ex.cause.getErrors());

      OlapSchemaLifeCycleStatus status = //
          new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.LOAD_ERROR);

      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(status);
    } catch (FullLoadUnexpectedException ex) {
      OlapLoggers.COMMAND.warn("LOAD SCHEMA (PHASE I) full-load unexpected error [" + schemaName + "] ", ex.cause);

      OlapBuilderError unexpected = new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR, ex.cause);

      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestError(getRequestUuid(), unexpected);

      OlapSchemaLifeCycleStatus status = //
          new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.LOAD_ERROR);

      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(status);
    } finally {
      if (schemaLogger.isInfoEnabled())
        schemaLogger.info("[schema] LOAD_SCHEMA (PHASE I) done [" + schemaName + "]");
    }
  }

  /**
   * Picks the incremental path only when the caller did not ask for a full load and a matching
   * schema exists; otherwise it builds the schema from scratch.
   */
  private void unsafeLoadSchemaPhaseI(IOlapEngineLoadSchemaParams params, IOlapBuilderSchemaDefFactory factory)
      throws FullLoadUnexpectedException,
      FullLoadException,
      IncrLoadUnexpectedException,
      IncrLoadLimitAuthException,
      IncrLoadAuthException,
      IncrLoadException {

    String schemaName = factory.getSchemaName();
    // When restoring with a restoring schema, this returns true without asking the engine.
    boolean hasSchema = hasSchemaWithIncrementalActive(params, schemaName);

    if (!params.isExplicitFullLoad() && hasSchema)
      unsafeIncrLoadSchemaPhaseI(params, factory, schemaName);
    else
      unsafeFullLoadPhaseI(params, factory, schemaName);
  }

  /**
   * Builds a new schema and resolves its localization keys, then stores the schema and a LOADED
   * status in the context. The schema is only added to the engine in phase II. Contextual builder
   * failures become FullLoadException; any other RuntimeException becomes
   * FullLoadUnexpectedException.
   */
  private void unsafeFullLoadPhaseI(
      IOlapEngineLoadSchemaParams params,
      IOlapBuilderSchemaDefFactory factory,
      String schemaName) throws FullLoadUnexpectedException, FullLoadException {
    try {
      if (schemaLogger.isInfoEnabled())
        schemaLogger.info("[schema] LOAD_SCHEMA (PHASE I) full-load started [" + factory.getSchemaName() + "]");

      OlapSchema schema = OlapBuilderSchemaMain.create(olapEngineRequestContext, params,
          olapEngine.getProperties(),
          olapEngine.getFunctionRepository(),
          false,
          factory);

      // Localization post-processing logs to the builder logger, not the schema logger.
      Logger logger = olapEngineRequestContext.getLoggers().builder();
      setupSchemaLocalization(logger, schema);

      OlapSchemaLifeCycleStatus status = new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.LOADED);

      olapEngineRequestContext.setLoadedSchemaPhaseI(schema);
      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(status);
    } catch (OlapContextualBigException ex) {
      throw new FullLoadException(ex);
    } catch (RuntimeException ex) {
      throw new FullLoadUnexpectedException(ex);
    }
  }

  /**
   * Resolves the schema's localization keys, logging start and done; the done message is logged
   * even when resolution throws. Exceptions reach the caller, and during a full load a
   * RuntimeException is then wrapped as unexpected.
   */
  public static void setupSchemaLocalization(Logger logger, OlapSchema schema) {
    try {
      OlapSchemaLocalization localization = schema.getLocalization();

      if (logger.isInfoEnabled())
        logger.info("[schema] schema [" + schema.getName() + "] localization post-processing started");

      localization.resolveLocalisationKeys(logger, schema);
    } finally {
      if (logger.isInfoEnabled())
        logger.info("[schema] schema [" + schema.getName() + "] localization post-processing done");
    }
  }

  /**
   * Prepares an incremental load against an existing schema and stores the resulting builder
   * context and status for phase II. Each failure is mapped to the matching checked exception for
   * loadSchemaPhaseI to report.
   */
  private void unsafeIncrLoadSchemaPhaseI(
      IOlapEngineLoadSchemaParams params,
      IOlapBuilderSchemaDefFactory factory,
      String schemaName)
      throws IncrLoadUnexpectedException, IncrLoadLimitAuthException, IncrLoadAuthException, IncrLoadException {

    try {
      if (schemaLogger.isInfoEnabled())
        schemaLogger.info("[schema] LOAD_SCHEMA (PHASE I)  incr-load started [" + factory.getSchemaName() + "]");

      OlapSchema loadedSchema;

      // A restoring schema takes precedence; otherwise the current schema is fetched in READ mode,
      // while phase II fetches it in WRITE mode.
      if (params.isRestoreActivated() && params.getRestoringSchema() != null)
        loadedSchema = params.getRestoringSchema();
      else
        loadedSchema = getSchema(IcCubeSchemaAccessLockMode.READ, schemaName);

      // This RuntimeException is caught below and surfaces as IncrLoadUnexpectedException.
      if (loadedSchema == null)
        throw new RuntimeException("internal error: missing schema (" + schemaName + ")");

      OlapBuilderContext context = OlapBuilderSchemaMain
          .incrementalLoadPhaseI(olapEngineRequestContext, params, loadedSchema);

      // A null context means incremental loading was deactivated after an earlier failed
      // incremental load. The INCREMENTAL_LOAD_DEACTIVATED status makes loadSchemaPhaseII_ skip
      // phase II and return that status.
      if (context == null) {
        schemaLogger.error("[schema] LOAD_SCHEMA (PHASE I)  incr-load de-activated due to previous incr-load on-error ["
            + factory.getSchemaName() + "]");

        olapEngineRequestContext.onDetailAdded("Load Info.",
            "Nothing done (incremental load deactivated due to previous error).");

        OlapSchemaLifeCycleStatus status = //
            new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOAD_DEACTIVATED);

        olapEngineRequestContext.setIncrLoadedBuilderContextPhaseI(context);
        olapEngineRequestContext.setLoadedSchemaStatusPhaseI(status);
        return;
      }

      OlapSchemaLifeCycleStatus status = new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOADED);

      olapEngineRequestContext.setIncrLoadedBuilderContextPhaseI(context);
      olapEngineRequestContext.setLoadedSchemaStatusPhaseI(status);
    } catch (OlapBuilderIncrLoadLimitNotAuthException ex) {
      throw new IncrLoadLimitAuthException(ex);
    } catch (OlapBuilderIncrLoadNotAuthException ex) {
      throw new IncrLoadAuthException(ex);
    } catch (OlapContextualBigException ex) {
      throw new IncrLoadException(ex);
    } catch (RuntimeException ex) {
      throw new IncrLoadUnexpectedException(ex);
    }
  }

  /**
   * Mirrors loadSchemaPhaseI, but returns the error status instead of storing it in the context. A
   * full-load unexpected failure yields LOAD_ERROR; each incremental failure yields
   * INCREMENTAL_LOAD_ERROR. RuntimeExceptions thrown directly by unsafeLoadSchemaPhaseII are not
   * among the caught types.
   */
  private OlapSchemaLifeCycleStatus loadSchemaPhaseII(IOlapEngineLoadSchemaParams params,
      IOlapBuilderSchemaDefFactory factory) {
    String schemaName = factory.getSchemaName();
    try {
      if (schemaLogger.isInfoEnabled())
        schemaLogger.info("[schema] LOAD_SCHEMA (PHASE II) started [" + schemaName + "]");

      return unsafeLoadSchemaPhaseII(params, factory);
    } catch (FullLoadUnexpectedException ex) {
      OlapLoggers.COMMAND.warn("LOAD SCHEMA (PHASE II) full-load unexpected error [" + schemaName + "] ", ex.cause);

      OlapBuilderError unexpected = new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR, ex.cause);

      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestError(getRequestUuid(), unexpected);

      return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.LOAD_ERROR);
    } catch (IncrLoadAuthException ex) {
      OlapLoggers.COMMAND
          .warn("LOAD SCHEMA (PHASE II) incr-load not authorized [" + schemaName + "]");

      OlapBuilderError error = new OlapBuilderError(OlapBuilderErrorCode.INCR_LOAD_NOT_AUTH);

      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestError(getRequestUuid(), error);

      return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOAD_ERROR);
    } catch (IncrLoadUnexpectedException ex) {
      OlapLoggers.COMMAND.warn("LOAD SCHEMA (PHASE II) incr-load unexpected error [" + schemaName + "] ", ex.cause);

      OlapBuilderError unexpected = new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR, ex.cause);

      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestError(getRequestUuid(), unexpected);

      return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOAD_ERROR);
    } catch (IncrLoadException ex) {
      IcCubeRequestStatusManager statusManager = olapEngineRequestContext.getRequestStatusManager();
      statusManager.onRequestErrors(getRequestUuid(), ex.cause.getErrors());

      return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.INCREMENTAL_LOAD_ERROR);
    } finally {
      if (schemaLogger.isInfoEnabled())
        schemaLogger.info("[schema] LOAD_SCHEMA (PHASE II) done [" + factory.getSchemaName() + "]");
    }
  }

  private OlapSchemaLifeCycleStatus unsafeLoadSchemaPhaseII(
      IOlapEngineLoadSchemaParams params,
      IOlapBuilderSchemaDefFactory factory)
      throws FullLoadUnexpectedException,
      IncrLoadUnexpectedException,
      IncrLoadAuthException,
      IncrLoadException {

    OlapSchema loadedSchemaPhaseI = olapEngineRequestContext.getLoadedSchemaPhaseI();
    if (loadedSchemaPhaseI != null)
      return unsafeFullLoadSchemaPhaseII(params, factory, loadedSchemaPhaseI);

    String schemaName = factory.getSchemaName();

    OlapSchema loadedSchema;

    // The schema is taken in WRITE mode here because the incremental data is applied to it.
    if (params.isRestoreActivated() && params.getRestoringSchema() != null)
      loadedSchema = params.getRestoringSchema();
    else
      loadedSchema = getSchema(IcCubeSchemaAccessLockMode.WRITE, schemaName);

    if (factory.incrementalLoadActive() && loadedSchema != null) {
      OlapBuilderContext context = olapEngineRequestContext.getIncrLoadedBuilderContextPhaseI();
      if (context != null)
        return unsafeIncrLoadSchemaPhaseII(factory, loadedSchema, context);
    }
    throw new RuntimeException("internal error : load schema (PHASE II) - missing schema / context");
  }

  private OlapSchemaLifeCycleStatus unsafeFullLoadSchemaPhaseII(
      IOlapEngineLoadSchemaParams params,
      IOlapBuilderSchemaDefFactory factory,
      OlapSchema loadedSchemaPhaseI) throws FullLoadUnexpectedException {
    boolean isCreateOfflineOnly = params.getOfflineMode() == OlapEngineOfflineMode.WRITE_ONLY;
    String info = isCreateOfflineOnly ? "(create-offline-only) " : "";

    try {
      if (schemaLogger.isInfoEnabled())
        schemaLogger
            .info("[schema] LOAD_SCHEMA " + info + "(PHASE II) full-load started [" + factory.getSchemaName() + "]");

      if (!isCreateOfflineOnly)
        olapEngine.addSchema(olapEngineRequestContext, loadedSchemaPhaseI);

      if (schemaLogger.isInfoEnabled())
        schemaLogger
            .info("[schema] LOAD_SCHEMA " + info + "(PHASE II) full-load done [" + factory.getSchemaName() + "]");

      return new OlapSchemaLifeCycleStatus(loadedSchemaPhaseI.getName(), OlapSchemaLoadStatus.LOADED);
    } catch (RuntimeException ex) {
      schemaLogger.error(
          "[schema] LOAD_SCHEMA " + info + "(PHASE II)  full-load done on-error (unexpected) [" + factory.getSchemaName()
              + "]");
      throw new FullLoadUnexpectedException(ex);
    }
  }

  private OlapSchemaLifeCycleStatus unsafeIncrLoadSchemaPhaseII(
      IOlapBuilderSchemaDefFactory factory,
      OlapSchema loadedSchema,
      OlapBuilderContext context) throws IncrLoadUnexpectedException, IncrLoadAuthException, IncrLoadException {
    if (schemaLogger.isInfoEnabled())
      schemaLogger.info("[schema] LOAD_SCHEMA (PHASE II) incr-load started [" + factory.getSchemaName() + "]");

    try {
      OlapSchemaIncrLoadInfo incrLoadInfo = //
          OlapBuilderSchemaMain.incrementalLoadPhaseII(context, loadedSchema);

      boolean didSomething = incrLoadInfo.hasNewData();

      if (didSomething)
        olapEngine.incrLoadSchema(olapEngineRequestContext, loadedSchema, incrLoadInfo);
      else
        context.onIncrLoadWithoutData();

      if (schemaLogger.isInfoEnabled())
        schemaLogger.info(
            "[schema] LOAD_SCHEMA (PHASE II) incr-load done " + (didSomething ? "" : "without data ")
                + "[" + factory.getSchemaName() + "]");

      return new OlapSchemaLifeCycleStatus(loadedSchema.getName(), OlapSchemaLoadStatus.INCREMENTAL_LOADED);
    } catch (OlapBuilderIncrLoadNotAuthException ex) {
      throw new IncrLoadAuthException(ex);
    } catch (OlapContextualBigException ex) {
      // On contextual or unexpected failures, the engine's incremental error handler runs on the
      // schema before the exception is rethrown.
      olapEngine.incrLoadSchemaOnError(olapEngineRequestContext, loadedSchema);
      schemaLogger.error("[schema] LOAD_SCHEMA (PHASE II) incr-load done on-error [" + factory.getSchemaName() + "]");
      throw new IncrLoadException(ex);
    } catch (RuntimeException ex) {
      olapEngine.incrLoadSchemaOnError(olapEngineRequestContext, loadedSchema);
      schemaLogger.error(
          "[schema] LOAD_SCHEMA (PHASE II) incr-load done on-error (unexpected) [" + factory.getSchemaName()
              + "]");
      throw new IncrLoadUnexpectedException(ex);
    }
  }

  private boolean hasSchemaWithIncrementalActive(IOlapEngineLoadSchemaParams params, String name) {
    if (!params.isExplicitFullLoad()
        && params.isRestoreActivated()
        && params
            .getRestoringSchema() != null)
      return true;

    // The authorization check uses the permissions returned by elevateForBuilderPermissions, split
    // into application and schema parts.
    OlapRolePermissions elevated = olapEngineRequestContext.elevateForBuilderPermissions();
    OlapRoleApplicationPermissions applicationPermissions = elevated.getApplicationPermissions();
    IOlapSchemasPermission schemasPermissions = elevated.getSchemasPermissions();
    OlapRuntimeContext rContext = olapEngineRequestContext.asRuntimeContext();
    return olapEngine.hasAuthorizedSchemaWithIncrementalActive(//
        rContext,
        applicationPermissions,
        schemasPermissions,
        name);
  }

  /**
   * Each nested exception keeps the failure it wraps in its own cause field, which the catch
   * blocks read to get error lists or the underlying exception for reporting. This one wraps a
   * contextual builder failure from a full load.
   */
  static class FullLoadException
      extends Exception {
    private static final long serialVersionUID = 8275724980935707125L;

    private final OlapContextualBigException cause;

    public FullLoadException(OlapContextualBigException cause) {
      this.cause = cause;
    }
  }

  /**
   * Wraps any other RuntimeException from a full load; it is reported as UNEXPECTED_ERROR with
   * LOAD_ERROR status.
   */
  static class FullLoadUnexpectedException
      extends Exception {
    private static final long serialVersionUID = -6383072333204403870L;

    private final RuntimeException cause;

    public FullLoadUnexpectedException(RuntimeException cause) {
      this.cause = cause;
    }
  }

  /**
   * Wraps a contextual builder failure from an incremental load; the catch blocks forward its
   * error list.
   */
  static class IncrLoadException
      extends Exception {
    private static final long serialVersionUID = 8086521715595456260L;

    private final OlapContextualBigException cause;

    public IncrLoadException(OlapContextualBigException cause) {
      this.cause = cause;
    }
  }

  /**
   * Wraps a builder refusal to run an incremental load; it is reported as INCR_LOAD_NOT_AUTH.
   */
  static class IncrLoadAuthException
      extends Exception {
    private static final long serialVersionUID = -3334161489340835136L;

    private final OlapBuilderIncrLoadNotAuthException cause;

    public IncrLoadAuthException(OlapBuilderIncrLoadNotAuthException cause) {
      this.cause = cause;
    }
  }

  static class IncrLoadLimitAuthException
      extends Exception {
    private static final long serialVersionUID = 4041849240816684092L;

    private final OlapBuilderIncrLoadLimitNotAuthException cause;

    public IncrLoadLimitAuthException(OlapBuilderIncrLoadLimitNotAuthException cause) {
      this.cause = cause;
    }
  }

  /**
   * Wraps any other RuntimeException from an incremental load; it is reported as UNEXPECTED_ERROR
   * with INCREMENTAL_LOAD_ERROR status.
   */
  static class IncrLoadUnexpectedException
      extends Exception {
    private static final long serialVersionUID = 5522373950820153312L;

    private final RuntimeException cause;

    public IncrLoadUnexpectedException(RuntimeException cause) {
      this.cause = cause;
    }
  }
}
