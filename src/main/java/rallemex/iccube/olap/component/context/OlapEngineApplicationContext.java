/*
 * Acts as the engine-wide hub that other code reaches through the static get(). The constructor
 * stores the injected services and wraps the permissions service, then gives that wrapper a
 * configuration that exposes this context. When an engine component is present, it also builds the
 * local cluster and a schema used for MDX sent without a schema. Getters that delegate to the
 * component dereference it directly; only getLixContent checks it for null first. Per-schema data
 * directories are derived from the runtime context's resolved directories and created through its
 * virtual file system under class-wide locks, while executeLockableTaskAsync runs background tasks
 * so that tasks sharing a name never overlap.
 */
package rallemex.iccube.olap.component.context;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemTmpReason;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.service.OlapRolePermissionsServiceWrapper;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.backup.save.M_BackupManager;
import rallemex.iccube.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.common.OlapListenerList;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalConfiguration;
import rallemex.iccube.configuration.component.OlapUserDefinedProperties;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.directories.OlapClusterConfiguration;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.housekeeper.M_HouseKeeper;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.notification.OlapNotificationService;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.bigbrother.IOlapBigBrotherMgr;
import rallemex.iccube.olap.component.mdx.OlapMdxAuditManager;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.executor.IOlapExecutor;
import rallemex.iccube.olap.goodies.incrload.IncrLoadRealTimeInstanceManager;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.colors.OlapEmptySchemaColors;
import rallemex.iccube.olap.schema.localization.OlapEmptySchemaLocalization;
import rallemex.iccube.pub.authentication.OlapAuthenticationServiceException;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.authorization.IOlapRoleDefinitionProvider;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.context.IOlapEngineApplicationContext;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.tenants.OlapTenantManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapEngineApplicationContext implements IOlapEngineApplicationContext {

    /**
     * Name given to the schema built in the constructor for MDX statements that arrive without a
     * schema.
     */
    public static final String FAKE_SCHEMA_NAME = "ic3_Fake_Schema";
    /**
     * Assigned as the constructor's last step, so get() returns the most recently constructed
     * context and null before any construction.
     */
    private static OlapEngineApplicationContext INSTANCE;

    private final OlapClusterConfiguration clusterConfiguration;
    private final boolean withMultiTenant;
    private final OlapTenantManager tenants;
    private final OlapSchema schemaForMdxWithNoSchema;
    private final boolean javaMdxActive;
    private final boolean javaMdxNativeActive;
    private final OlapNotificationService notificationService;
    private final OlapRuntime runtime;
    private final @Nullable File fileSystemRoot;
    private final OlapDirectories directories;
    /**
     * Holds the wrapper built in the constructor, not the service passed in; user counts,
     * getAuthorizationService and role lookups all go through it.
     */
    private final IOlapPermissionsService authorizationServiceWrapper;
    private final IcCubeRequestStatusManager serverRequestStatusManager;
    private final M_HouseKeeper houseKeeper;
    private final M_BackupManagerContainer backupManager;
    private final OlapMdxAuditManager mdxAuditManager = new OlapMdxAuditManager();
    private final OlapEngineComponent olapEngineComponent;
    private final OlapMdxExecutorsManager mdxExecutorsManager;
    private final OlapCacheManager cacheManager;
    private final OlapListenerList gcActivityListeners = new OlapListenerList();
    /**
     * Plain HashMap; each accessor synchronises on the map itself, so every read and write goes
     * through one monitor.
     */
    private final Map<String, Object> userDefinedObjects = new HashMap<>();
    private final OlapUserDefinedProperties userDefinedProperties;
    /**
     * Each directory kind has its own monitor, so creating, say, a facts directory never waits on
     * a concurrent index-directory creation; the locks are shared across all schemas and tenants.
     */
    private final Object getOrCreateSchemaDataDirectoryLOCK = new Object();
    private final Object getOrCreateSchemaFactsMemoryMappedDataDirectoryLOCK = new Object();
    private final Object getOrCreateSchemaIndexMemoryMappedDataDirectoryLOCK = new Object();
    private final Object getOrCreateSchemaTableCacheMemoryMappedDataDirectoryLOCK = new Object();
    private final M_LocalCluster cluster;
    /**
     * Raw map so any key and value types can be stored; the typed accessors cast unchecked, so a
     * wrong expected type fails at the caller's assignment.
     */
    private final ConcurrentHashMap userData = new ConcurrentHashMap();
    /**
     * One lock per task name, created on first use and kept for the life of the context, so a
     * given name always maps to the same lock.
     */
    private final Map<String, ReentrantLock> locksForTasks = new ConcurrentHashMap<>();

    /**
     * Only field that changes after construction; it stays null until setTaskExecutor is called.
     */
    private @Nullable IOlapExecutor taskExecutor;

    public OlapEngineApplicationContext(
            @SuppressWarnings("deprecation") final OlapClusterConfiguration clusterConfiguration,
            final boolean withMultiTenant,
            final OlapTenantManager tenants,
            final boolean javaMdxActive,
            final boolean javaMdxNativeActive,
            final OlapNotificationService notificationService,
            final OlapRuntime runtime,
            final @Nullable File fileSystemRoot,
            final OlapDirectories directories,
            final OlapUserDefinedProperties userDefinedProperties,
            final IOlapPermissionsService authorizationService,
            final IOlapServiceConfiguration authorizationServiceConfiguration,
            final OlapCacheManager cacheManager,
            final OlapEngineComponent olapEngineComponent,
            final OlapMdxExecutorsManager mdxExecutorsManager,
            final IcCubeRequestStatusManager serverRequestStatusManager,
            final M_BackupManagerContainer backupManager,
            final M_HouseKeeper houseKeeper
    ) throws OlapAuthenticationServiceException {
        this.clusterConfiguration = clusterConfiguration;
        this.withMultiTenant = withMultiTenant;
        this.tenants = tenants;
        this.javaMdxActive = javaMdxActive;
        this.javaMdxNativeActive = javaMdxNativeActive;
        this.notificationService=notificationService;
        this.runtime=runtime;
        this.fileSystemRoot = fileSystemRoot;
        this.directories = directories;
        this.userDefinedProperties = userDefinedProperties;
        this.cacheManager=cacheManager;
        this.olapEngineComponent = olapEngineComponent;
        this.mdxExecutorsManager=mdxExecutorsManager;
        this.serverRequestStatusManager = serverRequestStatusManager;
        this.backupManager=backupManager;
        this.houseKeeper=houseKeeper;

        // The wrapper must exist before configure is called on it below.
        authorizationServiceWrapper = new OlapRolePermissionsServiceWrapper(olapEngineComponent, authorizationService);

        // Merges one extra entry in front of the delegate's configuration: the name list starts
        // with "olapEngineAppContext", followed by all of the delegate's names.
        final IOlapServiceConfiguration authConfiguration = new IOlapServiceConfiguration() {
            @Override
            public List<String> getConfigurationProperties() {
                List<String> names = new ArrayList<>();
                names.add("olapEngineAppContext");
                names.addAll(authorizationServiceConfiguration.getConfigurationProperties());
                return names;
            }

            @Override
            public Object getConfigurationProperty(String name) {
                // Requests for "olapEngineAppContext" return this context; any other name, for
                // example a key only the delegate knows, is forwarded unchanged to the delegate.
                if ("olapEngineAppContext".equals(name)) {
                    return OlapEngineApplicationContext.this;
                } else {
                    return authorizationServiceConfiguration.getConfigurationProperty(name);
                }
            }

        };

        // When configure runs, the cluster and fake-schema fields are not yet assigned, so
        // anything it reaches through this context sees them as null.
        authorizationServiceWrapper.configure(authConfiguration);

        // Without an engine component, neither the cluster nor the fake schema can be built, and
        // both stay null.
        if (olapEngineComponent != null) {
            this.cluster = M_LocalCluster.create(olapEngineComponent.getConfiguration(), olapEngineComponent.getCleaner(), serverRequestStatusManager);
            // getOlapEngineProperties reads olapEngineComponent, so this construction must stay
            // after the assignment of that field above.
            this.schemaForMdxWithNoSchema =
                    new OlapSchema(
                            this,
                            getOlapEngineProperties(),
                            new IncrLoadRealTimeInstanceManager(),
                            FAKE_SCHEMA_NAME,
                            "A fake schema used for command processing via an MDX statement",
                            "Fake Schemas",
                            new OlapFunctionRepository(),
                            new OlapEmptySchemaLocalization(),
                            new OlapEmptySchemaColors());
        } else {
            this.cluster=null;
            this.schemaForMdxWithNoSchema=null;
        }

        // Published last so that get() only exposes a context whose fields are all assigned.
        INSTANCE = this;
    }

    public static OlapEngineApplicationContext get()  {
        return INSTANCE;
    }

    public OlapRuntime getRuntime() {
        return runtime;
    }

    public @Nullable File getFileSystemRoot() {
        return fileSystemRoot;
    }

    public OlapDirectories getDirectories() {
        return directories;
    }

    public OlapMdxAuditManager getMdxAuditManager() {
        return mdxAuditManager;
    }


    public @Nullable IOlapExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public void setTaskExecutor(IOlapExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public OlapMdxExecutorsManager getMdxExecutorsManager() {
        return mdxExecutorsManager;
    }

    /**
     * Delegates without a null check, so this needs a context built with an engine component.
     */
    public int getLoadedSchemaCount(OlapRuntimeContext context) {
        return olapEngineComponent.getLoadedSchemaCount(context);
    }

    public @Nullable IOlapBigBrotherMgr getBigBrotherMgr() {
        return olapEngineComponent.getBigBrotherMgr();
    }

    public OlapNotificationService getNotificationService() {
        return notificationService;
    }

    public M_HouseKeeper getHouseKeeper() {
        return houseKeeper;
    }

    /**
     * The container decides per runtime context whether to reuse an existing backup manager or
     * create one.
     */
    public M_BackupManager getOrCreateBackupManager(OlapRuntimeContext runtimeContext) {
        return backupManager.getOrCreateBackupManager(runtimeContext);
    }

    public OlapCacheManager getCacheManager() {
        return cacheManager;
    }

    @SuppressWarnings("unused") // GC activity callback
    public void onGCActivity(@SuppressWarnings("unused") final String name, final long elapsedMS, final long freeM, final long totalM, final long maxM) {
        fireGCActivity(name, elapsedMS, freeM, totalM, maxM);
    }

    private void fireGCActivity(String name, long elapsedMS, long freeM, long totalM, long maxM) {
        // The array is read as pairs: each even slot holds a type and the next slot the listener
        // registered under it.
        Object[] listeners = gcActivityListeners.getListenerList();
        // Walks from the end in steps of two; with four entries, ii takes the values 2 and then 0,
        // visiting the second pair before the first.
        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            // Compares by identity, so only listeners registered under exactly
            // IGCActivityListener.class are called.
            if (listeners[ii] == IGCActivityListener.class) {
                ((IGCActivityListener) listeners[ii + 1]).onGCActivity(name, elapsedMS, freeM, totalM, maxM);
            }
        }
    }

    public void addGCActivityListener(final IGCActivityListener listener) {
        // Registration stores the class as the key slot that fireGCActivity matches on.
        gcActivityListeners.add(IGCActivityListener.class, listener);
    }

    public void removeGCActivityListener(final IGCActivityListener listener) {
        gcActivityListeners.remove(IGCActivityListener.class, listener);
    }

    public OlapFileCleaner getFileCleaner() {
        return olapEngineComponent.getCleaner();
    }

    public OlapUserDefinedProperties getUserDefinedProperties() {
        return userDefinedProperties;
    }

    /**
     * Returns true for a key stored with a null value, even though getUserDefinedObject throws for
     * that key.
     */
    public boolean hasUserDefinedObject(String key) {
        synchronized (userDefinedObjects) {
            return userDefinedObjects.containsKey(key);
        }
    }

    public <T> T getUserDefinedObject(String key) {
        T userDefinedObject = null;
        synchronized (userDefinedObjects) {
            // The null check covers both an absent key and a key mapped to null; in either case a
            // CdProgrammingException naming the key is thrown instead of returning null.
            userDefinedObject = (T) userDefinedObjects.get(key);
            if (userDefinedObject == null) {
                throw new CdProgrammingException("internal error : missing object for key [" + key + "]");
            }
        }
        return userDefinedObject;
    }

    public <T> void setUserDefinedObject(String key, T userDefinedObject) {
        synchronized (userDefinedObjects) {
            // Replaces any earlier object under the same key.
            userDefinedObjects.put(key, userDefinedObject);
        }
    }

    public int getAuthUserCount() {
        return authorizationServiceWrapper.getAuthUserCount();
    }

    public IOlapPermissionsService getAuthorizationService() {
        return authorizationServiceWrapper;
    }

    public OlapProperties getOlapEngineProperties() {
        return olapEngineComponent.getProperties();
    }

    public OlapEngineComponent getOlapEngineComponent() {
        return olapEngineComponent;
    }

    public boolean isIDEA() {
        return runtime.isIDEA();
    }

    public boolean isCI() {
        return runtime.isCI();
    }

    public File getTmpDirectory() {
        return olapEngineComponent.getTmpDirectory();
    }
    /**
     * Null when the context was built without an engine component.
     */
    public M_LocalCluster getCluster() {
        return this.cluster;
    }

    /**
     * get or create a dedicated directory for the specified schema
     *
     * @return the requested directory
     */
    public File getOrCreateSchemaDataDirectory(OlapRuntimeContext context, String schemaName) {
        // Paths come from the directories resolved for this runtime context, so different tenants
        // resolve to different layouts.
        final OlapDirectoriesResolved directories = context.getDirectoriesResolved();
        final CdVFileSystem vfs = directories.getVfs();
        final File schemaDataDirectory = directories.getSchemaDataDirectory();
        final String tenant = directories.getTenantDirectory();
        // A tenant directory adds a prefix: with tenant "acme", the folder name becomes "acme-"
        // followed by the schema name as converted by CdVFileSystem.toFileName; without a tenant,
        // there is no prefix.
        final String prefix = tenant != null ? (tenant + "-") : "";
        final File directory = new File(schemaDataDirectory, (prefix + CdVFileSystem.toFileName(schemaName)));
        // The boolean returned by mkdir is not inspected, so the path is returned whether this
        // call created it or it already existed.
        synchronized (getOrCreateSchemaDataDirectoryLOCK) {
            vfs.mkdir(directory);
        }
        return directory;
    }

    public File getOrCreateSchemaTableCacheMemoryMappedDataDirectory(OlapRuntimeContext context, String schemaName) {
        // The schema folder is ensured first, outside this method's lock, and the "table_cache"
        // child is then resolved under it.
        File createSchemaDataDirectory = getOrCreateSchemaDataDirectory(context, schemaName);
        synchronized (getOrCreateSchemaTableCacheMemoryMappedDataDirectoryLOCK) {
            return getOrCreateDirectory(context, new File(createSchemaDataDirectory, "table_cache"));
        }
    }

    public File getOrCreateSchemaFactsMemoryMappedDataDirectory(OlapRuntimeContext context, String schemaName) {
        // Same two-step pattern, with the "facts_mmap" child guarded by its own lock.
        File schemaDataDirectory = getOrCreateSchemaDataDirectory(context, schemaName);
        synchronized (getOrCreateSchemaFactsMemoryMappedDataDirectoryLOCK) {
            return getOrCreateDirectory(context, new File(schemaDataDirectory, "facts_mmap"));
        }
    }

    public File getOrCreateSchemaIndexMemoryMappedDataDirectory(OlapRuntimeContext context, String schemaName) {
        // Same two-step pattern, with the "index_mmap" child guarded by its own lock.
        File schemaDataDirectory = getOrCreateSchemaDataDirectory(context, schemaName);
        synchronized (getOrCreateSchemaIndexMemoryMappedDataDirectoryLOCK) {
            return getOrCreateDirectory(context, new File(schemaDataDirectory, "index_mmap"));
        }
    }

    private static File getOrCreateDirectory(final OlapRuntimeContext context, final File directory) {
        // An existing directory is reused as is; an existing regular file with that name is an
        // error rather than being replaced.
        if (directory.exists()) {
            if (directory.isDirectory()) {
                return directory;
            } else {
                throw new RuntimeException(
                    String.format(
                                "The (existing) requested directory [%s] is not a directory", directory.getPath()
                    )
                );
            }
        } else {
            // Creation goes through the context's virtual file system, and a false result from
            // mkdir becomes a RuntimeException naming the path.
            final CdVFileSystem vfs = context.getVfs();
            if (vfs.mkdir(directory)) {
                return directory;
            } else {
                throw new RuntimeException(
                    String.format(
                            "Could not created the requested directory [%s]", directory.getPath()
                    )
                );

            }
        }
    }

    /**
     * Each call yields a fresh directory inside the schema's table_cache folder, created by the
     * virtual file system with the table-cache reason.
     */
    public File createCacheTableDirectory(OlapRuntimeContext context, String schemaName) {
        final File where = getOrCreateSchemaTableCacheMemoryMappedDataDirectory(context, schemaName);
        final File directory = createDirectoryIntoSchemaDataDirectory(context, where, CdVFileSystemTmpReason.SCHEMA_DATA_TABLE_CACHE);
        return directory;
    }

    /**
     * Each call yields a fresh directory inside facts_mmap, created with the facts-column reason.
     */
    public File createFactsColumnDirectory(OlapRuntimeContext context, String schemaName) {
        final File where = getOrCreateSchemaFactsMemoryMappedDataDirectory(context, schemaName);
        final File directory = createDirectoryIntoSchemaDataDirectory(context, where, CdVFileSystemTmpReason.SCHEMA_DATA_FACTS_COLUMN);
        return directory;
    }

    /**
     * Each call yields a fresh directory inside index_mmap, created with the facts-index reason.
     */
    public File createFactsIndexDirectory(OlapRuntimeContext context, String schemaName) {
        final File where = getOrCreateSchemaIndexMemoryMappedDataDirectory(context, schemaName);
        final File directory = createDirectoryIntoSchemaDataDirectory(context, where, CdVFileSystemTmpReason.SCHEMA_DATA_FACTS_INDEX);
        return directory;
    }

    private File createDirectoryIntoSchemaDataDirectory(final OlapRuntimeContext context, final File where, final CdVFileSystemTmpReason reason) {
        try {
            CdVFileSystem vfs = context.getVfs();
            // The virtual file system creates a new temporary directory under where, tagged with
            // the given reason.
            return vfs.createTmpDirectory(reason, where);
        } catch (IOException e) {
            // Only the reason is carried into the message of the RuntimeException that replaces
            // the IOException.
            throw new RuntimeException("could not create the schema data directory for " + reason);
        }
    }

    public IcCubeRequestStatusManager getRequestStatusManager() {
        return serverRequestStatusManager;
    }

    public boolean isInCluster() {
        // Membership in a cluster is decided only by the cluster configuration's active flag, not
        // by whether the cluster field was built.
        return clusterConfiguration.isActive();
    }

    @Override
    @SuppressWarnings("deprecation")
    public OlapClusterConfiguration getClusterConfiguration() {
        return clusterConfiguration;
    }

    public boolean isWithMultiTenant() {
        return withMultiTenant;
    }

    public OlapTenantManager getTenants() {
        return tenants;
    }

    protected OlapLixContent getLixContent() {
        // A missing component and a component without license content are both reported as the
        // same RuntimeException, so every license query below fails early in that state.
        final OlapLixContent lix= olapEngineComponent != null ? olapEngineComponent.getLixContent() : null;
        if(lix==null) {
            throw new RuntimeException("internal error : icCube engine not setup properly");
        }
        return lix;
    }

    public int getIncrLoadCountPerDayLimit() {
        // Like every license query here, this looks the content up again on each call instead of
        // caching it.
        final OlapLixContent lixContent = getLixContent();
        return lixContent.getIncrLoadCountPerDayLimit();
    }

    public boolean isAccessRightsLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isAccessRightsAvailable();
    }

    public boolean isPerspectivesLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isPerspectiveAvailable();
    }

    public boolean isOfflineCubeLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isOfflineCubesAvailable();
    }

    public boolean isSchedulerLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isSchedulerAvailable();
    }

    public boolean isManagementApiLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isManagementApiAvailable();
    }

    public boolean isGviLicenced() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isGviAvailable();
    }

    public boolean isMmapFactsLicenced() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isMmapFactsAvailable();
    }

    public boolean isRealTimeLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isRealTimeAvailable();
    }

    public boolean isIncrLoadLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isIncrLoadAvailable();
    }

    public boolean isReportServerLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isReportServerAvailable();
    }

    public boolean isPrintServerLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isPrintServerAvailable();
    }

    public boolean isMultithreadedMdxQueryLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isMultithreadedMdxQueryAvailable();
    }

    public boolean isAsyncLoadReadLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isAsyncLoadReadAvailable();
    }

    public boolean isAsyncLoadProcLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isAsyncLoadProcAvailable();
    }

    public boolean isCommunity() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isCommunity();
    }

    public boolean isMissing() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isMissing();
    }

    public boolean isBackupLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isBackupAvailable();
    }

    public boolean isDocsDbLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isDocsDbAvailable();
    }

    public boolean isTablePartitioningLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isTablePartitioningAvailable();
    }

    public boolean isFactsPartitioningLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isFactsPartitioningAvailable();
    }

    public boolean isAllDataSourcesLicensed() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.isAllDataSourcesAvailable();
    }

    /**
     * Nullable because the license content may carry no powered-by value.
     */
    public @Nullable String getPoweredBy() {
        final OlapLixContent lixContent = getLixContent();
        return lixContent.getPoweredByX();
    }

    public OlapEngineMdxEvalConfiguration getMdxEvalConfiguration() {
        // No null guard on the component, unlike the license queries.
        OlapEngineComponentConfiguration configuration = olapEngineComponent.getConfiguration();
        return configuration.getMdxEvalConfiguration();
    }

    @SuppressWarnings("UnusedParameters")
    public boolean isMethodsModuleAuthorized(final String moduleName) {
        // Only the module name "J" is recognised, in any letter case, and it is allowed when
        // either Java MDX flag was set at construction; every other name returns false.
        if ("J".equalsIgnoreCase(moduleName)) {
            return javaMdxActive || javaMdxNativeActive;
        } else {
            return false;

        }
    }

    public boolean isJavaViewActivated() {
        return olapEngineComponent.isJavaViewActivated();
    }

    public boolean isJavaMdxNativesActivated () {
        return olapEngineComponent.isJavaMdxNativesActivated();
    }

    public OlapSchema getSchemaForMdxWithNoSchema() {
        return schemaForMdxWithNoSchema;
    }

    /**
     * The returned provider looks each name up in the wrapper at call time, so role changes made
     * later are seen.
     */
    public IOlapRoleDefinitionProvider getRoleDefinitions() {
        return name -> {
            OlapRoleDefinition def = authorizationServiceWrapper.getRoleDefinitionByName(name);
            if(def != null) {
                // Callers receive the result of copy() instead of the wrapper's instance; a null
                // lookup result is passed through as null.
                def = def.copy();
            }
            return def;
        };
    }
    @Override
    public <V, K> V computeUserDataIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        // ConcurrentHashMap runs the mapping at most once per absent key; a null result stores
        // nothing and returns null, and a null key throws NullPointerException.
        return (V)userData.computeIfAbsent(key, mappingFunction);
    }

    public <V, K> V get(K key) {
        // Reads from the same user-data map without creating anything, returning null for an
        // absent key.
        return (V) userData.get(key);
    }

    @Override
    public <V, K> V removeUserData(K key) {
        // Returns the removed value, or null if the key was absent.
        return (V)userData.remove(key);
    }

    @Override
    public @Nullable String getUserDefinedProperty(String key) {
        return userDefinedProperties.getProperty(key);
    }


    /**
     * Shadows java.lang.Runnable inside this class, and unlike it, execute may throw checked
     * exceptions, which the task body catches.
     */
    @FunctionalInterface
    public interface Runnable {
        void execute() throws Exception;
    }


    /**
     * Executes a task asynchronously in a new single-thread executor, while ensuring that
     * no two tasks can execute concurrently based on the specified lock unique name.
     *
     * <p>If another task with the same lock name is already running, the new task will wait (queue up)
     * until the first completes. Optionally, a timeout can be specified, which will cancel the task
     * and issue a warning message if it does not complete within the allotted time.</p>
     *
     * <p><b>Note:</b> If {@code timeOutMinutes} is less than or equal to 0, the task will never be
     * cancelled due to a timeout—this is a permanent wait mode.</p>
     *
     * @param lockUniqueName A unique name used to lock against other tasks with the same name.
     * @param runnable The task to execute.
     * @param timeOutMinutes A timeout in minutes for the task to complete. If <= 0, there will be no timeout.
     */
    public void executeLockableTaskAsync(Logger logger,String lockUniqueName, Runnable runnable, int timeOutMinutes) {
        // Retrieve unique lock object for this lock name.
        final ReentrantLock lock = locksForTasks.computeIfAbsent(lockUniqueName, key -> new ReentrantLock());

        // create a new single-thread executor for each task
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "executeLockableTaskAsync : " + lockUniqueName));
        // The try and finally block ensures the executor is shut down even if scheduling the task
        // throws.
        try {
            // The task
            CompletableFuture<String> futureTask = CompletableFuture.supplyAsync(() -> {
                // Logged on the executor's thread before the lock is requested, so a task waiting
                // behind another one with the same name shows up here first.
                logger.debug("[builder] executeLockableTask: in queue " + lockUniqueName);
                try {
                    // Blocks until no other task with the same name holds the lock, and can be
                    // woken by an interrupt while waiting.
                    lock.lockInterruptibly();
                } catch (InterruptedException ex) {
                    logger.info("[builder] executeLockableTask cancelled", ex);
                }
                logger.debug("[builder] executeLockableTask: starting " + lockUniqueName);
                // The future always carries an empty string; it only marks completion and is not
                // returned to the caller.
                String returnValue = "";
                try {
                    // Exceptions from the task are logged and swallowed, so a failing task still
                    // completes the future normally.
                    runnable.execute();
                } catch (Exception ex) {
                    logger.error("[builder] executeLockableTask error", ex);
                } finally {
                    // Unlocking in finally lets the next queued task with the same name start even
                    // when this one throws.
                    lock.unlock();
                    logger.debug("[builder] executeLockableTask : completed " + lockUniqueName);
                }
                return returnValue;
            }, executor);

            // Set a timeout to cancel the task if it does not finish in a timely fashion.
            // Use orTimeout() to handle timeout cancellation.
            if (timeOutMinutes > 0) {
                // orTimeout makes the future complete exceptionally with a TimeoutException if it
                // has not finished within timeOutMinutes minutes; zero or a negative value adds no
                // limit.
                futureTask = futureTask.orTimeout(timeOutMinutes, TimeUnit.MINUTES);
            }

            // Because task exceptions are already caught inside the body, this handler mainly sees
            // timeouts; its messages go to standard output, not to the passed logger.
            futureTask.exceptionally(ex -> {
                // Check if the exception is a timeout exception.
                if (ex instanceof TimeoutException) {
                    System.out.println("[builder] executeLockableTask : Task timed out and was cancelled.");
                } else {
                    System.out.println("[builder] executeLockableTask : Task encountered an error: " + ex);
                }
                // The recovered future is not kept, and the method returns before the task
                // finishes, so the caller never observes the outcome.
                return null;
            });
        } finally {
            // shutdown() does not wait: the calling thread is free immediately and the
            // executor's thread ends once the submitted task completes.
            executor.shutdown();
        }
    }


}
