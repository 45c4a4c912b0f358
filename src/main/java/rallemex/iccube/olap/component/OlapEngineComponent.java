/*
 * Holds the engine-wide services (configuration, locale, function, module-method, table-aggregator
 * and builder repositories, plugin bookkeeping, file cleaner and builder executor pool) and routes
 * every schema operation to a per-tenant schema manager. Schema managers live in a concurrent map
 * keyed by tenant name; the entry for requests without a tenant is created by the constructor, and
 * tenant entries are created lazily on first access. Schema definition files and offline snapshots
 * are reached through a file-system helper that is rebuilt from the context's resolved directories
 * on each call. Schema loads can be throttled by an optional fair semaphore: a caller takes a
 * token with getSchemaLoadToken, runs the load while reporting progress through the lifecycle
 * callbacks, and hands the token back with releaseSchemaLoadToken.
 */
package rallemex.iccube.olap.component;

import rallemex.common.collection.CdTruncatedList;
import rallemex.common.exception.CdError;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.revision.CdVFileRevHelperConf;
import rallemex.common.fs.revision.CdVFileRevManagerKind;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.locale.CdLanguageIdentifierHelper;
import rallemex.iccube.authentication.OlapAuthenticationServiceClasses;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.builder.OlapBuilderMetaInformationRepository;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cleaner.OlapNopFileCleaner;
import rallemex.iccube.cleaner.OlapWindowsFileCleaner;
import rallemex.iccube.common.OlapListenerList;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.plugins.OlapConfPluginContainer;
import rallemex.iccube.configuration.component.plugins.builder.OlapConfBuilderPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfFunctionPlugin;
import rallemex.iccube.configuration.component.plugins.function.OlapConfJavaTableAgrregatorPlugin;
import rallemex.iccube.configuration.component.plugins.intializer.OlapConfAuthenticationServicePlugin;
import rallemex.iccube.configuration.component.plugins.method.OlapConfMethodsPlugin;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.directories.OlapEngineDirectories;
import rallemex.iccube.directories.OlapEngineDirectoriesResolved;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.olap.component.bigbrother.IOlapBigBrotherMgr;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.plugins.OlapEngineAllPluginsInfo;
import rallemex.iccube.olap.component.plugins.OlapEnginePluginInfo;
import rallemex.iccube.olap.component.schemas.IOlapEngineSchemaDataUpdatedListener;
import rallemex.iccube.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.iccube.olap.component.schemas.IOlapSchemaFactoryFileAction;
import rallemex.iccube.olap.component.schemas.IOlapSchemaFactoryInfoAction;
import rallemex.iccube.olap.component.schemas.OlapEngineFileSystemSchemaDefFactoryHelper;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaManager;
import rallemex.iccube.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.iccube.olap.component.schemas.OlapSchemaLoadingLock;
import rallemex.iccube.olap.component.schemas.OlapSchemaLoadingToken;
import rallemex.iccube.olap.component.schemas.OlapSnapshotFile;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.facts.aggregation.table.OlapTableAggregatorRepository;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.iccube.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaDataUpdate;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaInfo;
import rallemex.iccube.olap.schema.OlapSchemaInformation;
import rallemex.iccube.olap.schema.OlapSchemaInformationEx;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.olap.schema.stats.OlapSchemaStats;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.log.OlapRequestTracker;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.Nullable;

/**
 * Public entry point that request handling uses to reach schemas; apart from the registration and
 * lookup helpers, most methods first resolve the schema manager for the caller's tenant and then
 * delegate to it, so the tenant carried by the context decides which set of schemas is seen.
 */
public class OlapEngineComponent
{
  /**
   * Set by casting the untyped constructor argument, so passing anything other than an
   * OlapLixContent fails with a ClassCastException during construction.
   */
  private final OlapLixContent lixContent;
  private final OlapRuntime runtime;
  private final OlapEngineComponentConfiguration configuration;
  private final OlapEngineDirectories directories;
  private final Locale locale;

  /**
   * May be null; this class only hands it out through getBigBrotherMgr and never calls it itself.
   */
  @Nullable
  private final IOlapBigBrotherMgr bigBrotherMgr;
  private final OlapBuilderMetaInformationRepository builderMetaInformationRepository;
  private final OlapAuthenticationServiceClasses authenticationServiceClasses;
  private final OlapFunctionRepository functionRepository;
  private final OlapTableAggregatorRepository tableAggregatorRepository;
  private final OlapModuleMethodsRepository moduleMethodsRepository;
  private final OlapEngineAllPluginsInfo allPluginsInfo;
  /**
   * Keys are tenant names plus the reserved no-tenant key written by the constructor; a
   * ConcurrentHashMap lets request threads create tenant managers while others iterate the values
   * for broadcasts.
   */
  private final Map<String, OlapEngineSchemaManager> schemas = new ConcurrentHashMap<>();
  /**
   * Structural lifecycle listeners collected here are given to every tenant manager created after
   * they were registered, so late tenants still receive them.
   */
  private final OlapListenerList globalSchemasListeners = new OlapListenerList();
  /**
   * Shared by every schema manager; chosen once at construction based on the operating system.
   */
  private final OlapFileCleaner cleaner;
  /**
   * Null when the configured active load count is zero or negative, which means schema loads are
   * not limited and token methods do no blocking.
   */
  @Nullable
  private final Semaphore activeSchemaLoadCountSemaphore;
  /**
   * Supplied by the caller; this class only stops it in shutdownNow.
   */
  private final OlapBuilderTableExecutorPool builderTableExecutorPool;

