/*
 * Keeps the per-tenant registry of loaded OLAP schemas and of schema loads still in progress, and
 * broadcasts schema life-cycle and data-updated events to registered listeners. Both maps are
 * guarded by the monitor of the schemas map. Lookups copy their results into fresh lists while
 * holding that monitor, while heavier work such as index dumps, statistics refreshes and garbage
 * collection runs after it is released. A load is bracketed by onSchemaLoadingStarted, which
 * registers a loading lock under the schema name, and onSchemaLoadingDone, which must be given
 * that same lock object to clear the entry. Mutating methods first assert that the request context
 * holds a write access lock on the schema, read paths filter schemas through the caller's
 * application and schema permissions, and a static counter shared by all instances is bumped
 * whenever a schema is added or removed.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.common.collection.CdTruncatedList;
import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.type.SchemaGarbageCollectorType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.common.OlapListenerList;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapCubeInfo;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaDataUpdate;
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
import rallemex.iccube.olap.schema.stats.OlapSchemaStatsStatus;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.Strings;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapEngineSchemaManager {

    /**
     * Static, so every instance shares it: the value moves when any tenant's manager adds or
     * removes a schema. Callers detect changes by comparing successive getUuid readings rather
     * than by reading a per-tenant count.
     */
    private static final AtomicLong uuid = new AtomicLong(0);

    @Nullable
    private final OlapTenant tenant;
    /**
     * Tenant label computed once from the nullable tenant and inserted into each schema log
     * message and checkpoint line.
     */
    private final String tenantInfo;
    private final OlapFileCleaner cleaner;

    /**
     * Loaded schemas keyed by name. This HashMap's monitor also guards loadingSchemas, so every
     * read or write of either map must sit inside synchronized (schemas).
     */
    private final Map<String, OlapSchema> schemas = new HashMap<>();
    /**
     * Loads in progress keyed by schema name. A name can be present here and in schemas at the
     * same time, a case that onSchemaLoadingDone and listSchemaEx both allow for.
     */
    private final Map<String, OlapSchemaLoadingLock> loadingSchemas = new HashMap<>();

    /**
     * Life-cycle listeners, stored as class and listener pairs and read back by the fire methods
     * at the end of the class.
     */
    private final OlapListenerList listenerList = new OlapListenerList();
    /**
     * Separate list read only by fireSchemaDataUpdated; the constructor does not seed it from the
     * passed listeners.
     */
    private final OlapListenerList listenerListDataUpdated = new OlapListenerList();

    public OlapEngineSchemaManager(@Nullable OlapTenant tenant,
                                   @Nullable OlapListenerList listeners,
                                   OlapFileCleaner cleaner) {

        this.tenant = tenant;
        this.tenantInfo = OlapTenant.info(tenant);

        // Only the life-cycle list is seeded from the given listeners, which may be null.
        this.listenerList.initFrom(listeners);
        this.cleaner = cleaner;
    }

    public void addSchemaLifeCycleListener(IOlapEngineSchemaLifeCycleListener listener) {
        listenerList.add(IOlapEngineSchemaLifeCycleListener.class, listener);
    }

    public void removeSchemaLifeCycleListener(IOlapEngineSchemaLifeCycleListener listener) {
        listenerList.remove(IOlapEngineSchemaLifeCycleListener.class, listener);
    }

    public void addSchemaDataUpdatedListener(IOlapEngineSchemaDataUpdatedListener listener) {
        listenerListDataUpdated.add(IOlapEngineSchemaDataUpdatedListener.class, listener);
    }

    public void removeSchemaDataUpdatedListener(IOlapEngineSchemaDataUpdatedListener listener) {
        listenerListDataUpdated.remove(IOlapEngineSchemaDataUpdatedListener.class, listener);
    }

    /**
     * Returns the process-wide change counter. Two equal readings mean no schema was added to or
     * removed from any manager in between, since onChanged is the only code that increments it.
     */
    public long getUuid() {
        return uuid.get();
    }

    /**
     * Called while holding the schemas monitor, after each add and after each removal that
     * actually removed something. Changes to loadingSchemas do not bump the counter.
     */
    private void onChanged() {
        uuid.incrementAndGet();
    }

    /**
     * Builds a snapshot of loaded entries first, then loading ones, so a schema that is loaded and
     * also being reloaded appears twice, once as LOADED and once as LOADING. The returned list is
     * new and does not track later changes to the maps.
     */
    public List<OlapSchemaInformationEx> listSchemaEx() {
        List<OlapSchemaInformationEx> infos;

        synchronized (schemas) {
            infos = new ArrayList<>();

            for (OlapSchema schema : schemas.values()) {
                infos.add(new OlapSchemaInformationEx(
                        OlapSchemaInformationEx.Status.LOADED,
                        schema.getInformation())
                );
            }

            for (OlapSchemaLoadingLock schema : loadingSchemas.values()) {
                infos.add(new OlapSchemaInformationEx(
                        OlapSchemaInformationEx.Status.LOADING,
                        schema.getSchemaInformation())
                );
            }
        }

        return infos;
    }

    /**
     * Unlike listSchemaEx, only loaded schemas are returned. A null or blank filter keeps all of
     * them; otherwise the name must contain the filter ignoring case, so "sal" matches both
     * "Sales" and "PreSales" but not "Stock".
     */
    public List<OlapSchemaInformationEx> listSchema(@Nullable String filter) {
        List<OlapSchemaInformationEx> infos;

        synchronized (schemas) {
            infos = new ArrayList<>();

            for (OlapSchema schema : schemas.values()) {
                if (filter == null
                        || CdStringUtils.isNullOrBlank(filter)
                        || Strings.CI.contains(schema.getName(), filter)) {
                    infos.add(new OlapSchemaInformationEx(
                            OlapSchemaInformationEx.Status.LOADED,
                            schema.getInformation())
                    );
                }
            }
        }

        return infos;
    }

    /**
     * Checks the loaded map only, so a schema whose first load is still running yields false.
     */
    public boolean isSchemaLoaded(String schemaName) {
        synchronized (schemas) {
            return schemas.get(schemaName) != null;
        }
    }

    /**
     * Delegates to the file-based lookup, so the match is on the definition XML File rather than
     * on the schema name.
     */
    public boolean isSchemaLoaded(File factory) {
        OlapSchemaInformation info = getLoadedSchemaInformation(factory);
        return info != null;
    }

    @Nullable
    public OlapSchemaStats getLoadedSchemaStatistics(String schemaName) {
        synchronized (schemas) {
            OlapSchema schema = schemas.get(schemaName);
            return schema == null ? null : schema.getStats();
        }
    }

    public int getLoadedSchemaCount() {
        synchronized (schemas) {
            return schemas.size();
        }
    }

    /**
     * Sums getTotalRamSize over the loaded schemas, skipping those whose stats are null or
     * NOT_AVAILABLE. With three schemas reporting 2.0, 3.0 and an unavailable status, the result
     * is 5.0; with nothing loaded it is 0.
     */
    public double getLoadedSchemaMemory() {
        synchronized (schemas) {
            double ram = 0;

            for (OlapSchema schema : schemas.values()) {
                OlapSchemaStats stats = schema.getStats();

                if (stats != null && stats.getStatus() != OlapSchemaStatsStatus.NOT_AVAILABLE) {
                    ram += stats.getTotalRamSize();
                }
            }

            return ram;
        }
    }

    /**
     * Applies the same null, blank or case-insensitive substring filter as listSchema, but returns
     * the bare information objects without a status.
     */
    public List<OlapSchemaInformation> getAllLoadedSchemaInformation(@Nullable String filter) {
        List<OlapSchemaInformation> infos;

        synchronized (schemas) {
            infos = new ArrayList<>();

            for (OlapSchema schema : schemas.values()) {
                if (filter == null
                        || CdStringUtils.isNullOrBlank(filter)
                        || Strings.CI.contains(schema.getName(), filter)) {
                    infos.add(schema.getInformation());
                }
            }
        }

        return infos;
    }

    /**
     * When ignoredRestoring is true, entries whose information carries a restored backup timestamp
     * are left out; when false, every loading entry is returned.
     */
    public List<OlapSchemaInformation> getAllLoadingSchemaInformation(boolean ignoredRestoring) {
        List<OlapSchemaInformation> infos;

        synchronized (schemas) {
            infos = new ArrayList<>();

            for (OlapSchemaLoadingLock schema : loadingSchemas.values()) {
                OlapSchemaInformation schemaInformation = schema.getSchemaInformation();

                if (ignoredRestoring && schemaInformation.getRestoredBackupTimestamp() != null) {
                    continue;
                }

                infos.add(schema.getSchemaInformation());
            }
        }

        return infos;
    }

    @Nullable
    public String getLoadedSchemaName(File schemaFactoryFile) {
        OlapSchemaInformation info = getLoadedSchemaInformation(schemaFactoryFile);
        return info == null ? null : info.getName();
    }

    @Nullable
    public IOlapBuilderSchemaDefFactory getLoadedSchemaFactory(String schema) {
        synchronized (schemas) {
            OlapSchema loadedSchema = schemas.get(schema);
            return loadedSchema != null ? loadedSchema.getDefinitionFactory() : null;
        }
    }

    @Nullable
    public OlapSchemaInformation getLoadingSchemaInformation(String schemaName) {
        synchronized (schemas) {
            OlapSchemaLoadingLock loadingSchema = loadingSchemas.get(schemaName);

            if (loadingSchema != null) {
                return loadingSchema.getSchemaInformation();
            }
        }

        return null;
    }

    @Nullable
    public OlapSchemaInformation getLoadedSchemaInformation(String schemaName) {
        synchronized (schemas) {
            OlapSchema loadedSchema = schemas.get(schemaName);

            if (loadedSchema != null) {
                return loadedSchema.getInformation();
            }
        }

        return null;
    }

    @Nullable
    public OlapSchemaInformation getLoadedSchemaInformation(File schemaFactoryFile) {
        synchronized (schemas) {
            for (OlapSchema schema : schemas.values()) {
                File xmlFile = schema.getDefinitionFactory().getXmlFile();

                //in same context, compare object and not string
                if (schemaFactoryFile.equals(xmlFile)) {
                    return schema.getInformation();
                }
            }
        }

        return null;
    }

    @Nullable
    public OlapSchemaInformation getLoadingSchemaInformation(File schemaFactoryFile) {
        synchronized (schemas) {
            for (OlapSchemaLoadingLock schema : loadingSchemas.values()) {
                OlapSchemaInformation schemaInfo = schema.getSchemaInformation();
                File xmlFile = schemaInfo.getFactoryFile();

                //in same context, compare object and not string
                if (xmlFile.equals(schemaFactoryFile)) {
                    return schemaInfo;
                }
            }
        }

        return null;
    }

    /**
     * Looks the name up among loaded schemas and throws a RuntimeException naming it when absent,
     * rather than returning null like the other lookups.
     */
    public OlapSchemaInformationForTests getLoadingSchemaInformationForTests(String schemaName) {
        synchronized (schemas) {
            OlapSchema schema = schemas.get(schemaName);

            if (schema == null) {
                throw new RuntimeException("missing schema: " + schemaName);
            }

            return schema.getInformationForPerformanceTests();
        }
    }

    /**
     * Scans values comparing names exactly, which reaches the same schema a map lookup would. An
     * unknown name yields an immutable empty map rather than null.
     */
    public Map<String, List<? extends CdError>> getLoadedSchemaPermsErrors(String schemaName) {
        synchronized (schemas) {
            for (OlapSchema schema : schemas.values()) {
                if (schema.getName().equals(schemaName)) {
                    return schema.getPermsErrors();
                }
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Loaded schemas are searched first and in-progress loads second, so when a file belongs to a
     * schema that is both loaded and reloading, the loaded schema's snapshot is returned. Null
     * when neither map knows the file.
     */
    @Nullable
    public String getOfflineSnapshot(File schemaFactoryFile) {
        synchronized (schemas) {
            for (OlapSchema schema : schemas.values()) {
                File xmlFile = schema.getDefinitionFactory().getXmlFile();

                //in same context, compare object and not string
                if (schemaFactoryFile.equals(xmlFile)) {
                    return schema.getOfflineSnapshot();
                }
            }

            for (OlapSchemaLoadingLock schema : loadingSchemas.values()) {
                OlapSchemaInformation schemaInformation = schema.getSchemaInformation();

                //in same context, compare object and not string
                if (schemaFactoryFile.equals(schemaInformation.getFactoryFile())) {
                    return schemaInformation.getOfflineSnapshot();
                }
            }
        }

        return null;
    }

    /**
     * A null name returns false without touching the map.
     */
    public boolean isSchemaLoading(String schemaName) {
        synchronized (schemas) {
            return schemaName != null && loadingSchemas.containsKey(schemaName);
        }
    }

    /**
     * Delegates to the file-based lookup over in-progress loads.
     */
    public boolean isSchemaLoading(File factory) {
        OlapSchemaInformation info = getLoadingSchemaInformation(factory);
        return info != null;
    }

    /**
     * The loading entry is checked before the loaded one, so while a schema is being reloaded the
     * uuid of the reload request is returned rather than the one that produced the current loaded
     * schema. Null for a null or unknown name.
     */
    @Nullable
    public String getSchemaLoadRequestUuid(String schemaName) {
        synchronized (schemas) {
            if (schemaName == null) {
                return null;
            }

            OlapSchemaLoadingLock info = loadingSchemas.get(schemaName);

            if (info != null) {
                return info.getSchemaInformation().getRequestUuid();
            }

            OlapSchema loadedSchema = schemas.get(schemaName);

            if (loadedSchema != null) {
                return loadedSchema.getInformation().getRequestUuid();
            }
        }

        return null;
    }

    /**
     * Same as getSchemaLoadRequestUuid but ignores loaded schemas, so it returns null once
     * onSchemaLoadingDone has cleared the entry.
     */
    @Nullable
    public String getSchemaLoadingRequestUuid(String schemaName) {
        synchronized (schemas) {
            if (schemaName == null) {
                return null;
            }

            OlapSchemaLoadingLock info = loadingSchemas.get(schemaName);

            if (info != null) {
                return info.getSchemaInformation().getRequestUuid();
            }
        }

        return null;
    }

    /**
     * Registers the caller as the loader of this schema name. If a load of that name is already
     * registered, the caller gets a fresh lock built with -1 that is never put in the map, and the
     * request context is left untouched; handing that lock to onSchemaLoadingDone later returns
     * false. Otherwise a lock built with 0 is stored and the context records the information being
     * loaded.
     */
    public OlapSchemaLoadingLock onSchemaLoadingStarted(OlapEngineRequestContext requestContext,
                                                        OlapSchemaInformation schemaInformation) {
        synchronized (schemas) {
            if (loadingSchemas.containsKey(schemaInformation.getName())) { //already loading
                return new OlapSchemaLoadingLock(schemaInformation, -1);
            }

            requestContext.setLoadingSchemaInformation(schemaInformation);

            OlapSchemaLoadingLock lock = new OlapSchemaLoadingLock(schemaInformation, 0);
            loadingSchemas.put(schemaInformation.getName(), lock);
            return lock;
        }
    }

    /**
     * Clears the loading entry only if the given lock is the very object stored for that name. The
     * comparison is by identity, so a duplicate lock from onSchemaLoadingStarted, or one whose
     * entry is already gone, returns false and changes nothing, not even the log.
     */
    public boolean onSchemaLoadingDone(OlapEngineRequestContext requestContext,
                                       OlapSchemaLoadingLock lock) {
        synchronized (schemas) {
            String schema = lock.getSchemaInformation().getName();
            OlapSchemaLoadingLock acquiredLock = loadingSchemas.get(schema);

            if (acquiredLock == lock) {
                loadingSchemas.remove(schema);

                // Lets the loading information record completion before it is compared with the
                // loaded schema's own information.
                OlapSchemaInformation info = acquiredLock.getSchemaInformation();
                info.onSchemaLoaded();

                OlapSchema loadedSchema = schemas.get(schema);

                if (loadedSchema != null) {
                    OlapSchemaInformation loadedSchemaInformation = loadedSchema.getInformation();

                    // When the loaded schema carries a different information object from the one
                    // tracked while loading, that object is told about completion and given the
                    // loading information; when both are the same object, the call above already
                    // covered it.
                    if (loadedSchemaInformation != info) {
                        loadedSchemaInformation.onSchemaLoaded(info);
                    }
                }

                Logger logger = requestContext.getLoggers().schema();

                if (logger.isInfoEnabled()) {
                    // Timing comes from the refresh start and end held in the information and is
                    // computed only when info logging is enabled, so the checkpoint line is also
                    // written only in that case.
                    String timing = CdTimeUtils.format(info.getRefreshTimeStart(), info.getRefreshTimeEnd());

                    logger.info("[schema]" + tenantInfo + " schema [" + info.getName() + "] loaded in [" + timing + "]");

                    OlapLoggers.CHECKPOINTS.info(
                            "[ic3] schema loaded [%s] in [%s] [tenant:%s]".formatted(
                                    info.getName(),
                                    timing,
                                    tenantInfo
                            )
                    );
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Runs every listener's phase-I hook while holding the schemas monitor, so other threads
     * cannot read or change either map until all listeners return.
     */
    public void loadSchemaStartedPhaseI(OlapEngineRequestContext requestContext,
                                        OlapSchema schema,
                                        String command) {
        synchronized (schemas) {
            fireSchemaStartedPhaseI(requestContext, schema, command);
        }
    }

    /**
     * Same as phase I, invoking the phase-II hook under the monitor.
     */
    public void loadSchemaStartedPhaseII(OlapEngineRequestContext requestContext,
                                         OlapSchema schema,
                                         String command) {
        synchronized (schemas) {
            fireSchemaStartedPhaseII(requestContext, schema, command);
        }
    }

    /**
     * The caller must already hold the schema's write access lock in the request context; the
     * assertion runs before the monitor is taken.
     */
    public void addSchema(OlapEngineRequestContext requestContext,
                          OlapSchema schema) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.WRITE, schema.getName());

        synchronized (schemas) {
            String schemaName = schema.getName();
            // put replaces any schema of the same name. The replaced instance gets an unloaded
            // event before the new one gets its loaded event, so listeners see the swap as an
            // unload followed by a load.
            OlapSchema prev = schemas.put(schemaName, schema);

            if (prev != null) {
                fireSchemaUnloaded(requestContext, prev);
            }

            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] successfully added"
                        + (prev == null ? "" : " (replaced)")
                        + ".");
            }

            // fireSchemaLoaded notifies life-cycle listeners and then data-updated listeners for
            // this name, all under the monitor and before the change counter is bumped.
            fireSchemaLoaded(requestContext, schema);
            onChanged();
        }
    }

    /**
     * Does not touch the maps; it logs and notifies incremental-load listeners under the monitor,
     * and fireSchemaIncrLoaded also notifies data-updated listeners.
     */
    public void incrLoadSchema(OlapEngineRequestContext requestContext,
                               OlapSchema schema,
                               OlapSchemaIncrLoadInfo incrLoadInfo) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.WRITE, schema.getName());

        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] successfully incr. loaded");
            }

            fireSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
        }

        // This data-updated notification runs after the monitor is released.
        fireSchemaDataUpdated(schema.getName());
    }

    /**
     * Only life-cycle listeners are told; no data-updated event is fired for a failed incremental
     * load.
     */
    public void incrLoadSchemaOnError(OlapEngineRequestContext requestContext,
                                      OlapSchema schema) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.WRITE, schema.getName());

        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] incr. loaded on-error");
            }

            fireSchemaIncrLoadedOnError(requestContext, schema);
        }
    }

    /**
     * Logs and notifies load-failure listeners under the monitor; neither map is changed here.
     */
    public void loadSchemaOnError(OlapEngineRequestContext requestContext,
                                  OlapSchema schema) {
        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] loaded on-error");
            }

            fireSchemaLoadedOnError(requestContext, schema);
        }
    }

    /**
     * Same pattern as loadSchemaOnError, invoking the cleanup hook of each life-cycle listener.
     */
    public void loadSchemaOnErrorCleanup(OlapEngineRequestContext requestContext,
                                         OlapSchema schema) {
        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] loaded on-error cleanup");
            }

            fireSchemaLoadedOnErrorCleanup(requestContext, schema);
        }
    }

    /**
     * Tells life-cycle listeners the load sequence is finished; the maps are not changed.
     */
    public void loadSchemaDone(OlapEngineRequestContext requestContext,
                               OlapSchema schema) {
        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] loaded done");
            }

            fireSchemaLoadedDone(requestContext, schema);
        }
    }

    public void scriptStatementApplied(OlapEngineRequestContext requestContext,
                                       OlapSchema schema,
                                       OlapScriptInformation information) {
        // When the request context deactivates script notifications, the method returns before
        // even checking the access lock.
        if (requestContext.isScriptStatementAppliedDeactivated()) {
            return;
        }

        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.WRITE, schema.getName());

        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] script applied");
            }

            fireSchemaScriptStatementApplied(requestContext, schema, information);
        }
    }

    /**
     * Returns true only when a schema of that name was loaded and has now been removed. For an
     * unknown name no event fires and the change counter stays unchanged.
     */
    public boolean unloadSchema(OlapEngineRequestContext requestContext,
                                String name) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.WRITE, name);

        SchemaGarbageCollectorType callGC = SchemaGarbageCollectorType.NONE;
        boolean status;

        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " unloading schema [" + name + "]");
            }

            OlapSchema schema = schemas.remove(name);

            if (schema != null) {
                // Captured inside the block because the collection decision below runs after the
                // monitor is released.
                callGC = schema.getCallGC();

                fireSchemaUnloaded(requestContext, schema);
                onChanged();
            }

            status = schema != null;
        }

        // Only ACTIVE triggers collection: first locally with a 1000 ms argument, then on the
        // local cluster's engine with the same value. It runs outside the monitor, so other
        // threads can use the maps during collection.
        if (status && callGC == SchemaGarbageCollectorType.ACTIVE) {
            long ms = 1000;
            CdSystemUtils.callGC(ms);

            M_LocalCluster cluster = requestContext.getCluster();
            N_OlapEngine engine = cluster.getEngine();
            engine.callGC(ms);
        }

        return status;
    }

    /**
     * Logs and fires partition-unload listeners under the monitor; fireSchemaPartitionsUnloaded
     * then notifies data-updated listeners too.
     */
    public void unloadPartitions(OlapEngineRequestContext requestContext,
                                 OlapSchema schema,
                                 OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.WRITE, schema.getName());

        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] successfully unloaded partitions");
            }

            fireSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
        }
    }

    /**
     * Mirror of unloadPartitions: partition-load listeners are followed by data-updated listeners,
     * all under the monitor.
     */
    public void loadPartitions(OlapEngineRequestContext requestContext,
                               OlapSchema schema,
                               OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.WRITE, schema.getName());

        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] successfully (re)loaded partitions");
            }

            fireSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
        }
    }

    /**
     * The error case notifies only life-cycle listeners; no data-updated event follows.
     */
    public void loadPartitionsError(OlapEngineRequestContext requestContext,
                                    OlapSchema schema) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.WRITE, schema.getName());

        synchronized (schemas) {
            Logger logger = requestContext.getLoggers().schema();

            if (logger.isInfoEnabled()) {
                logger.info("[schema]" + tenantInfo + " schema [" + schema.getName() + "] (re)load partitions error");
            }

            fireSchemaPartitionsLoadError(requestContext, schema);
        }
    }

    /**
     * Needs a read access lock. The monitor is held only for the map lookup, and the dump runs
     * outside it; a missing schema raises an IOException naming it.
     */
    public String dumpSchemaIndex(OlapEngineRequestContext requestContext,
                                  String name) throws IOException {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.READ, name);
        OlapSchema schema;

        synchronized (schemas) {
            schema = schemas.get(name);
        }

        if (schema != null) {
            return schema.dumpFactsIndex(requestContext);
        } else {
            throw new IOException("Missing schema : " + name);
        }
    }

    /**
     * Same lookup pattern: null when the schema is not loaded, otherwise whatever refreshStats
     * returns for the request's status manager.
     */
    @Nullable
    public OlapSchemaStats refreshSchemaStatistics(OlapEngineRequestContext requestContext,
                                                   String name) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.READ, name);
        OlapSchema schema;

        synchronized (schemas) {
            schema = schemas.get(name);
        }

        if (schema != null) {
            return schema.refreshStats(requestContext.getRequestStatusManager());
        }

        return null;
    }

    /**
     * Returns a new empty list, not null, for a schema that is not loaded.
     */
    public List<OlapSchemaPartitionInformation> listSchemaPartitions(OlapEngineRequestContext requestContext,
                                                                     String schemaName) {
        requestContext.assertSchemaAccessLock(IcCubeSchemaAccessLockMode.READ, schemaName);
        OlapSchema schema;

        synchronized (schemas) {
            schema = schemas.get(schemaName);
        }

        if (schema != null) {
            return schema.listPartitions();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Null unless the schema is loaded, the request's permissions authorize it, and both the last
     * refresh and last data-update times are set. When all three hold, each Date is paired with
     * its formatServerTimeForJavascript string.
     */
    @Nullable
    public OlapSchemaDataUpdate getSchemaNullableLastDataUpdate(OlapEngineRequestContext requestContext,
                                                                String schemaName) {
        OlapSchema schema;

        synchronized (schemas) {
            schema = schemas.get(schemaName);
        }

        if (schema != null) {
            OlapRoleApplicationPermissions applicationPermissions = requestContext.getApplicationPermissions();
            IOlapSchemasPermission permissions = requestContext.getSchemasPermissions();

            if (permissions.isSchemaAuthorized(applicationPermissions, schema)) {
                Date schemaLastRefreshTimestamp = schema.getNullableLastRefreshTime();
                Date schemaLastDataUpdateTimestamp = schema.getNullableLastDataUpdatedTime();

                if (schemaLastRefreshTimestamp != null && schemaLastDataUpdateTimestamp != null) {
                    String schemaLastRefreshTime_ISO_8601 = CdTimeUtils.formatServerTimeForJavascript(schemaLastRefreshTimestamp);
                    String schemaLastDataUpdateTime_ISO_8601 = CdTimeUtils.formatServerTimeForJavascript(schemaLastDataUpdateTimestamp);

                    return new OlapSchemaDataUpdate(
                            schemaLastRefreshTimestamp,
                            schemaLastRefreshTime_ISO_8601,
                            schemaLastDataUpdateTimestamp,
                            schemaLastDataUpdateTime_ISO_8601);
                }
            }
        }

        return null;
    }

    /**
     * Returns -1 both for an unknown schema and for one the request may not see, so callers cannot
     * tell those cases apart; otherwise the schema's own timestamp value.
     */
    public long getSchemaLastDataUpdatedTime(OlapEngineRequestContext requestContext,
                                             String schemaName) {
        OlapSchema schema;

        synchronized (schemas) {
            schema = schemas.get(schemaName);
        }

        if (schema != null) {
            OlapRoleApplicationPermissions applicationPermissions = requestContext.getApplicationPermissions();
            IOlapSchemasPermission permissions = requestContext.getSchemasPermissions();

            if (permissions.isSchemaAuthorized(applicationPermissions, schema)) {
                long timestamp = schema.getLastDataUpdatedTimeX();
                return timestamp;
            }
        }

        return -1;
    }

    /**
     * Asserts the request holds the given access mode on all schemas, then filters every loaded
     * schema by the request's application and schema permissions.
     */
    public List<OlapSchema> getAllAuthorizedSchemas(OlapEngineRequestContext requestContext,
                                                    IcCubeSchemaAccessLockMode mode) {
        requestContext.assertAllSchemaAccessLock(mode);

        synchronized (schemas) {
            OlapRoleApplicationPermissions applicationPermissions = requestContext.getApplicationPermissions();
            IOlapSchemasPermission permissions = requestContext.getSchemasPermissions();

            return getAllSchemas(applicationPermissions, permissions);
        }
    }

    @Nullable
    public OlapSchema getAuthorizedSchema(OlapEngineRequestContext requestContext,
                                          @Nullable IOlapSchemasPermission permissions,
                                          IcCubeSchemaAccessLockMode mode,
                                          String name) {
        // A null name returns null before any access-lock assertion.
        if (name == null) {
            return null;
        }

        requestContext.assertSchemaAccessLock(mode, name);

        // MDX without a schema uses a dedicated schema from the application context
        if ("ic3_Fake_Schema".equals(name)) {
            // The placeholder name bypasses the map and the permission checks, returning whatever
            // schema the application context supplies.
            OlapEngineApplicationContext applicationContext = requestContext.getApplicationContext();
            OlapSchema schema = applicationContext.getSchemaForMdxWithNoSchema();
            return schema;
        }

        synchronized (schemas) {
            OlapRoleApplicationPermissions applicationPermissions = requestContext.getApplicationPermissions();
            // An explicitly passed permission set takes precedence over the request's own.
            IOlapSchemasPermission schemasPermissions = permissions == null ? requestContext.getSchemasPermissions() : permissions;

            // Builds the whole authorized list, running the permission check on every loaded
            // schema, then scans it for an exact name; an unauthorized name and an unknown name
            // both give null.
            List<OlapSchema> allSchemas = getAllSchemas(applicationPermissions, schemasPermissions);

            for (int ii = 0; ii < allSchemas.size(); ++ii) {
                OlapSchema schema = allSchemas.get(ii);

                if (schema.getName().equals(name)) {
                    return schema;
                }
            }

            return null;
        }
    }

    /**
     * A null permissions argument lets every loaded schema through; otherwise isSchemaAuthorized
     * decides per schema. The result follows HashMap iteration and so has no defined order.
     */
    private List<OlapSchema> getAllSchemas(OlapRoleApplicationPermissions applicationPermissions,
                                           IOlapSchemasPermission permissions) {
        synchronized (schemas) {
            List<OlapSchema> authorizedSchemas = new ArrayList<>();

            for (OlapSchema schema : schemas.values()) {
                if (permissions != null && !permissions.isSchemaAuthorized(applicationPermissions, schema)) {
                    continue;
                }

                authorizedSchemas.add(schema);
            }

            return authorizedSchemas;
        }
    }

    /**
     * The query is trimmed and lowercased; when null or blank, all authorized schemas qualify.
     * Matches beyond limit are counted instead of added: with limit 2 and five matches, two are
     * returned and NumMoreSuggestions is 3, while a limit of 0 returns an empty list with every
     * match counted.
     */
    private CdTruncatedList<OlapSchema> getAllSchemas(OlapRoleApplicationPermissions applicationPermissions,
                                                      IOlapSchemasPermission permissions,
                                                      int limit,
                                                      @Nullable String query) {
        synchronized (schemas) {
            CdTruncatedList<OlapSchema> authorizedSchemas = new CdTruncatedList<>();
            int truncatedCount = 0;

            for (OlapSchema schema : schemas.values()) {
                if (permissions != null && !permissions.isSchemaAuthorized(applicationPermissions, schema)) {
                    continue;
                }

                String schemaName = schema.getName().toLowerCase();
                String filter = query != null ? query.trim().toLowerCase() : null;

                if (filter != null && !filter.isEmpty()) {
                    if (!schemaName.contains(filter)) {
                        continue; //non matching entries are not counted as truncated
                    }
                }

                if (authorizedSchemas.size() >= limit) {
                    truncatedCount++;
                    continue;
                }

                authorizedSchemas.add(schema);
            }

            // The truncation fields are set only when something was dropped; otherwise
            // CdTruncatedList keeps its own defaults.
            if (truncatedCount > 0) {
                authorizedSchemas.setMoreSuggestions(true);
                authorizedSchemas.setNumMoreSuggestions(truncatedCount);
            }

            return authorizedSchemas;
        }
    }

    /**
     * Null when the schema is not loaded or not authorized. Unlike the private getAllSchemas,
     * permissions is dereferenced directly, so a null argument is not accepted.
     */
    @Nullable
    public OlapSchemaFunctionRepositorySnapshot getAuthorizedSchemaFunctionRepositorySnapshot(OlapRoleApplicationPermissions applicationPermissions,
                                                                                              IOlapSchemasPermission permissions,
                                                                                              String schemaName) {
        synchronized (schemas) {
            OlapSchema schema = schemas.get(schemaName);

            if (schema != null && permissions.isSchemaAuthorized(applicationPermissions, schema)) {
                return schema.getFunctionRepositorySnapshot();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the definition factory's XML file only for a loaded schema that has a backup
     * directory; otherwise null.
     */
    @Nullable
    public File getDefinitionFromBackup(String schemaName) {
        synchronized (schemas) {
            OlapSchema schema = schemas.get(schemaName);

            if (schema != null && schema.getBackupDir() != null) {
                IOlapBuilderSchemaDefFactory factory = schema.getDefinitionFactory();
                File file = factory.getXmlFile();
                return file;
            } else {
                return null;
            }
        }
    }

    /**
     * True only when the schema is loaded and the permissions authorize it.
     */
    public boolean hasAuthorizedSchema(OlapRoleApplicationPermissions applicationPermissions,
                                       IOlapSchemasPermission permissions,
                                       String schemaName) {
        synchronized (schemas) {
            OlapSchema schema = schemas.get(schemaName);
            return schema != null && permissions.isSchemaAuthorized(applicationPermissions, schema);
        }
    }

    /**
     * The incremental flag is read last, so only for a schema that is loaded and authorized.
     */
    public boolean hasAuthorizedSchemaWithIncrementalActive(OlapRoleApplicationPermissions applicationPermissions,
                                                            IOlapSchemasPermission permissions,
                                                            String schemaName) {
        synchronized (schemas) {
            OlapSchema schema = schemas.get(schemaName);
            return schema != null &&
                    permissions.isSchemaAuthorized(applicationPermissions, schema) &&
                    schema.isIncrLoadActive();
        }
    }

    /**
     * Names follow the order of the private getAllSchemas, with no sorting.
     */
    public List<String> getAllAuthorizedSchemaNames(OlapRoleApplicationPermissions applicationPermissions,
                                                    IOlapSchemasPermission permissions) {
        synchronized (schemas) {
            List<String> authorizedSchemaNames = new ArrayList<>();

            for (OlapSchema schema : getAllSchemas(applicationPermissions, permissions)) {
                authorizedSchemaNames.add(schema.getName());
            }

            return authorizedSchemaNames;
        }
    }

    /**
     * Copies the names out of the truncated schema list and carries over both truncation fields,
     * so callers see the same count of omitted matches.
     */
    public CdTruncatedList<String> getAllAuthorizedSchemaNames(OlapRoleApplicationPermissions applicationPermissions,
                                                               IOlapSchemasPermission permissions,
                                                               int limit,
                                                               @Nullable String query) {
        synchronized (schemas) {
            CdTruncatedList<String> authorizedSchemaNames = new CdTruncatedList<>();

            CdTruncatedList<OlapSchema> allSchemas = getAllSchemas(applicationPermissions, permissions, limit, query);

            for (OlapSchema schema : allSchemas) {
                authorizedSchemaNames.add(schema.getName());
            }

            authorizedSchemaNames.setMoreSuggestions(allSchemas.isMoreSuggestions());
            authorizedSchemaNames.setNumMoreSuggestions(allSchemas.getNumMoreSuggestions());

            return authorizedSchemaNames;
        }
    }

    /**
     * The name is matched ignoring case, but the returned info carries the caller's spelling. The
     * first match ends the search, so a permission error on it returns null even if another schema
     * differs only by case; each cube's getNameX is used for both OlapCubeInfo arguments.
     */
    @Nullable
    public OlapSchemaInfo getAuthorizedSchemaInfo(OlapEngineRequestContext context,
                                                  OlapRoleApplicationPermissions applicationPermissions,
                                                  IOlapSchemasPermission permissions,
                                                  String schemaName) {
        synchronized (schemas) {
            for (OlapSchema schema : getAllSchemas(applicationPermissions, permissions)) {
                if (!schema.getName().equalsIgnoreCase(schemaName)) {
                    continue;
                }

                final IOlapSchemaPermission schemaPermissions = permissions.getSchemaPermissions(context, schema, true);

                if (!schemaPermissions.isError()) {
                    List<OlapCubeInfo> cubes = new ArrayList<>();

                    for (OlapCube cube : schema.getCubes(schemaPermissions)) {
                        cubes.add(new OlapCubeInfo(cube.getNameX(), cube.getNameX()));
                    }

                    return new OlapSchemaInfo(schemaName, cubes);
                } else {
                    return null;
                }
            }

            return null;
        }
    }

    /**
     * Lists every authorized schema whose per-schema permissions resolve without error; a schema
     * with a permission error is skipped rather than ending the call. Cubes are described by their
     * locale caption and by their name in nameContext.
     */
    public List<OlapSchemaInfo> getAuthorizedSchemaInfos(Locale locale,
                                                         OlapNameContext nameContext,
                                                         OlapEngineRequestContext context,
                                                         OlapRoleApplicationPermissions applicationPermissions,
                                                         IOlapSchemasPermission permissions) {

        synchronized (schemas) {
            // This local list shadows the field, while the synchronized line above still locks the
            // field because the local is declared after it.
            List<OlapSchemaInfo> schemas = new ArrayList<>();

            for (OlapSchema schema : getAllSchemas(applicationPermissions, permissions)) {
                final IOlapSchemaPermission schemaPermissions = permissions.getSchemaPermissions(context, schema, true);

                if (!schemaPermissions.isError()) {
                    List<OlapCubeInfo> cubes = new ArrayList<>();

                    for (OlapCube cube : schema.getCubes(schemaPermissions)) {
                        cubes.add(new OlapCubeInfo(cube.getCaption(locale, nameContext), cube.getName(nameContext)));
                    }

                    schemas.add(new OlapSchemaInfo(schema.getName(), cubes));
                }
            }

            return schemas;
        }
    }

    /**
     * Applies to every loaded schema under the monitor; loads in progress are not visited.
     */
    public void upgradeToRealTime() {
        synchronized (schemas) {
            for (OlapSchema schema : schemas.values()) {
                schema.upgradeToRealTime();
            }
        }
    }

    /**
     * Each loaded schema drops the given permission sets; schemas still loading are not visited.
     */
    public void onSchemasPermissionsDeleted(List<IOlapSchemasPermission> schemasPermissions) {
        synchronized (schemas) {
            for (OlapSchema schema : schemas.values()) {
                schema.removePermissions(schemasPermissions);
            }
        }
    }

    private void fireSchemaStartedPhaseI(OlapEngineRequestContext context,
                                         OlapSchema schema,
                                         String command) {
        // The array holds alternating class and listener entries. The loop walks the pairs from
        // the last to the first and calls only entries registered under the life-cycle class.
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaStartedPhaseI(
                        context,
                        schema,
                        command);
            }
        }
    }

    private void fireSchemaStartedPhaseII(OlapEngineRequestContext context,
                                          OlapSchema schema,
                                          String command) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaStartedPhaseII(
                        context,
                        schema,
                        command);
            }
        }
    }

    /**
     * After the life-cycle listeners, data-updated listeners are told about the schema name, so
     * every full load also counts as a data update.
     */
    private void fireSchemaLoaded(OlapEngineRequestContext context,
                                  OlapSchema schema) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaLoaded(context, schema);
            }
        }

        fireSchemaDataUpdated(schema.getName());
    }

    /**
     * After the life-cycle listeners, data-updated listeners are notified.
     */
    private void fireSchemaIncrLoaded(OlapEngineRequestContext context,
                                      OlapSchema schema,
                                      OlapSchemaIncrLoadInfo incrLoadInfo) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaIncrLoaded(context, schema, incrLoadInfo);
            }
        }

        fireSchemaDataUpdated(schema.getName());
    }

    private void fireSchemaIncrLoadedOnError(OlapEngineRequestContext context,
                                             OlapSchema schema) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaIncrLoadedOnError(context, schema);
            }
        }
    }

    private void fireSchemaLoadedOnError(OlapEngineRequestContext context,
                                         OlapSchema schema) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaLoadedOnError(context, schema);
            }
        }
    }

    private void fireSchemaLoadedOnErrorCleanup(OlapEngineRequestContext context,
                                                OlapSchema schema) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaLoadedOnErrorCleanup(context, schema);
            }
        }
    }

    private void fireSchemaLoadedDone(OlapEngineRequestContext context,
                                      OlapSchema schema) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaLoadedDone(context, schema);
            }
        }
    }

    private void fireSchemaScriptStatementApplied(OlapEngineRequestContext context,
                                                  OlapSchema schema,
                                                  OlapScriptInformation information) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaScriptStatementApplied(context, schema, information);
            }
        }
    }

    /**
     * Unlike the load events, an unload does not notify data-updated listeners.
     */
    private void fireSchemaUnloaded(OlapEngineRequestContext context,
                                    OlapSchema schema) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaUnloaded(context, schema);
            }
        }
    }

    /**
     * After the life-cycle listeners, data-updated listeners are notified with the schema name.
     */
    private void fireSchemaPartitionsUnloaded(OlapEngineRequestContext context,
                                              OlapSchema schema,
                                              OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo);
            }
        }

        fireSchemaDataUpdated(schema.getName());
    }

    /**
     * After the life-cycle listeners, data-updated listeners are notified with the schema name.
     */
    private void fireSchemaPartitionsLoaded(OlapEngineRequestContext context,
                                            OlapSchema schema,
                                            OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaPartitionsLoaded(context, schema, loadPartitionsInfo);
            }
        }

        fireSchemaDataUpdated(schema.getName());
    }

    private void fireSchemaPartitionsLoadError(OlapEngineRequestContext context,
                                               OlapSchema schema) {
        Object[] listeners = listenerList.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaLifeCycleListener.class) {
                ((IOlapEngineSchemaLifeCycleListener) listeners[ii + 1]).onSchemaPartitionsLoadError(context, schema);
            }
        }
    }

    /**
     * Reads only the data-updated list, using the same reverse pair walk, and passes just the
     * schema name.
     */
    private void fireSchemaDataUpdated(String schema) {
        Object[] listeners = listenerListDataUpdated.getListenerList();

        for (int ii = listeners.length - 2; ii >= 0; ii -= 2) {
            if (listeners[ii] == IOlapEngineSchemaDataUpdatedListener.class) {
                ((IOlapEngineSchemaDataUpdatedListener) listeners[ii + 1]).onSchemaDataUpdated(schema);
            }
        }
    }
}
