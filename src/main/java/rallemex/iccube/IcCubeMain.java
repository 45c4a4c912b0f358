/*
 * Runs the engine as a console. main checks the arguments, reads the configuration with a fresh
 * runtime, verifies the licence file beside it, then hands over to run. run wires the engine, its
 * services and the context in a fixed order and opens one administrator session. It then sets up
 * roles and plug-ins and loads the schema through loadSchema; only on success does it feed each
 * input line to execute. execute compiles the statement, takes the schema lock the compiled
 * instruction asks for, answers from the REST result cache when it can, and otherwise executes and
 * writes JSON; a finally block in run shuts every service down whatever happened.
 */
package rallemex.iccube;

import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinitions;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorization.permissions.service.OlapNotEnabledRolePermissionsService;
import rallemex.iccube.authorization.permissions.service.OlapOnTheFlyRolePermissionsService;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.iccube.builder.factory.schema.OlapBuilderSchemaDefFactoryJaxbHelper;
import rallemex.iccube.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.iccube.cluster.master.request.M_NoCancellingRequestManager;
import rallemex.iccube.cluster.master.request.M_NoTimeoutRequestManager;
import rallemex.iccube.configuration.OlapServerConfiguration;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.OlapEngineJavaMdxConfiguration;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.directories.OlapClusterConfiguration;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.housekeeper.M_DefaultHouseKeeper;
import rallemex.iccube.housekeeper.M_HouseKeeper;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.info.OlapLixVerifier;
import rallemex.iccube.notification.OlapNotificationDefaultService;
import rallemex.iccube.notification.OlapNotificationNopService;
import rallemex.iccube.notification.OlapNotificationService;
import rallemex.iccube.notification.definition.OlapNotificationServiceDefinition;
import rallemex.iccube.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.iccube.notification.transporter.OlapNotificationTransportService;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.iccube.olap.component.command.builtin.OlapLoadAllPluginsHelper;
import rallemex.iccube.olap.component.command.builtin.OlapEngineRestoreSchemaParams;
import rallemex.iccube.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.iccube.olap.component.command.builtin.OlapRestoreSchemaHelper;
import rallemex.iccube.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.iccube.olap.component.command.builtin.OlapSchemaLoadStatus;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.iccube.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSetTpp;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.eval.rest.RestResultStoreReferenceKey;
import rallemex.iccube.olap.eval.rest.RestResultStoreSerializer;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.common.IOlapProtocol;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.principal.OlapInternalPrincipal;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestType;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.request.task.IcCubeSchemaAccessLock;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.runtime.OlapRuntimeFactory;
import rallemex.iccube.tenants.OlapTenantManager;

import jakarta.xml.bind.JAXBException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The start of the server: reads the configuration file, checks the licence (the licence file
 * lies beside the configuration file) and, behind the check, loads one schema of the cubes
 * directory and answers the MDX statements read from the standard input, one a line.
 * <p>
 * Arguments: the configuration file and the name of the schema to load and query.
 */
public class IcCubeMain {

  /**
   * Resolved against the configuration file's directory, not the working directory.
   */
  public static final String LICENSE_FILE_NAME = "icCube.lic";
  /**
   * Looked up in that same directory by createNotificationService; a missing file means no
   * notifications.
   */
  public static final String NOTIFICATION_FILE_NAME = "icCubeNotification.xml";