  /**
   * Convenience constructor that converts the general directories into engine directories and
   * creates a builder meta-information repository from the configuration's Java-views flag before
   * delegating to the main constructor.
   */
  public OlapEngineComponent(Object lix,
                             OlapEngineComponentConfiguration configuration,
                             @Nullable IOlapBigBrotherMgr bigBrotherMgr,
                             OlapRuntime runtime,
                             OlapDirectories directories,
                             OlapFunctionRepository functionRepository,
                             OlapBuilderTableExecutorPool builderTableExecutorPool,
                             boolean withMultiTenant)
  {
    this(lix,
         configuration,
         bigBrotherMgr,
         runtime,
         directories.asOlapEngineDirectories(),
         new OlapBuilderMetaInformationRepository(configuration.isJavaViewsActivated()),
         functionRepository,
         builderTableExecutorPool,
         withMultiTenant);
  }

  public OlapEngineComponent(Object lix,
                             OlapEngineComponentConfiguration configuration,
                             @Nullable IOlapBigBrotherMgr bigBrotherMgr,
                             OlapRuntime runtime,
                             OlapEngineDirectories directories,
                             OlapBuilderMetaInformationRepository builderMetaInformationRepository,
                             OlapFunctionRepository functionRepository,
                             OlapBuilderTableExecutorPool builderTableExecutorPool,
                             boolean withMultiTenant)
  {
    // The cleaner must be assigned first because the no-tenant schema manager created on the next
    // line takes it as an argument; on non-Windows hosts the shared no-op instance is used.
    cleaner = OlapRuntime.isWindows() ? OlapWindowsFileCleaner.create(configuration) : OlapNopFileCleaner.INSTANCE;
    // schema manager used when the request has no tenant
    schemas.put("$IC3_NO_TENANT_KEY$", new OlapEngineSchemaManager(null, null, cleaner));
    // The cast is the only check on the type of the first constructor argument.
    this.lixContent = (OlapLixContent) lix;
    this.runtime = runtime;
    this.configuration = configuration;
    this.bigBrotherMgr = bigBrotherMgr;
    this.directories = directories;
    // The locale is resolved once from the properties and does not follow later changes to them.
    this.locale = setupLocale(configuration.getProperties());
    this.authenticationServiceClasses = new OlapAuthenticationServiceClasses();
    this.builderMetaInformationRepository = builderMetaInformationRepository;
    this.functionRepository = functionRepository;
    this.moduleMethodsRepository = new OlapModuleMethodsRepository();
    this.tableAggregatorRepository = new OlapTableAggregatorRepository();
    this.allPluginsInfo = new OlapEngineAllPluginsInfo(directories.getPluginsDirectory__());
    // Example: an active load count of 2 yields a semaphore with 2 permits, so a third concurrent
    // load waits in getSchemaLoadToken until one of the first two releases its token.
    int maxActiveSchemaLoadCount = configuration.getProperties().getActiveLoadCount();
    // The semaphore is built in fair mode, so waiting loaders get permits in arrival order instead
    // of being overtaken by newcomers.
    this.activeSchemaLoadCountSemaphore = maxActiveSchemaLoadCount > 0 ? new Semaphore(maxActiveSchemaLoadCount, true) : null;
    this.builderTableExecutorPool = builderTableExecutorPool;
    // Runs on every construction, after all fields are set.
    OlapScalarOperators.register();
  }

  /**
   * Maps the configured language identifier to a Java locale: Neutral, UserDefault and
   * SystemDefault all resolve to the JVM default locale, any other identifier is converted by
   * CdLanguageIdentifierHelper, and a failed conversion logs a warning and also falls back to the
   * JVM default.
   */
  private static Locale setupLocale(OlapProperties properties)
  {
    CdLanguageIdentifier localeIdentifier = properties.getLocaleIdentifier();
    Locale locale = null;
    if (localeIdentifier == CdLanguageIdentifier.Neutral)
    {
      locale = Locale.getDefault();
    }
    else if (localeIdentifier == CdLanguageIdentifier.UserDefault)
    {
      locale = Locale.getDefault();
    }
    else if (localeIdentifier == CdLanguageIdentifier.SystemDefault)
    {
      locale = Locale.getDefault();
    }
    else
    {
      locale = CdLanguageIdentifierHelper.getJavaLocale(localeIdentifier);
      // A null conversion result is what triggers the fallback, so the method never returns null.
      if (locale == null)
      {
        OlapLoggers.GENERAL.warn("Could not convert the LocaleIdentifier [" + localeIdentifier + "] to JAVA locale - reverting to JAVA default locale.");
        locale = Locale.getDefault();
      }
    }

    // Logs both the configured identifier and the resulting Java locale so a fallback is visible
    // in the general log.
    OlapLoggers.GENERAL.info("MDX engine locale [LocaleIdentifier:" + localeIdentifier + "] [JAVA:" + locale.toString() + "]");

    return locale;
  }

  /**
   * Stops the builder table executor pool first and then the file cleaner; schema managers and
   * repositories are left as they are, and the argument is not read here.
   */
  public void shutdownNow(boolean withAllocator)
  {
    OlapLoggers.GENERAL.info("olap-engine shutdown requested");
    builderTableExecutorPool.shutdownNow();
    cleaner.shutdownNow();

    OlapLoggers.GENERAL.info("olap-engine shutdown bye");
  }

  public CdVFileSystem getVfs()
  {
    return runtime.getVfs();
  }

  /**
   * Looks up classes registered by authentication-service plugins first; if the name is not
   * registered it falls back to Class.forName, which throws ClassNotFoundException when the class
   * cannot be found either way.
   */
  public Class<?> getAuthenticationServiceClass(String className) throws ClassNotFoundException
  {
    Class<?> service = authenticationServiceClasses.get(className);
    if (service != null)
      return service;

    return Class.forName(className);
  }

  @Nullable
  public IOlapBigBrotherMgr getBigBrotherMgr()
  {
    return bigBrotherMgr;
  }

  public OlapBuilderTableExecutorPool getBuilderTableExecutorPool()
  {
    return builderTableExecutorPool;
  }

  public OlapFileCleaner getCleaner()
  {
    return cleaner;
  }

  public OlapLixContent getLixContent()
  {
    return lixContent;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public OlapEngineComponentConfiguration getConfiguration()
  {
    return configuration;
  }

  public File getTmpDirectory()
  {
    return directories.getTmpDirectory__();
  }

  /**
   * Public access to the helper used for deployed schema files; each call returns a new instance
   * built from the given context.
   */
  public OlapEngineSchemaDefFactoryHelper getDeployedSchemaDefFactoryHelper(OlapRuntimeContext context)
  {
    return deployedSchemaDefFactoryHelper(context);
  }

  /**
   * Builds a fresh file-system helper over the context's VFS, using a SCHEMA_CUBES revision
   * configuration on the tmp and cubes directories, the cubes and offline directories, and the
   * shared builder meta-information repository; nothing is cached, so directory changes in the
   * context take effect on the next call.
   */
  private OlapEngineSchemaDefFactoryHelper deployedSchemaDefFactoryHelper(OlapRuntimeContext context)
  {
    OlapEngineDirectoriesResolved directoriesR = context.getEngineDirectoriesResolved();
    return new OlapEngineFileSystemSchemaDefFactoryHelper(directoriesR.getVfs(),
                                                          new CdVFileRevHelperConf(CdVFileRevManagerKind.SCHEMA_CUBES, directoriesR.getTmpDirectory(), directoriesR.getCubesDirectory()),
                                                          directoriesR.getCubesDirectory(),
                                                          directoriesR.getOfflineDirectory(),
                                                          builderMetaInformationRepository);
  }

  public OlapProperties getProperties()
  {
    return configuration.getProperties();
  }

  public OlapBuilderMetaInformationRepository getBuilderMetaInformationRepository()
  {
    return builderMetaInformationRepository;
  }

  public OlapFunctionRepository getFunctionRepository()
  {
    return functionRepository;
  }

  public OlapModuleMethodsRepository getModuleMethodsRepository()
  {
    return moduleMethodsRepository;
  }

  public OlapTableAggregatorRepository getTableAggregationRepository()
  {
    return tableAggregatorRepository;
  }

  /**
   * Forwards only to the builder meta-information repository; the other repositories are not
   * notified.
   */
  public void onAllPluginsLoaded()
  {
    builderMetaInformationRepository.onAllPluginsLoaded();
  }

  public File getPluginsDirectory()
  {
    return allPluginsInfo.getPluginsDirectory();
  }

  public OlapEngineAllPluginsInfo getAllPluginsInfo()
  {
    return allPluginsInfo;
  }

  /**
   * Clears the plugin bookkeeping for the given uuid and resets the builder, function and
   * module-method repositories so that plugins can be registered again from scratch.
   */
  public void clearAllPlugins(String uuid)
  {
    allPluginsInfo.clear(uuid);
    builderMetaInformationRepository.reset();
    functionRepository.reset();
    moduleMethodsRepository.reset();
  }

  public void addAllPluginsLocations(List<File> pluginLocations)
  {
    allPluginsInfo.addAllPluginsLocations(pluginLocations);
  }

  /**
   * Forwards to the plugin info object's allPluginContainer method, recording the container under
   * its name and location.
   */
  public void addPluginContainer(String name, File pluginLocation, OlapConfPluginContainer pluginContainer)
  {
    allPluginsInfo.allPluginContainer(name, pluginLocation, pluginContainer);
  }

  public void addPluginDependency(File pluginLocation)
  {
    allPluginsInfo.addPluginDependency(pluginLocation);
  }

  public void addPluginInfo(OlapEnginePluginInfo plugin)
  {
    allPluginsInfo.addPlugin(plugin);
  }

  public void addPluginLocationErrors(File pluginLocation, List<? extends CdError> errors)
  {
    allPluginsInfo.addPluginLocationErrors(pluginLocation, errors);
  }

  /**
   * Each register method lets the plugin configuration object install itself into the matching
   * repository; this one returns the registered class, or null, as reported by the plugin.
   */
  @Nullable
  public Class<?> registerUserDefinedAuthenticationService(OlapConfAuthenticationServicePlugin service)
  {
    return service.register(authenticationServiceClasses);
  }

  /**
   * Configuration errors raised while registering the function propagate to the caller as
   * OlapConfigurationException.
   */
  public List<OlapFunction> registerUserDefinedFunction(OlapConfFunctionPlugin function) throws OlapConfigurationException
  {
    return function.register(functionRepository);
  }

  public void registerDataAggregator(OlapConfJavaTableAgrregatorPlugin aggregator) throws OlapConfigurationException
  {
    aggregator.register(tableAggregatorRepository);
  }

  /**
   * Returns the factory the methods plugin produced while registering into the module-methods
   * repository.
   */
  public OlapModuleMethodCallInstrFactory registerModuleMethods(OlapConfMethodsPlugin methods) throws OlapConfigurationException
  {
    return methods.register(moduleMethodsRepository);
  }

  /**
   * Returns the builder class registered by the plugin into the shared builder meta-information
   * repository.
   */
  public Class registerUserDefinedBuilderClass(OlapConfBuilderPlugin builder)
  {
    return builder.register(builderMetaInformationRepository);
  }

  /**
   * Reflects the engine-wide function repository, not any schema-specific functions.
   */
  public Collection<OlapFunction> getAllFunctions()
  {
    return functionRepository.getAllFunctions();
  }

  /**
   * Walks every schema factory file found by a freshly built helper; the null first argument is
   * passed unchanged to the helper.
   */
  public void foreachSchemaFactoryFile(OlapRuntimeContext context, IOlapSchemaFactoryFileAction action)
  {
    deployedSchemaDefFactoryHelper(context).foreachSchemaFactoryFile(null, action);
  }

  public void foreachSchemaFactoryInfo(OlapRuntimeContext context, IOlapSchemaFactoryInfoAction action)
  {
    deployedSchemaDefFactoryHelper(context).foreachSchemaFactoryInfo(action);
  }

  /**
   * maxCount is passed unchanged to the helper, which decides how many files are returned.
   */
  public List<File> retrieveRelativeSchemaFactoryFiles(OlapRuntimeContext context, int maxCount)
  {
    return deployedSchemaDefFactoryHelper(context).retrieveRelativeSchemaFactoryFiles(maxCount);
  }

  /**
   * A null file short-circuits to null without building a helper.
   */
  @Nullable
  public OlapSchemaFactoryInfo getSchemaFactoryInfo(OlapRuntimeContext context, File schemaFactoryFile)
  {
    if (schemaFactoryFile == null)
    {
      return null;
    }
    return deployedSchemaDefFactoryHelper(context).getFactoryInfo(schemaFactoryFile);
  }

  /**
   * Returns null when the helper finds no factory file for the schema name.
   */
  @Nullable
  public File getSchemaFactoryFile(OlapRuntimeContext context, String schema)
  {
    return deployedSchemaDefFactoryHelper(context).getFactoryFile(schema);
  }

  public IOlapBuilderSchemaDefFactory unmarshallXmlFactory(OlapRuntimeContext context, File schemaFactoryFile) throws OlapBuilderErrorException
  {
    return deployedSchemaDefFactoryHelper(context).unmarshallXmlFactory(schemaFactoryFile);
  }

  /**
   * snapshot may be null; the helper picks the target file from it and the schema.
   */
  public File getOfflineSnapshotForWrite(OlapRuntimeContext context, @Nullable String snapshot, OlapSchema schema)
  {
    return deployedSchemaDefFactoryHelper(context).getOfflineSnapshotForWrite(snapshot, schema);
  }

  public List<String> getOfflineSnapshotNames(OlapRuntimeContext context, String schemaFactoryFileName) throws IOException
  {
    return deployedSchemaDefFactoryHelper(context).getOfflineSnapshotNames(schemaFactoryFileName);
  }

  public List<String> getAllOfflineSnapshotNames(OlapRuntimeContext context) throws IOException
  {
    return deployedSchemaDefFactoryHelper(context).getAllOfflineSnapshotNames();
  }

  public Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots(OlapRuntimeContext context) throws IOException
  {
    return deployedSchemaDefFactoryHelper(context).getAllOfflineSnapshots();
  }

  @Nullable
  public OlapSnapshotFile getOfflineSnapshot(OlapRuntimeContext context, String name)
  {
    return deployedSchemaDefFactoryHelper(context).getOfflineSnapshot(name);
  }

  @Nullable
  public String getSchemaName(OlapRuntimeContext context, File schemaFactoryFile)
  {
    return deployedSchemaDefFactoryHelper(context).getSchemaName(schemaFactoryFile);
  }

  /**
   * Walks the deployed factory infos comparing names with case-sensitive equals; the visitor
   * returns false on the first match and true otherwise, so the walk can end early, and the
   * one-element array lets the lambda report the result back.
   */
  public boolean isSchemaDeployed(OlapRuntimeContext context, String schemaName)
  {
    final boolean[] deployed = new boolean[1];
    deployedSchemaDefFactoryHelper(context).foreachSchemaFactoryInfo(info ->
                                                                     {
                                                                       if (info.getName().equals(schemaName))
                                                                       {
                                                                         deployed[0] = true;
                                                                         return false;
                                                                       }
                                                                       return true;
                                                                     });
    return deployed[0];
  }

  /**
   * Tenant is taken from the runtime context; a context without a tenant maps to the no-tenant
   * manager.
   */
  private OlapEngineSchemaManager getOrCreateSchemaManager(OlapRuntimeContext context)
  {
    return getOrCreateSchemaManager(context.getTenant());
  }

  /**
   * For a null tenant returns the manager the constructor stored under the reserved key and throws
   * a RuntimeException if it is missing; for a tenant, computeIfAbsent creates at most one manager
   * per tenant name even under concurrent first requests, giving it the global listener list and
   * the shared cleaner.
   */
  private OlapEngineSchemaManager getOrCreateSchemaManager(@Nullable OlapTenant tenant)
  {
    if (tenant == null)
    {
      OlapEngineSchemaManager manager = schemas.get("$IC3_NO_TENANT_KEY$");
      if (manager == null)
      {
        throw new RuntimeException("internal error: missing schema manager.");
      }
      return manager;
    }
    else
    {
      // Keyed by tenant name, so two tenant objects with the same name share one manager, and the
      // manager keeps the tenant object from the first request.
      OlapEngineSchemaManager manager = schemas.computeIfAbsent(tenant.getName(), tenantName -> new OlapEngineSchemaManager(tenant,
                                                                                                                           globalSchemasListeners,
                                                                                                                           cleaner));
      return manager;
    }
  }

  /**
   * Every query below creates the tenant's manager on demand, so even a read-only call registers a
   * new tenant in the map.
   */
  public long getSchemasUuid(OlapRuntimeContext context)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getUuid();
  }