  public static void main(String[] args) throws Exception {
    // Anything but exactly two arguments exits with 1 before anything is read.
    if (args.length != 2) {
      System.err.println("usage: IcCubeMain <configuration file> <schema name>");
      System.exit(1);
    }
    // Made absolute so that getParentFile below is not null when a bare name such as server.xml is
    // given.
    File configurationFile = new File(args[0]).getAbsoluteFile();
    // The runtime comes first because reading the configuration needs it.
    OlapRuntime runtime = OlapRuntimeFactory.create();
    OlapServerConfiguration configuration = OlapServerConfiguration.read(runtime, configurationFile);

    // Without a handler the verifier logs its message and ends the process with -2 on a refusal.
    File lic = new File(configurationFile.getParentFile(), LICENSE_FILE_NAME);
    OlapLixContent lix = OlapLixVerifier.verify(null, lic, true);
    // A null licence content ends main here; run is never called.
    if (lix == null) {
      return;
    }

    // Standard input is decoded as UTF-8; run takes the reader and stream as parameters, so it can
    // also be driven from other sources.
    run(lix, runtime, configuration, args[1], new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
  }

  /**
   * Everything behind the licence check: creates the engine and its services as the configuration
   * asks (the roles of the roles directory apply when the licence has access rights), loads the
   * plug-ins of the installation and the schema (or restores it from its latest valid backup),
   * then executes each line read as one MDX statement (tidy evaluation) and prints its result as
   * JSON, or the message of its error. The end of the input shuts the engine down.
   */
  public static void run(OlapLixContent lix,
                         OlapRuntime runtime,
                         OlapServerConfiguration configuration,
                         String schemaName,
                         BufferedReader in,
                         PrintStream out) throws Exception {
    // Registered before anything below reads XML, that is the roles file and the schema.
    OlapBuilderSchemaDefFactoryJaxbHelper.registerJaxbListeners();
    OlapEngineComponentConfiguration componentConfiguration = configuration.getOlapEngineComponentConfiguration();
    OlapEngineJavaMdxConfiguration javaMdxConfiguration = componentConfiguration.getJavaMdxConfiguration();
    // Shared by the request status manager and the session created below.
    boolean sessionLess = configuration.getWebApp().isSessionLess();
    OlapDirectories directories = new OlapDirectories(runtime, configuration.getDirectories());

    // Built before the context, which takes it, and before the cache manager, which is built on
    // it.
    OlapEngineComponent engine = new OlapEngineComponent(lix,
                                                         componentConfiguration,
                                                         null,
                                                         runtime,
                                                         directories,
                                                         new OlapFunctionRepository(),
                                                         new OlapBuilderTableExecutorPool(),
                                                         false);
    IcCubeRequestStatusManager requestStatusManager = new IcCubeRequestStatusManager(sessionLess,
                                                                                     M_NoCancellingRequestManager.INSTANCE,
                                                                                     M_NoTimeoutRequestManager.INSTANCE);
    OlapCacheManager cacheManager = new OlapCacheManager(engine);
    // Whether statements may run side by side and on several threads comes from the licence, not
    // the configuration.
    OlapMdxExecutorsManager mdxExecutorsManager = new OlapMdxExecutorsManager(lix.isSimultaneousMdxQueryAvailable(),
                                                                              lix.isMultithreadedMdxQueryAvailable(),
                                                                              componentConfiguration.getMdxEvalConfiguration());
    // Whether backups are available comes from the licence.
    M_BackupManagerContainer backupManager = new M_BackupManagerContainer(lix.isBackupAvailable(), componentConfiguration.getBackupConfiguration());
    M_HouseKeeper houseKeeper = new M_DefaultHouseKeeper();
    // Created before the context because the context takes it; a bad notification file is reported
    // on out, not thrown.
    OlapNotificationService notificationService = createNotificationService(lix, configuration.getFile(), out);

    // Java MDX counts as active only when its configuration exists and is active; the licence's
    // access-rights flag picks the on-the-fly permissions service, else the not-enabled one.
    OlapEngineApplicationContext context = new OlapEngineApplicationContext(new OlapClusterConfiguration(),
                                                                            false,
                                                                            new OlapTenantManager(runtime),
                                                                            javaMdxConfiguration != null && javaMdxConfiguration.isActive(),
                                                                            componentConfiguration.isJavaMdxNativesActivated(),
                                                                            notificationService,
                                                                            runtime,
                                                                            null,
                                                                            directories,
                                                                            configuration.getUserDefinedProperties(),
                                                                            lix.isAccessRightsAvailable() ? new OlapOnTheFlyRolePermissionsService() : new OlapNotEnabledRolePermissionsService(),
                                                                            IOlapServiceConfiguration.empty(),
                                                                            cacheManager,
                                                                            engine,
                                                                            mdxExecutorsManager,
                                                                            requestStatusManager,
                                                                            backupManager,
                                                                            houseKeeper);
    // The cluster exists only once the context is built, so the cache manager is attached here
    // rather than at its creation.
    cacheManager.attachCluster(context.getCluster());

    // Every request of this process runs as this one principal, in the engine's locale.
    OlapInternalPrincipal user = new OlapInternalPrincipal("icCube", "administrator", engine.getLocale());
    // A random id for the single session used by every request below.
    OlapEngineSessionContext session = new OlapEngineSessionContext(context, sessionLess, UUID.randomUUID().toString(), user);
    try {
      // Roles come first, so permissions are in place before plug-ins, the schema and any
      // statement.
      setupRoles(context.getAuthorizationService(), directories.getRolesDirectory__(), out);
      // Plug-ins load before the schema, in their own request.
      new OlapLoadAllPluginsHelper(runtime.getVfs(), new OlapEngineRequestContext(session, OlapRequestId.next(OlapRequestType.UNKNOWN), true), null).loadAllPlugins(lix);
      String error = loadSchema(context, session, schemaName);
      // On a failed load the error is notified and printed and run returns; the finally block
      // still shuts everything down.
      if (error != null) {
        notificationService.onSchemaLoadError(UUID.randomUUID().toString(), user.getName(), schemaName);
        out.println(error);
        return;
      }
      // Notified only after a successful load: the full load first, then server ready.
      notificationService.onSchemaFullLoad(UUID.randomUUID().toString(), user.getName(), schemaName);
      notificationService.onServerReady();
      String mdx;
      // readLine gives null at the end of input, which ends the loop; blank lines are skipped.
      while ((mdx = in.readLine()) != null) {
        if (!mdx.isBlank()) {
          try {
            execute(out, session, schemaName, mdx);
          } catch (OlapRoleAuthorizationRuntimeException ex) {
            // Only role-authorization failures are caught per line, printed and passed over; any
            // other exception leaves run through the finally block.
            out.println(ex.getMessage());
          }
        }
      }
    } finally {
      // Runs on a normal end, on a load error and on an exception; the session goes first, the
      // status manager hears of the shutdown before the executors stop, and the engine stops last.
      session.onSessionDestroyed();
      requestStatusManager.onShutdownStarted();
      mdxExecutorsManager.shutdownNow();
      backupManager.shutdownNow();
      houseKeeper.shutdownNow();
      notificationService.stop();
      context.getAuthorizationService().shutdownNow();
      engine.shutdownNow(true);
    }
  }

  /**
   * The service of the notification file beside the configuration file when the licence has
   * notifications, its transport services created from their classes; else, or on an error of the
   * file (printed), the service that sends nothing.
   */
  private static OlapNotificationService createNotificationService(OlapLixContent lix, File configurationFile, PrintStream out) {
    File file = new File(configurationFile.getParentFile(), NOTIFICATION_FILE_NAME);
    // No notifications when the licence lacks them or the file is absent; nothing is printed in
    // that case.
    if (!lix.isNotificationAvailable() || !file.exists()) {
      return new OlapNotificationNopService();
    }
    try {
      OlapNotificationServiceDefinition definition = OlapNotificationServiceDefinition.parseFromXml(file);
      List<OlapNotificationTransportService> services = new ArrayList<>();
      for (OlapNotificationTransportServiceDefinition serviceDefinition : definition.getServices()) {
        // Validated before its class is loaded, so a bad definition fails without instantiating
        // anything.
        serviceDefinition.validate();
        // The class named in the file is loaded by name, created through its no-argument
        // constructor, then configured with its own definition.
        OlapNotificationTransportService service = (OlapNotificationTransportService) Class.forName(serviceDefinition.getServiceClass()).getDeclaredConstructor().newInstance();
        service.configure(serviceDefinition);
        services.add(service);
      }
      OlapNotificationDefaultService notifications = new OlapNotificationDefaultService("icCube", services);
      notifications.configure(definition);
      return notifications;
    } catch (Exception ex) {
      out.println("notification [" + file.getName() + "] not read [" + ex.getMessage() + "]");
      return new OlapNotificationNopService();
    }
  }

  /**
   * Creates the permissions of the roles file of the roles directory, when there is one. The roles
   * without error are kept and the errors printed; an unreadable file leaves the predefined roles.
   */
  private static void setupRoles(IOlapPermissionsService permissions, File rolesDirectory, PrintStream out) {
    // A roles directory without this file leaves the permissions untouched.
    File file = new File(rolesDirectory, OlapRoleDefinitions.FULL_FILE_NAME);
    if (!file.exists()) {
      return;
    }
    try {
      OlapRoleDefinitions roles = CdXmlUtils.unmarshall(OlapRoleDefinitions.FILE_ENCODING, file, OlapRoleDefinitions.class);
      permissions.setupApplicationsPermissionsOnStartup(OlapRequestId.next(OlapRequestType.UNKNOWN), roles);
    } catch (JAXBException | IOException ex) {
      permissions.setupOnStartupError();
      out.println("roles [" + file.getName() + "] not read [" + (ex instanceof JAXBException jaxb ? CdXmlUtils.getJAXBMessage(jaxb) : ex.getMessage()) + "]");
    } catch (OlapContextualBigException ex) {
      for (OlapContextualError<?> error : ex.getErrors()) {
        out.println(error);
      }
    }
  }

  /**
   * Loads the schema, or restores it from its latest valid backup, in two phases: the build, then
   * its publication under the schema's write lock (run whatever the build returned).
   *
   * @return null once loaded, else the error to print
   */
  @Nullable
  private static String loadSchema(OlapEngineApplicationContext context, OlapEngineSessionContext session, String schemaName) {
    // Null when the cubes directory holds no factory for this name; nothing is loaded then.
    File factoryFile = context.getOlapEngineComponent().getSchemaFactoryFile(OlapRuntimeContext.create(context), schemaName);
    if (factoryFile == null) {
      return "no schema [" + schemaName + "] in the cubes directory";
    }
    // One request context serves both phases, so the task index set below and the write lock pass
    // through it.
    OlapEngineRequestContext requestContext = new OlapEngineRequestContext(session, OlapRequestId.next(OlapRequestType.UNKNOWN), true);
    // A null timestamp means no valid backup, so the schema is loaded from its factory file;
    // otherwise it is restored from that backup.
    String timestamp = requestContext.getOrCreateBackupManager().getLatestValidBackup(schemaName);
    IOlapEngineLoadSchemaParams params;
    try {
      // Building either params object can fail with OlapBuilderErrorException, for a restore while
      // getting the backup's schema factory; the failure becomes the returned message.
      params = timestamp == null
          ? new OlapEngineLoadSchemaParams(factoryFile, true, -1, -1, OlapEngineOfflineMode.OFF, null, false)
          : new OlapEngineRestoreSchemaParams(false, null, requestContext.getOrCreateSchemaFactoryForRestore(schemaName, timestamp), schemaName, timestamp, null, false, -1, -1);
    } catch (OlapBuilderErrorException ex) {
      return "schema [" + schemaName + "] not loaded [" + ex.getMessage() + "]";
    }

    // phase I
    requestContext.setLoadSchemaTask(0);
    load(requestContext, params);
    // The write lock covers only phase II.
    IcCubeSchemaAccessLock lockWRITE = IcCubeSchemaAccessLock.create(schemaName, IcCubeSchemaAccessLockMode.WRITE);
    requestContext.setSchemaAccessLock(lockWRITE);
    OlapSchemaLifeCycleStatus status;
    try {
      // phase II, whatever phase I returned: it publishes the schema, or ends the failed load
      // (its backup) and returns the status of phase I
      requestContext.setLoadSchemaTask(1);
      status = load(requestContext, params);
    } finally {
      // Cleared in finally, so an exception in phase II still releases the lock.
      requestContext.clearAccessReadWriteLock(lockWRITE);
    }
    // Only phase II's status counts; any status other than LOADED is printed as its enum value.
    return status.getLoadStatus() == OlapSchemaLoadStatus.LOADED ? null : "schema [" + schemaName + "] not loaded [" + status.getLoadStatus() + "]";
  }

  private static OlapSchemaLifeCycleStatus load(OlapEngineRequestContext requestContext, IOlapEngineLoadSchemaParams params) {
    // Restore params go to the restore helper and every other params object to the load helper;
    // the same dispatch serves both phases.
    return params instanceof OlapEngineRestoreSchemaParams restore
        ? new OlapRestoreSchemaHelper(requestContext).restoreSchema(restore)
        : new OlapLoadSchemaHelper(requestContext).loadSchema(params);
  }

  /**
   * Executes one MDX statement in its own request, holding the schema lock its compilation asks
   * for, and prints the result. With the result cache on for the REST API (the tidy JSON answers),
   * a result stored for the statement is printed as it is, and a new JSON result is stored.
   */
  private static void execute(PrintStream out, OlapEngineSessionContext session, String schemaName, String mdx) throws IOException {
    // Each statement gets a fresh request context and request id.
    OlapEngineRequestContext requestContext = new OlapEngineRequestContext(session, OlapRequestId.next(OlapRequestType.UNKNOWN), false);
    requestContext.setupMdxRequestProperties(false, null, true, null, null, null, null);

    OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
    // A result already present after compilation skips locking, the cache lookup and execution;
    // resultCache then stays null, so such a result is never stored.
    OlapEngineMdxStatementCompilationInfo compilationInfo = helper.compileMdxStatement(schemaName, mdx, UUID.randomUUID().toString());
    OlapResStatementDataSet<?> result = compilationInfo.getResult();
    // Built from the MDX text and fixed flags, so the same line sent twice can be answered from
    // the cache the second time.
    OlapResultStoreReferenceKey resultKey = new RestResultStoreReferenceKey(mdx, true, false, true, null, false);
    OlapResultCache resultCache = null;
    if (result == null) {
      OlapStatementInstr instr = compilationInfo.getStatementInstr();
      // The compiled instruction says which lock mode it needs; the schema is fetched in that mode
      // under that lock.
      IcCubeSchemaAccessLockMode mode = instr.getSchemaAccessLockMode();
      IcCubeSchemaAccessLock lock = IcCubeSchemaAccessLock.create(schemaName, mode);
      requestContext.setSchemaAccessLock(lock);
      try {
        OlapSchema schema = session.getApplicationContext().getOlapEngineComponent().getAuthorizedSchema(requestContext, mode, schemaName);
        resultCache = requestContext.getOrCreateResultCache(IOlapProtocol.REST_API, schema);
        // A null cache means no REST result cache for this schema: no lookup here, and nothing
        // stored below.
        OlapResultStoreDeSerializer cached = resultCache != null ? resultCache.getResult(requestContext, resultKey) : null;
        if (cached != null) {
          // Stored bytes are written as they are, plus a newline; the return still runs the
          // finally and releases the lock.
          cached.read(out);
          out.println();
          return;
        }
        result = helper.executeMdxStatement(compilationInfo, schema);
      } finally {
        // Released once the result exists; the JSON serialization below runs without the lock.
        requestContext.clearAccessReadWriteLock(lock);
      }
    }

    IOlapSerializedTidyResource json = null;
    // An error prints its message only; json stays null, so nothing is cached.
    if (result.isError()) {
      out.println(result.getErrorMessage());
    } else if (result instanceof OlapResSelectStatementDataSetT select) {
      // The three tidy result kinds serialize to JSON the same way.
      json = select.serializeAsJson(requestContext, null);
    } else if (result instanceof OlapResSelectStatementDataSetTpp select) {
      json = select.serializeAsJson(requestContext, null);
    } else if (result instanceof OlapResDrillthroughStatementDataSet drillthrough) {
      json = drillthrough.serializeAsJson(requestContext, null);
    } else {
      // Any other result is printed through toString and not cached.
      out.println(result);
    }
    if (json != null) {
      try {
        // Serialized into memory first, so the same bytes are both printed and stored.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        json.write(bytes);
        out.write(bytes.toByteArray());
        out.println();
        if (resultCache != null) {
          // Stored with the request's date for the result cache, so the next identical line is
          // answered by the lookup above.
          resultCache.addResult(requestContext, resultKey, new RestResultStoreSerializer(null, requestContext.getTodayForResultCache(), bytes.toByteArray()));
        }
      } finally {
        // Released even when writing or storing fails.
        json.release();
      }
    }
  }
}