  /**
   * Uses the manager's snapshot when it has one; otherwise returns a snapshot over a new schema
   * function repository wrapping only the engine-wide functions.
   */
  public OlapSchemaFunctionRepositorySnapshot getAuthorizedSchemaFunctionRepositorySnapshot(OlapRuntimeContext context,
                                                                                            OlapRoleApplicationPermissions applicationPermissions,
                                                                                            IOlapSchemasPermission permissions,
                                                                                            String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    OlapSchemaFunctionRepositorySnapshot snapshot = schemas.getAuthorizedSchemaFunctionRepositorySnapshot(applicationPermissions, permissions, schema);
    if (snapshot != null)
    {
      return snapshot;
    }
    OlapSchemaFunctionRepository underlying = new OlapSchemaFunctionRepository(getFunctionRepository());
    return new OlapSchemaFunctionRepositorySnapshot(underlying);
  }

  /**
   * Permission checks are done by the tenant manager from the application and schema permissions
   * passed in.
   */
  public boolean hasAuthorizedSchema(OlapRuntimeContext context,
                                     OlapRoleApplicationPermissions applicationPermissions,
                                     IOlapSchemasPermission permissions,
                                     String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.hasAuthorizedSchema(applicationPermissions, permissions, schema);
  }

  public boolean hasAuthorizedSchemaWithIncrementalActive(OlapRuntimeContext context,
                                                          OlapRoleApplicationPermissions applicationPermissions,
                                                          IOlapSchemasPermission permissions,
                                                          String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.hasAuthorizedSchemaWithIncrementalActive(applicationPermissions, permissions, schema);
  }

  /**
   * The request context is reduced to its runtime context to choose the tenant, but the full
   * request context is still passed on to the manager.
   */
  @Nullable
  public OlapSchemaInfo getAuthorizedSchemaInfo(OlapEngineRequestContext context,
                                                OlapRoleApplicationPermissions applicationPermissions,
                                                IOlapSchemasPermission permissions,
                                                String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context.asRuntimeContext());
    return schemas.getAuthorizedSchemaInfo(context, applicationPermissions, permissions, schemaName);
  }

  public List<OlapSchemaInfo> getAuthorizedSchemaInfos(Locale locale,
                                                       OlapNameContext nameContext,
                                                       OlapEngineRequestContext context,
                                                       OlapRoleApplicationPermissions applicationPermissions,
                                                       IOlapSchemasPermission permissions)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context.asRuntimeContext());
    return schemas.getAuthorizedSchemaInfos(locale, nameContext, context, applicationPermissions, permissions);
  }

  public List<String> getAllAuthorizedSchemaNames(OlapRuntimeContext context,
                                                 OlapRoleApplicationPermissions applicationPermissions,
                                                 IOlapSchemasPermission permissions)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getAllAuthorizedSchemaNames(applicationPermissions, permissions);
  }

  /**
   * Limit and optional search query are passed through; the manager returns a truncated list when
   * more names match than the limit.
   */
  public CdTruncatedList<String> getAllAuthorizedSchemaNames(OlapRuntimeContext context,
                                                             OlapRoleApplicationPermissions applicationPermissions,
                                                             IOlapSchemasPermission permissions,
                                                             int limit,
                                                             @Nullable String query)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getAllAuthorizedSchemaNames(applicationPermissions, permissions, limit, query);
  }

  @Nullable
  public String getLoadedSchemaName(OlapRuntimeContext context, File schemaFactoryFile)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadedSchemaName(schemaFactoryFile);
  }

  @Nullable
  public IOlapBuilderSchemaDefFactory getLoadedSchemaFactory(OlapRuntimeContext context, String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadedSchemaFactory(schema);
  }

  /**
   * Name and file overloads below let callers ask the same question either by schema name or by
   * its factory file.
   */
  public boolean isSchemaLoaded(OlapRuntimeContext context, String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.isSchemaLoaded(schemaName);
  }

  public boolean isSchemaLoaded(OlapRuntimeContext context, File factory)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.isSchemaLoaded(factory);
  }

  public int getLoadedSchemaCount(OlapRuntimeContext context)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadedSchemaCount();
  }

  /**
   * Returned as reported by the tenant manager, covering only that tenant's loaded schemas.
   */
  public double getLoadedSchemaMemory(OlapRuntimeContext context)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadedSchemaMemory();
  }

  @Nullable
  public OlapSchemaStats getLoadedSchemaStatistics(OlapRuntimeContext context, String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadedSchemaStatistics(schemaName);
  }

  /**
   * Partition listing needs the full request context, which is forwarded along with the schema
   * name.
   */
  public List<OlapSchemaPartitionInformation> listSchemaPartitions(OlapEngineRequestContext requestContext, String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.listSchemaPartitions(requestContext, schema);
  }

  public List<OlapSchemaInformationEx> listSchemaEx(OlapRuntimeContext context)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.listSchemaEx();
  }

  public List<OlapSchemaInformationEx> listSchema(OlapRuntimeContext context, @Nullable String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.listSchema(schema);
  }

  /**
   * Passing a null schema asks for every loaded schema rather than a single one.
   */
  public List<OlapSchemaInformation> getAllSchemaInformation(OlapRuntimeContext context)
  {
    return getAllSchemaInformation(context, null);
  }

  public List<OlapSchemaInformation> getAllSchemaInformation(OlapRuntimeContext context, @Nullable String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getAllLoadedSchemaInformation(schema);
  }

  /**
   * The flag is forwarded unchanged to the manager's loading-information query.
   */
  public List<OlapSchemaInformation> getAllLoadingSchemaInformation(OlapRuntimeContext context, boolean ignoredRestoring)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getAllLoadingSchemaInformation(ignoredRestoring);
  }

  @Nullable
  public OlapSchemaInformation getLoadedSchemaInformation(OlapRuntimeContext context, String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadedSchemaInformation(schemaName);
  }

  @Nullable
  public OlapSchemaInformation getLoadingSchemaInformation(OlapRuntimeContext context, String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadingSchemaInformation(schemaName);
  }

  @Nullable
  public OlapSchemaInformation getLoadingSchemaInformation(OlapRuntimeContext context, File schemaFactoryFile)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadingSchemaInformation(schemaFactoryFile);
  }

  @Nullable
  public OlapSchemaInformation getLoadedSchemaInformation(OlapRuntimeContext context, File schemaFactoryFile)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadedSchemaInformation(schemaFactoryFile);
  }

  /**
   * Delegates to the manager's getLoadingSchemaInformationForTests lookup.
   */
  public OlapSchemaInformationForTests getLoadedSchemaInformationForTests(OlapRuntimeContext context, String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadingSchemaInformationForTests(schemaName);
  }

  public Map<String, List<? extends CdError>> getLoadedSchemaPermsErrors(OlapRuntimeContext context, String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getLoadedSchemaPermsErrors(schema);
  }

  /**
   * Returns the offline snapshot name recorded by the tenant manager for this factory file, or
   * null.
   */
  @Nullable
  public String getOfflineSnapshot(OlapRuntimeContext context, File schemaFactoryFile)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getOfflineSnapshot(schemaFactoryFile);
  }

  public boolean isSchemaLoading(OlapRuntimeContext context, String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.isSchemaLoading(schemaName);
  }

  public boolean isSchemaLoading(OlapRuntimeContext context, File factory)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.isSchemaLoading(factory);
  }

  /**
   * Two uuid lookups exist: one for the request that asked for the load and one for the request
   * currently running it, both answered by the tenant manager.
   */
  @Nullable
  public String getSchemaLoadRequestUuid(OlapRuntimeContext context, String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getSchemaLoadRequestUuid(schemaName);
  }

  @Nullable
  public String getSchemaLoadingRequestUuid(OlapRuntimeContext context, String schemaName)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(context);
    return schemas.getSchemaLoadingRequestUuid(schemaName);
  }

  /**
   * Adds the listener to every manager that exists now, including the no-tenant one, and then to
   * the global list so managers created later also get it.
   */
  public void addStructuralSchemaLifeCycleListener(IOlapEngineSchemaLifeCycleListener listener)
  {
    for (OlapEngineSchemaManager manager : schemas.values())
    {
      manager.addSchemaLifeCycleListener(listener);
    }
    globalSchemasListeners.add(IOlapEngineSchemaLifeCycleListener.class, listener);
  }

  /**
   * Unlike the structural variant, this registers only on the given tenant's manager and creates
   * that manager if it does not exist yet.
   */
  public void addSchemaLifeCycleListener(@Nullable OlapTenant tenant, IOlapEngineSchemaLifeCycleListener listener)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(tenant);
    schemas.addSchemaLifeCycleListener(listener);
  }

  public void addSchemaDataUpdatedListener(@Nullable OlapTenant tenant, IOlapEngineSchemaDataUpdatedListener listener)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(tenant);
    schemas.addSchemaDataUpdatedListener(listener);
  }

  /**
   * Resolves the manager the same way as the add method, so add and remove must be called with
   * tenants that share a name to reach the same listener set.
   */
  public void removeSchemaDataUpdatedListener(@Nullable OlapTenant tenant, IOlapEngineSchemaDataUpdatedListener listener)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(tenant);
    schemas.removeSchemaDataUpdatedListener(listener);
  }

  /**
   * Sets the request's load timeout first and tells the request tracker only when the status
   * manager reports that the timeout was set; with no semaphore a token is returned at once,
   * otherwise the caller blocks for a permit.
   */
  public OlapSchemaLoadingToken getSchemaLoadToken(OlapEngineRequestContext requestContext,
                                                   OlapRequestInfo requestInfo,
                                                   String schema) throws InterruptedException
  {
    IcCubeRequestStatusManager requestStatusManager = requestContext.getRequestStatusManager();
    int timeoutS = requestContext.getLoadTimeoutS();
    if (requestStatusManager.setRequestTimeout(requestContext.getRequestClientUUID(), timeoutS))
    {
      OlapRequestTracker.onRequestWithTimeout(requestContext, timeoutS);
    }

    if (activeSchemaLoadCountSemaphore == null)
    {
      return new OlapSchemaLoadingToken(schema);
    }

    // Tracker start and done calls bracket the wait, and the done call in finally runs whether a
    // token was obtained or an exception was thrown.
    OlapRequestTracker.onLoadSchemaAcquireTokenStarted(requestInfo, activeSchemaLoadCountSemaphore, schema);
    try
    {
      while (true)
      {
        try
        {
          // Blocks until a permit is free; each returned token owns exactly one permit and must
          // later go through releaseSchemaLoadToken.
          activeSchemaLoadCountSemaphore.acquire();
          return new OlapSchemaLoadingToken(schema);
        }
        catch (InterruptedException e)
        {
          // An interrupt is swallowed and the wait retried unless the request is being cancelled,
          // in which case it surfaces as InterruptedException with the message
          // interrupted-waiting-load.
          if (requestContext.isCancelling())
          {
            throw new InterruptedException("interrupted-waiting-load");
          }
        }
      }
    }
    finally
    {
      OlapRequestTracker.onLoadSchemaAcquireTokenDone(requestInfo, activeSchemaLoadCountSemaphore, schema);
    }
  }

  /**
   * Returns a permit to the semaphore for a token obtained from getSchemaLoadToken; with no
   * semaphore there is nothing to release and the tracker is not notified.
   */
  public void releaseSchemaLoadToken(OlapEngineRequestContext requestContext,
                                     OlapRequestInfo requestInfo,
                                     OlapSchemaLoadingToken token)
  {
    if (activeSchemaLoadCountSemaphore == null)
    {
      return;
    }

    OlapRequestTracker.onLoadSchemaReleaseTokenStarted(requestInfo, activeSchemaLoadCountSemaphore, token.getSchema());
    try
    {
      // A token already released is logged as a multiple release and ignored, so calling this
      // twice for one token gives back only one permit.
      if (token.released())
      {
        OlapLoggers.BUILDER.warn("schema load token inconsistency for schema [" + token.getSchema() + "] : multiple release");
        return;
      }

      // The permit is released before the token is marked, and the tracker done call in finally
      // runs on every path, including the early return.
      activeSchemaLoadCountSemaphore.release();
      token.release();
    }
    finally
    {
      OlapRequestTracker.onLoadSchemaReleaseTokenDone(requestInfo, activeSchemaLoadCountSemaphore, token.getSchema());
    }
  }

  /**
   * Load lifecycle callbacks from here on are forwarded to the tenant's manager; the lock returned
   * here is the one to pass back to onSchemaLoadingDone.
   */
  public OlapSchemaLoadingLock onSchemaLoadingStarted(OlapEngineRequestContext requestContext, OlapSchemaInformation schemaInformation)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    OlapSchemaLoadingLock res = schemas.onSchemaLoadingStarted(requestContext, schemaInformation);

    return res;
  }

  /**
   * Returns the manager's result for ending the loading phase guarded by the given lock.
   */
  public boolean onSchemaLoadingDone(OlapEngineRequestContext requestContext, OlapSchemaLoadingLock lock)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    boolean res = schemas.onSchemaLoadingDone(requestContext, lock);

    return res;
  }

  public void loadSchemaStartedPhaseI(OlapEngineRequestContext requestContext, OlapSchema schema, String command)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.loadSchemaStartedPhaseI(requestContext, schema, command);
  }

  public void loadSchemaStartedPhaseII(OlapEngineRequestContext requestContext, OlapSchema schema, String command)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.loadSchemaStartedPhaseII(requestContext, schema, command);
  }

  /**
   * Hands a built schema to the tenant manager.
   */
  public void addSchema(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.addSchema(requestContext, schema);
  }

  /**
   * Incremental loads have their own success and error callbacks, separate from full loads.
   */
  public void incrLoadSchema(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.incrLoadSchema(requestContext, schema, incrLoadInfo);
  }

  /**
   * loadSchemaOnError and loadSchemaOnErrorCleanup are distinct notifications for a failed load;
   * both go to the tenant manager.
   */
  public void loadSchemaOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.loadSchemaOnError(requestContext, schema);
  }

  public void loadSchemaOnErrorCleanup(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.loadSchemaOnErrorCleanup(requestContext, schema);
  }

  public void loadSchemaDone(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.loadSchemaDone(requestContext, schema);
  }

  public void incrLoadSchemaOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.incrLoadSchemaOnError(requestContext, schema);
  }

  public void scriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.scriptStatementApplied(requestContext, schema, information);
  }

  /**
   * Returns the manager's answer for whether the named schema was unloaded.
   */
  public boolean unloadSchema(OlapEngineRequestContext requestContext, String name)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.unloadSchema(requestContext, name);
  }

  /**
   * Partition unload and load take the schema object itself plus a description of the partitions
   * involved.
   */
  public void unloadPartitions(OlapEngineRequestContext requestContext,
                               OlapSchema schema,
                               OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.unloadPartitions(requestContext, schema, unloadPartitionsInfo);
  }

  public void loadPartitions(OlapEngineRequestContext requestContext,
                             OlapSchema schema,
                             OlapSchemaLoadPartitionsInfo loadPartitionsInfo)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.loadPartitions(requestContext, schema, loadPartitionsInfo);
  }

  public void loadPartitionsError(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    schemas.loadPartitionsError(requestContext, schema);
  }

  /**
   * IO errors raised while dumping the index propagate to the caller.
   */
  public String dumpSchemaIndex(OlapEngineRequestContext requestContext, String name) throws IOException
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.dumpSchemaIndex(requestContext, name);
  }

  /**
   * May return null when the manager has no statistics for the named schema.
   */
  @Nullable
  public OlapSchemaStats refreshSchemaStatistics(OlapEngineRequestContext requestContext, String name)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.refreshSchemaStatistics(requestContext, name);
  }

  /**
   * The nullable variant returns null when no data update is recorded, while the next method
   * returns a time value.
   */
  @Nullable
  public OlapSchemaDataUpdate getSchemaNullableLastDataUpdate(OlapEngineRequestContext requestContext, String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.getSchemaNullableLastDataUpdate(requestContext, schema);
  }

  public long getSchemaLastDataUpdatedTime(OlapEngineRequestContext requestContext, String schema)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.getSchemaLastDataUpdatedTime(requestContext, schema);
  }

  /**
   * The lock mode decides how the tenant manager grants access to the returned schemas.
   */
  public List<OlapSchema> getAllAuthorizedSchemas(OlapEngineRequestContext requestContext, IcCubeSchemaAccessLockMode mode)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.getAllAuthorizedSchemas(requestContext, mode);
  }

  /**
   * Shortcut that passes null schema permissions to the full overload.
   */
  @Nullable
  public OlapSchema getAuthorizedSchema(OlapEngineRequestContext requestContext, IcCubeSchemaAccessLockMode mode, String name)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.getAuthorizedSchema(requestContext, null, mode, name);
  }

  @Nullable
  public OlapSchema getAuthorizedSchema(OlapEngineRequestContext requestContext,
                                        @Nullable IOlapSchemasPermission permissions,
                                        IcCubeSchemaAccessLockMode mode,
                                        String name)
  {
    OlapEngineSchemaManager schemas = getOrCreateSchemaManager(requestContext.asRuntimeContext());
    return schemas.getAuthorizedSchema(requestContext, permissions, mode, name);
  }

  /**
   * Fetches the schema with no explicit permissions, turns a missing or unauthorized schema into
   * OlapMissingSchemaException instead of null, then asks the schema for the reporting data
   * sources visible under the request's schema permissions.
   */
  @Nullable
  public List<OlapBuilderBaseDataSource<?>> getAuthorizedDataSources(OlapEngineRequestContext requestContext,
                                                                     IcCubeSchemaAccessLockMode mode,
                                                                     String schemaName) throws OlapMissingSchemaException
  {
    OlapSchema schema = getAuthorizedSchema(requestContext, mode, schemaName);
    if (schema == null)
    {
      throw new OlapMissingSchemaException(schemaName);
    }
    IOlapSchemasPermission schemasPermissions = requestContext.getSchemasPermissions();
    IOlapSchemaPermission permissions = schemasPermissions.getSchemaPermissions(requestContext, schema, true);
    return schema.getReportingDataSources(permissions);
  }

  /**
   * Same pattern as the data-source lookup, returning the cubes visible under the request's schema
   * permissions.
   */
  @Nullable
  public List<OlapCube> getAuthorizedCubes(OlapEngineRequestContext requestContext,
                                           IcCubeSchemaAccessLockMode mode,
                                           String schemaName) throws OlapMissingSchemaException
  {
    OlapSchema schema = getAuthorizedSchema(requestContext, mode, schemaName);
    if (schema == null)
    {
      throw new OlapMissingSchemaException(schemaName);
    }
    IOlapSchemasPermission schemasPermissions = requestContext.getSchemasPermissions();
    IOlapSchemaPermission permissions = schemasPermissions.getSchemaPermissions(requestContext, schema, true);
    return schema.getCubes(permissions);
  }

  /**
   * Resolves the schema as above and looks the cube up by name through the request's name context;
   * cubeName may be null and is passed to the lookup unchanged.
   */
  @Nullable
  public OlapCube getAuthorizedCube(OlapEngineRequestContext requestContext,
                                    IcCubeSchemaAccessLockMode mode,
                                    String schemaName,
                                    @Nullable String cubeName) throws OlapMissingSchemaException
  {
    OlapSchema schema = getAuthorizedSchema(requestContext, mode, schemaName);
    OlapNameContext nameContext = requestContext.getNameContext();
    if (schema == null)
    {
      throw new OlapMissingSchemaException(schemaName);
    }
    IOlapSchemasPermission schemasPermissions = requestContext.getSchemasPermissions();
    IOlapSchemaPermission permissions = schemasPermissions.getSchemaPermissions(requestContext, schema, true);
    return schema.lookupCubeByName(permissions, nameContext, cubeName);
  }

  /**
   * Broadcast to every manager currently in the map, including the no-tenant one; tenant managers
   * created afterwards are not upgraded by this call.
   */
  public void upgradeToRealTime()
  {
    for (OlapEngineSchemaManager schema : schemas.values())
    {
      schema.upgradeToRealTime();
    }
  }

  public boolean isJavaViewActivated()
  {
    return configuration.isJavaViewsActivated();
  }

  public boolean isJavaMdxNativesActivated()
  {
    return configuration.isJavaMdxNativesActivated();
  }

  /**
   * Broadcast to every existing tenant manager so each can react to the deleted permission sets.
   */
  public void onSchemasPermissionsDeleted(List<IOlapSchemasPermission> schemasPermissions)
  {
    for (OlapEngineSchemaManager manager : schemas.values())
    {
      manager.onSchemasPermissionsDeleted(schemasPermissions);
    }
  }
}
