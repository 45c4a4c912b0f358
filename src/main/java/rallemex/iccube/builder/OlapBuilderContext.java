package rallemex.iccube.builder;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskExecutor;
import rallemex.iccube.builder.executor.rowreading.OlapBuilderTableRowReadingTaskExecutor;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderBaseFactBuilder;
import rallemex.iccube.builder.model.builders.facts.cache.N_FactPageResolvedMembersCache;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderDataSourceDateTimeFormatKind;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewCompilationMode;
import rallemex.iccube.builder.offline.read.OlapBuilderOfflineReadHelper;
import rallemex.iccube.builder.offline.write.OlapBuilderOfflineWriteHelper;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.cluster.master.backup.restore.M_RestorePartitionManager;
import rallemex.iccube.cluster.master.backup.save.M_BackupContext;
import rallemex.iccube.cluster.master.backup.save.M_BackupManager;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.shared.backup.S_BackupMode;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextInitData;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.configuration.component.properties.OlapProcessingFactsMode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.iccube.olap.component.context.IGCActivityListener;
import rallemex.iccube.olap.component.context.IOlapContextLoggers;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapHollowableMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.goodies.incrload.IncrLoadPhase;
import rallemex.iccube.olap.goodies.incrload.IncrLoadSavePoints;
import rallemex.iccube.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaInformation;
import rallemex.iccube.olap.schema.stats.OlapSchemaFullLoadStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaStatsHolder;
import rallemex.iccube.request.log.OlapRequestId;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The builder context extract from the class hierarchy the core part of the execution.
 */
public class OlapBuilderContext implements IOlapBuilderContext {

    public final static int MAGIC_COUNT = 16;

    private final OlapEngineRequestContext requestContext;
    private final IOlapContextLoggers loggers;
    /**
     * Build mode chosen by the caller; it selects the constructor branch, the backup and restore
     * mode, the cluster context kind and whether unresolved rows go to the schema or to the
     * context-local manager.
     */
    private final OlapBuilderContextMode mode;
    /**
     * Copied from the load parameters; returned as is by isIncrLoadWithMdxResultCache and gates
     * setupRebuildMdxResultCacheInfos.
     */
    private final boolean keepMdxResultCache;
    /**
     * Copied from the load parameters and only returned by
     * isContinueBackupOnLoadPartitionsOnError.
     */
    private final boolean continueBackupOnError;

    /**
     * Null when there is no schema or the mode is UNLOAD_PARTITIONS; every cluster call in this
     * class is skipped while it is null.
     */
    @Nullable
    private final S_BuildSchemaContextRef clusterContextRef;

    /**
     * Null for requests that build without a schema; most callbacks check it and do nothing, while
     * getSchema throws.
     */
    @Nullable
    private final OlapSchema schema;
    @Nullable
    private final IOlapBuilderSchemaDef schemaDef;

    /**
     * Fixed in the constructor: a nil helper for incremental executions, a regular one otherwise;
     * its table cache is cleaned in onSchemaProcessingDone.
     */
    private final OlapBuilderCacheTableHelper cacheTableHelper;

    /**
     * Never null: the constructor turns a missing parameter into OFF.
     */
    private final OlapEngineOfflineMode offlineMode;

    /**
     * Non-null only when offline writing is active, the facts processing mode can generate backups
     * offline and the run is not an incremental one.
     */
    @Nullable
    private final OlapBuilderOfflineWriteHelper offlineWriteHelper;
    @Nullable
    private final OlapBuilderOfflineReadHelper offlineReadHelper;

    /******************************************************************************************************************/
    /* member mapping                                                                                                 */
    /******************************************************************************************************************/

    @Nullable
    private final OlapBuilderBaseToNoBaseMapper baseNoBaseMapper; // requested for a real "processing" execution
    /**
     * When true the mapper survives onSchemaProcessingCompleted because it belongs to the schema's
     * incremental-load save points; when false it is a fresh mapper created for this run and is
     * cleared there.
     */
    private final boolean keepBaseNoBaseMapper;

    /******************************************************************************************************************/
    /* incremental load                                                                                               */
    /******************************************************************************************************************/

    @Nullable("LOAD_PARTITIONS only")
    private final IncrLoadPhase incrLoadPhase;
    /**
     * True only for a non-full-load phase with debug enabled on the incremental-load rows logger,
     * so row-by-row logging costs nothing otherwise.
     */
    private final boolean incrLoadLogRows;

    /**
     * Not final: set by the constructor for FULL_LOAD and INCR_LOAD with a schema, left null
     * otherwise, and replaceable through the SPI test setter; incrLoadPhase() reads its phase,
     * which can differ from the constructor's incrLoadPhase field.
     */
    private IncrLoadSavePoints incrLoadSavePoints;

    /**
     * A fresh manager built in the constructor for LOAD_PARTITIONS and LOAD_MEASURE_GROUPS with a
     * schema, copying the schema manager's name and maximum row count so partition rows are
     * collected apart from the schema's own list.
     */
    @Nullable
    private final OlapUnresolvedRowsManager unresolvedRows; // LOAD_PARTITIONS/LOAD_MEASURE_GROUPS only

    /******************************************************************************************************************/
    /* backup / restore                                                                                               */
    /******************************************************************************************************************/

    @Nullable
    private final M_BackupContext backupContext;
    /**
     * restore context (mutually exclusive with the backup context)
     */
    @Nullable
    private final M_RestoreContext restoreContext;

    /******************************************************************************************************************/

    // todo IS IT THE RIGHT PLACE ?!
    private final Map<OlapHollowableMember, OlapMember> hollowRemapping = new HashMap<>();

    // fixme TO BE DONE WITH MEASURE GROUPS IN MIND
    private final ConcurrentHashMap<OlapFactMeasureGroupBaseManager, ConcurrentHashMap<Thread, N_FactPageResolvedMembersCache>> resolverCachesBP = new ConcurrentHashMap<>();

    /**
     * Only created for FULL_LOAD; getFullLoadStats returns null in every other mode.
     */
    @Nullable
    private final OlapSchemaFullLoadStats stats;

    /**
     * Concurrent map so reading threads can register partition keys; first registration per table
     * wins, see setRequestedTablePartitionKeys.
     */
    private final Map<IOlapBuilderTabularDataDef, List<IOlapBuilderTablePartitionKey>> requestedTablePartitionKeys = new ConcurrentHashMap<>();

    /**
     * Registered with the application context in onBuildStarted for FULL_LOAD and removed in
     * onSchemaProcessingDone; volatile because the two calls may run on different threads.
     */
    @Nullable
    private volatile IGCActivityListener gcListener;

    /**
     * Volatile flag telling the table event forwarders whether events belong to facts or to
     * dimension processing.
     */
    private volatile boolean forFactProcessing;

    /**
     * Starts at -1 until setProcessingRowNumber is called; a plain int with no synchronisation.
     */
    private int processingRowNumber = -1;

    /**
     * Order matters: the mapper and save points are set first, then the offline helpers and cache
     * helper (which read incrLoadPhase()), then restore before backup so setupBackupContext can
     * see restoreContext, then the cluster reference which needs both.
     */
    public OlapBuilderContext(OlapEngineRequestContext requestContext,
                              IOlapEngineLoadSchemaParams params,
                              OlapBuilderContextMode mode,
                              @Nullable IncrLoadPhase incrLoadPhase,
                              @Nullable OlapSchema schema,
                              @Nullable IOlapBuilderSchemaDef schemaDef
    ) {
        this.requestContext = requestContext;
        this.loggers = requestContext.getLoggers();
        this.mode = mode;
        this.keepMdxResultCache = params.isKeepMdxResultCache();
        this.continueBackupOnError = params.isContinueBackupOnError();
        this.schema = schema;
        this.schemaDef = schemaDef;
        this.incrLoadPhase = incrLoadPhase;
        // Example: phase LOADING_DATA with the rows logger at DEBUG gives true; phase FULL_LOAD or
        // a null phase gives false whatever the logger level.
        this.incrLoadLogRows = incrLoadPhase != null &&
                incrLoadPhase != IncrLoadPhase.FULL_LOAD &&
                OlapLoggers.BUILDER_INCR_LOAD_ROWS.isDebugEnabled(); // log incr-load PHASE II step by step processing
        if (schema != null) {
            // Unloading partitions is never part of an incremental load, so any phase is rejected;
            // a private mapper is used and thrown away at completion.
            if (OlapBuilderContextMode.UNLOAD_PARTITIONS == mode) {
                if (incrLoadPhase != null) {
                    throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] incr-load phase [" + incrLoadPhase + "]");
                }
                this.incrLoadSavePoints = null;
                this.baseNoBaseMapper = new OlapBuilderBaseToNoBaseMapper();
                this.keepBaseNoBaseMapper = false;
                this.unresolvedRows = null;
            } else if (OlapBuilderContextMode.LOAD_PARTITIONS == mode || OlapBuilderContextMode.LOAD_MEASURE_GROUPS == mode) {
                if (incrLoadPhase != null) {
                    throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] incr-load phase [" + incrLoadPhase + "]");
                }
                if (schema.getIncrementalLoad() == null) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_PARTITIONS_MISSING_INCR_LOAD);
                }
                // The schema's own mapper is reused and flagged as kept so
                // onSchemaProcessingCompleted does not clear members the schema still needs.
                this.baseNoBaseMapper = schema.getIncrementalLoad().getBaseMapper();
                this.keepBaseNoBaseMapper = true;
                final OlapUnresolvedRowsManager uRows = schema.getUnresolvedRowsManager();
                this.unresolvedRows = new OlapUnresolvedRowsManager(uRows.getSchemaName(), uRows.getMaxRowCount());
                // the mappers are kept till cube & dimension incremental load is activated (complete build)
            } else if (OlapBuilderContextMode.FULL_LOAD == mode || OlapBuilderContextMode.INCR_LOAD == mode) {
                // A full or incremental load must carry a phase, and BUILDING_SCHEMA is not
                // accepted here.
                if (incrLoadPhase == null || incrLoadPhase == IncrLoadPhase.BUILDING_SCHEMA) {
                    throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] incr-load phase [" + incrLoadPhase + "]");
                }
                // May be null when the schema has no incremental load; the mapper choice below
                // depends on it.
                this.incrLoadSavePoints = schema.getIncrementalLoad();
                if (this.incrLoadSavePoints != null) {
                    this.baseNoBaseMapper = this.incrLoadSavePoints.getBaseMapper();
                    this.keepBaseNoBaseMapper = true;
                    this.incrLoadSavePoints.debugMarkers(loggers.incrLoad(), "load started");
                } else {
                    this.baseNoBaseMapper = new OlapBuilderBaseToNoBaseMapper();
                    this.keepBaseNoBaseMapper = false;
                }
                // The phase is pushed into the save points only for FULL_LOAD and LOADING_DATA;
                // other phases leave the save points phase untouched.
                if (incrLoadPhase == IncrLoadPhase.FULL_LOAD || incrLoadPhase == IncrLoadPhase.LOADING_DATA) {
                    if (this.incrLoadSavePoints != null) {
                        this.incrLoadSavePoints.setPhase(incrLoadPhase);
                    }
                }
                this.unresolvedRows = null;
            } else {
                throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] building mode [" + mode + "]");
            }
        } else {
            // Without a schema the context still gets a private mapper so member linking works; no
            // save points and no unresolved rows manager exist.
            this.incrLoadSavePoints = null;
            this.baseNoBaseMapper = new OlapBuilderBaseToNoBaseMapper();
            this.keepBaseNoBaseMapper = false;
            this.unresolvedRows = null;
        }

        this.offlineMode = params.getOfflineMode() == null ? OlapEngineOfflineMode.OFF : params.getOfflineMode();
        // Uses incrLoadPhase(), the save points phase, not the constructor argument; both helpers
        // stay null for an incremental execution whatever the offline mode says.
        if (this.incrLoadSavePoints != null && this.incrLoadPhase() != IncrLoadPhase.FULL_LOAD) { // all off-line tasks are "skipped" on the contrary to incremental load execution
            this.offlineWriteHelper = null;
            this.offlineReadHelper = null;
        } else {
            final OlapProperties props = requestContext.getOlapEngineProperties();
            final OlapProcessingFactsMode schemaProcMode = props.getLoadProcessingFactsMode();
            final boolean canGenerateBackupOffline = schemaProcMode.canGenerateBackupOffline();
            // Writing needs both the offline write flag and a facts processing mode that can
            // generate backups offline; reading only needs the read flag.
            this.offlineWriteHelper = offlineMode.isWriteActive() && canGenerateBackupOffline
                    ? new OlapBuilderOfflineWriteHelper(this, params)
                    : null;
            this.offlineReadHelper = offlineMode.isReadActive()
                    ? new OlapBuilderOfflineReadHelper(this, params)
                    : null;
        }

        // Same test as for the offline helpers: incremental executions get the nil cache helper.
        if (this.incrLoadSavePoints != null && this.incrLoadPhase() != IncrLoadPhase.FULL_LOAD) { // cache are not used on incremental load executions
            this.cacheTableHelper = new OlapBuilderNilCacheTableHelper();
        } else {
            this.cacheTableHelper = new OlapBuilderRegularCacheTableHelper(this);
        }

        // Must run before setupBackupContext, which returns null whenever a restore context
        // exists; this keeps restore and backup mutually exclusive.
        this.restoreContext = setupRestoreContext(requestContext, params, mode, schema);
        this.backupContext = setupBackupContext(requestContext, params, mode, schema);

        final OlapRuntimeContext runtimeContext = requestContext.asRuntimeContext();

        // setupClusterContextKind throws for UNLOAD_PARTITIONS, so that mode is excluded here
        // before the kind is computed.
        if (schema == null || mode == OlapBuilderContextMode.UNLOAD_PARTITIONS) { // todo ADD AN EXTRA VALIDATION TEST !!!!!
            this.clusterContextRef = null;
        } else {
            this.clusterContextRef = new S_BuildSchemaContextRef(
                    requestContext.getRequestClientUUID(),
                    setupClusterContextKind(mode, schema),
                    schema,
                    backupContext,
                    restoreContext,
                    runtimeContext,
                    this
            );
        }

        // Only a FULL_LOAD collects full-load statistics; other modes keep stats null.
        if (this.mode == OlapBuilderContextMode.FULL_LOAD) {
            this.stats = new OlapSchemaFullLoadStats(requestContext.getOlapEngineProperties());
        } else {
            this.stats = null;
        }
    }

    /**
     * Returns null when there is no schema, restore is not requested or backup is not licensed;
     * otherwise starts a restore in the backup manager with the backup mode matching the build
     * mode. An IOException becomes an IO_ERROR builder error.
     */
    @Nullable
    private M_RestoreContext setupRestoreContext(OlapEngineRequestContext requestContext, IOlapEngineLoadSchemaParams params, OlapBuilderContextMode mode, @Nullable OlapSchema schema) {
        M_RestoreContext restoreContext;
        if (schema == null || !params.isRestoreActivated() || !requestContext.isBackupLicensed()) {
            restoreContext = null;
        } else {
            try {
                final M_BackupManager backupManager = requestContext.getOrCreateBackupManager();
                // The three partition-level modes restore from the schema's current backup
                // directory with their own backup mode.
                if (OlapBuilderContextMode.UNLOAD_PARTITIONS == mode) {
                    restoreContext = backupManager.onRestoreStarted(this, schema.getBackupDir(), params.getRestoringMode(),
                            S_BackupMode.UNLOAD_PARTITIONS,
                            params.getRestoreTimestamp());
                } else if (OlapBuilderContextMode.LOAD_PARTITIONS == mode) {
                    restoreContext = backupManager.onRestoreStarted(this, schema.getBackupDir(), params.getRestoringMode(),
                            S_BackupMode.LOAD_PARTITIONS,
                            params.getRestoreTimestamp());
                } else if (OlapBuilderContextMode.LOAD_MEASURE_GROUPS == mode) {
                    restoreContext = backupManager.onRestoreStarted(this, schema.getBackupDir(), params.getRestoringMode(),
                            S_BackupMode.LOAD_MEASURE_GROUPS,
                            params.getRestoreTimestamp());
                } else if (OlapBuilderContextMode.INCR_LOAD == mode) {
                    // An incremental restore needs a schema that already has its cluster
                    // definition.
                    if (!schema.hasClusterSchemaDef()) {
                        throw new RuntimeException("internal error : unexpected missing cluster definition for schema [" + schema.getName() + "]");
                    }
                    restoreContext = backupManager.onRestoreStarted(this, schema.getBackupDir(), params.getRestoringMode(),
                            S_BackupMode.INCR_LOAD,
                            params.getRestoreTimestamp());
                } else { // FULL LOAD (log)
                    // A full-load restore must start from a schema without a cluster definition;
                    // it passes no directory and lets the backup manager pick the restore
                    // directory.
                    if (schema.hasClusterSchemaDef()) {
                        throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] cluster definition");
                    }
                    restoreContext = backupManager.onRestoreStarted(this, null, params.getRestoringMode(),
                            S_BackupMode.FULL_LOAD,
                            params.getRestoreTimestamp());
                    // The restore directory chosen above becomes the schema's backup directory,
                    // with a partition manager reading from it, so later partition loads can find
                    // the restored data.
                    final CdVFileSystem vfs = requestContext.asRuntimeContext().getVfs();
                    final M_RestorePartitionManager restoringPartitionManager = new M_RestorePartitionManager(
                            vfs,
                            schema.getName(),
                            params.getRestoringMode(),
                            restoreContext.getDir()
                    );
                    schema.setBackupDir(
                            restoreContext.getDir(),
                            true,
                            restoringPartitionManager
                    );
                }
            } catch (IOException ex) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR,
                        "could not setup the restoring backup context [" + schema.getName() + "] [" + schema.getBackupDir() + "]");
            }
        }
        return restoreContext;
    }

    /**
     * Returns null instead of throwing: any RuntimeException is logged, backup is disabled on the
     * schema and the build goes on without a backup.
     */
    @Nullable
    private M_BackupContext setupBackupContext(OlapEngineRequestContext requestContext, IOlapEngineLoadSchemaParams params, OlapBuilderContextMode mode, @Nullable OlapSchema schema) {
        try {
            final OlapProperties props = requestContext.getOlapEngineProperties();
            final OlapProcessingFactsMode schemaProcMode = props.getLoadProcessingFactsMode();
            final boolean canGenerateBackupOffline = schemaProcMode.canGenerateBackupOffline();
            final M_BackupContext backupContext;
            // Backup needs a schema, a facts mode able to generate backups offline, backup
            // switched on (activated, already running or forced), no earlier disable-on-error, a
            // licence and no restore context in this request.
            if (schema == null || !canGenerateBackupOffline || (!schema.isBackupActivated() && !schema.isBackuping() && !params.isForceBackupOn()) || schema.isBackupDisabledOnError() || !requestContext.isBackupLicensed() || this.restoreContext != null) {
                backupContext = null;
            } else {
                final M_BackupManager backupManager = requestContext.getOrCreateBackupManager();
                final File backupDir = schema.getBackupDir();
                // For the partition-level and incremental modes a missing backup directory means
                // no backup context rather than an error.
                if (OlapBuilderContextMode.UNLOAD_PARTITIONS == mode) {
                    if (backupDir == null) {
                        backupContext = null;
                    } else {
                        backupContext = backupManager.createBackupContext(this, backupDir, S_BackupMode.UNLOAD_PARTITIONS, params);
                    }
                } else if (OlapBuilderContextMode.LOAD_PARTITIONS == mode) {
                    if (backupDir == null) {
                        backupContext = null;
                    } else {
                        backupContext = backupManager.createBackupContext(this, backupDir, S_BackupMode.LOAD_PARTITIONS, params);
                    }
                } else if (OlapBuilderContextMode.LOAD_MEASURE_GROUPS == mode) {
                    if (backupDir == null) {
                        backupContext = null;
                    } else {
                        backupContext = backupManager.createBackupContext(this, backupDir, S_BackupMode.LOAD_MEASURE_GROUPS, params);
                    }
                } else if (OlapBuilderContextMode.INCR_LOAD == mode) {
                    if (!schema.hasClusterSchemaDef()) {
                        throw new RuntimeException("internal error : unexpected missing cluster definition for schema [" + schema.getName() + "]");
                    }
                    if (backupDir == null) {
                        backupContext = null;
                    } else {
                        backupContext = backupManager.createBackupContext(this, backupDir, S_BackupMode.INCR_LOAD, params);
                    }
                } else { // FULL LOAD (log)
                    if (schema.hasClusterSchemaDef()) {
                        throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] cluster definition");
                    }
                    // A full load lets the manager create the backup and its directory; the
                    // schema's backup directory is then set from that context with no partition
                    // manager.
                    backupContext = backupManager.createBackupContext(this);
                    // SET UP DIR ... condition is already managed above
                    if (backupContext != null) {
                        schema.setBackupDir(backupContext.getDir(), false, null);
                    }
                }
            }
            return backupContext;
        } catch (RuntimeException ex) {
            // After disableBackupOnError the check on isBackupDisabledOnError above returns null
            // for later requests on this schema.
            OlapLoggers.BACKUP.error("[backup] backup could not be activated for schema [" +
                    schema.getName() + "] mode [" + mode + "] due to an unexpected error (backup *** disabled *** for this schema)", ex);
            schema.disableBackupOnError();
            return null;
        }
    }

    /**
     * Maps the build mode to the cluster context kind; LOAD_PARTITIONS and LOAD_MEASURE_GROUPS
     * both become PARTITION_LOAD and any other mode, UNLOAD_PARTITIONS included, throws.
     */
    private static S_BuildSchemaContextKind setupClusterContextKind(OlapBuilderContextMode mode, OlapSchema schema) {
        final S_BuildSchemaContextKind kind;
        switch (mode) {
            case FULL_LOAD: {
                kind = S_BuildSchemaContextKind.FULL_LOAD;
                break;
            }
            case INCR_LOAD: {
                kind = S_BuildSchemaContextKind.INCREMENTAL_LOAD;
                break;
            }
            case LOAD_PARTITIONS:
            case LOAD_MEASURE_GROUPS: {
                kind = S_BuildSchemaContextKind.PARTITION_LOAD;
                break;
            }
            default: {
                throw new RuntimeException("internal error : unexpected schema ["+schema.getName()+"] building mode ["+mode+"]");
            }
        }
        return kind;
    }

    public OlapBuilderContextMode getMode() {
        return mode;
    }

    @Nullable
    public OlapUnresolvedRowsManager getUnresolvedRows() {
        return unresolvedRows;
    }

    public M_LocalCluster getCluster() {
        return requestContext.getCluster();
    }

    @Nullable
    public S_BuildSchemaContextRef getClusterContextRef() {
        return clusterContextRef;
    }

    /**
     * Does nothing when there is no cluster reference; otherwise registers a build context with
     * the local cluster from init data built by the reference with the given facts factories.
     */
    public void createClusterContext(@Nullable IOlapFactListFactory factsColumnListFactory, @Nullable S_FactBitmapContainerFactory factsBitmapContainerFactory) {
        if (clusterContextRef == null) {
            return;
        }

        final M_LocalCluster cluster = getCluster();
        final S_BuildSchemaContextInitData data = clusterContextRef.createObjectInitData(factsColumnListFactory, factsBitmapContainerFactory);
        cluster.createBuildSchemaContext(data);

        if (this.schema == null) {
            throw new RuntimeException("internal error: inconsistent build schema context setup");
        }
        // The schema's cluster definition is taken from the init data only when it has none yet,
        // so an existing definition is kept.
        if (!this.schema.hasClusterSchemaDef()) {
            final S_SchemaDef schemaDef = data.getSchemaDef();
            this.schema.setClusterDef(schemaDef);
        }

        final S_BuildSchemaContextKind kind = data.getKind();
        // For a full load every cube's fact manager is set up with cluster information after the
        // cluster definition is in place.
        if (kind == S_BuildSchemaContextKind.FULL_LOAD) {
            for (OlapRegularCube cube : this.schema.getCubes()) {
                final OlapFactCubeManager factManager = cube.getCubeFactManager();
                factManager.setupClusterInformation();
            }
        }
    }

    @Nullable
    public OlapSchemaFullLoadStats getFullLoadStats() {
        return this.stats;
    }

    /**
     * Logs whether a cluster reference exists and, when it does, sends the engine the current
     * hierarchy member bounds plus the hollow member remapping collected so far.
     */
    public void onDimensionChanged(OlapSchema schema) {
        final Logger logger = this.loggers.builder();
        if (logger.isInfoEnabled()) {
            logger.info("[builder] on-dimension-changed [schema:" + schema.getName() + "] [" + (clusterContextRef != null) + "]");
        }

        if (clusterContextRef != null) {
            final S_IncrLoadDimensionUpdateDef incrLoadUpdate = createClusterDimensionUpdate(schema);
            final M_LocalCluster cluster = getCluster();
            final N_OlapEngine engine = cluster.getEngine();
            final S_HollowUpdate hollowUpdate = createHollowUpdate();
            engine.onDimensionChanged(this.clusterContextRef, incrLoadUpdate, hollowUpdate);
        }
    }

    /**
     * Copies every pair recorded by onRemoveHollow into a new update; empty when no hollow member
     * was removed or the run is not incremental.
     */
    private S_HollowUpdate createHollowUpdate() {
        final S_HollowUpdate update = new S_HollowUpdate();
        this.forEachHollowPair(update::addUpdate);
        return update;
    }

    /**
     * Builds two parallel lists over all hierarchies of all dimensions, in dimension order then
     * hierarchy order; entry i of both lists describes the same hierarchy.
     */
    private S_IncrLoadDimensionUpdateDef createClusterDimensionUpdate(OlapSchema schema) {
        final List<Integer> hierarchyIdx = new ArrayList<>();
        final List<Integer> hierarchyMaxMemberIdx = new ArrayList<>();
        final List<OlapDimension> dimensions = schema.getDimensions();
        // Example: two dimensions with one and two hierarchies give three entries in each list,
        // the first from the first dimension and the other two from the second.
        for (int ii=0;ii<dimensions.size();ii++) {
            final OlapDimension dimension = dimensions.get(ii);
            final List<OlapHierarchy> hierarchies = dimension.getHierarchies();
            for (int jj=0,hierarchiesSize=hierarchies.size();jj<hierarchiesSize;jj++) {
                final OlapHierarchy hierarchy = hierarchies.get(jj);
                hierarchyIdx.add(hierarchy.getTupleDimensionalityIndex());
                hierarchyMaxMemberIdx.add(hierarchy.getMaxUniqueMemberIndex());
            }
        }
        return new S_IncrLoadDimensionUpdateDef(
                hierarchyIdx, hierarchyMaxMemberIdx
        );
    }

    /**
     * No-op without a cluster reference; otherwise the engine activates the schema built under
     * that reference.
     */
    public void activateSchemaCluster() {
        if (clusterContextRef != null) {
            final M_LocalCluster cluster = getCluster();
            final N_OlapEngine engine = cluster.getEngine();
            engine.activateSchema(clusterContextRef);
        }
    }

    public OlapBuilderMetaInformationRepository getBuilderMetaInformationRepository() {
        final OlapEngineComponent olapEngine = this.requestContext.getOlapEngineComponent();
        final OlapBuilderMetaInformationRepository metaInfo = olapEngine.getBuilderMetaInformationRepository();
        return metaInfo;
    }

    /**
     * Only updates the save points; with no save points the call does nothing and incrLoadPhase()
     * keeps returning null.
     */
    public void setIncrLoadPhase(IncrLoadPhase incrLoadPhase) {
        if (this.incrLoadSavePoints != null) {
            this.incrLoadSavePoints.setPhase(incrLoadPhase);
        }
    }

    /**
     * Reads the live phase from the save points, which setIncrLoadPhase can change; isIncrLoad
     * instead uses the phase passed to the constructor.
     */
    @Nullable
    public IncrLoadPhase incrLoadPhase() {
        return this.incrLoadSavePoints == null ? null : this.incrLoadSavePoints.getPhase();
    }

    /**
     * Schema-level incremental-load flag, false when there is no schema; it does not look at the
     * phase of this run.
     */
    @Override
    public boolean isIncrLoadActive() {
        return this.schema != null && this.schema.isIncrLoadActive();
    }

    /**
     * alias for (this.incrLoadPhase != null && this.incrLoadPhase != FULL_LOAD)
     *
     * @return true if this is an incremental load execution
     */
    public boolean isIncrLoad() {
        return this.incrLoadPhase != null && this.incrLoadPhase != IncrLoadPhase.FULL_LOAD;
    }

    public boolean isIncrLoadLogRows() {
        return this.incrLoadLogRows;
    }

    public OlapBuilderCacheTableHelper getCacheTableHelper() {
        return this.cacheTableHelper;
    }

    public OlapEngineRequestContext getRequestContext() {
        return this.requestContext;
    }

    /**
     * Also forwarded to the backup context so backup-decorated readers know which kind of table
     * they serve.
     */
    public void setForFactProcessing(boolean forFactProcessing) {
        this.forFactProcessing = forFactProcessing;
        if (backupContext != null) {
            backupContext.setFactProcessing(forFactProcessing);
        }
    }

    public void setForMany2ManyProcessing(boolean m2mProcessing) {
        if (backupContext != null) {
            backupContext.setForMany2ManyProcessing(m2mProcessing);
        }
    }

    public boolean isForFactsProcessing() {
        return this.forFactProcessing;
    }

    /**
     * Plain builds never browse data tables; this returns a constant false.
     */
    public boolean isForDataTableBrowsing() {
        return false;
    }

    @Override
    public OlapRequestId getRequestId() {
        return requestContext.getRequestId();
    }

    /**
     * Both cancel methods tolerate a null request context, reporting no cancel and not throwing.
     */
    @Override
    public boolean isCancelling() {
        return requestContext != null && requestContext.isCancelling();
    }

    @Override
    public void assertNotCancelling(String message) {
        if (requestContext != null) {
            requestContext.assertNotCancelling(message);
        }
    }

    public OlapBuilderTableRowReadingTaskExecutor getBuilderReadingExecutor() {
        return requestContext.getBuilderLoadReadingExecutor();
    }

    public OlapBuilderTableRowProcessingTaskExecutor getBuilderProcessingExecutor() {
        return requestContext.getBuilderLoadProcessingExecutor();
    }

    /**
     * May return null, unlike getBuilderProcessingExecutor, so callers must check the result.
     */
    @Nullable
    public OlapBuilderTableRowProcessingTaskExecutor getBuilderProcessingExecutorX() {
        return requestContext.getBuilderLoadProcessingExecutorX();
    }

    /**
     * Read from the engine properties on each call, not cached in this context.
     */
    public int getMaxTablePartitionCount() {
        final OlapProperties properties = requestContext.getOlapEngineProperties();
        return properties.getMaxTablePartitionCount();
    }

    public OlapFileCleaner getFileCleaner() {
        return requestContext.getFileCleaner();
    }

    public boolean isMmapFactsLicensed() {
        return requestContext.isMmapFactsLicensed();
    }

    public boolean isIncrLoadLicensed() {
        return requestContext.isIncrLoadLicensed();
    }

    public boolean isPerspectivesLicensed() {
        return requestContext.isPerspectivesLicensed();
    }

    public boolean isTablePartitioningLicensed() {
        return requestContext.isTablePartitioningLicensed();
    }

    public boolean isFactsPartitioningLicensed() {
        return requestContext.isFactsPartitioningLicensed();
    }

    public boolean isAllDataSourcesLicensed() {
        return requestContext.isAllDataSourcesLicensed();
    }

    /**
     * These flags reflect the requested offline mode only; the helpers may still be null, as
     * decided in the constructor.
     */
    public boolean isOfflineActive() {
        return offlineMode.isActive();
    }

    public boolean isOfflineReadActive() {
        return offlineMode.isReadActive();
    }

    public boolean isOfflineWriteActive() {
        return offlineMode.isWriteActive();
    }

    /**
     * True only for WRITE_ONLY, not for any other mode that also writes.
     */
    public boolean isOfflineWriteOnly() {
        return offlineMode == OlapEngineOfflineMode.WRITE_ONLY;
    }

    @Nullable
    public OlapBuilderOfflineWriteHelper getOfflineWriteHelper() {
        return offlineWriteHelper;
    }

    @Nullable
    public OlapBuilderOfflineReadHelper getOfflineReadHelper() {
        return offlineReadHelper;
    }

    /**
     * Starts both offline helpers when present; a full load also registers a GC listener that
     * forwards GC activity to the schema's stats holder, skipped while the schema or holder is
     * null.
     */
    public void onBuildStarted() {
        if (offlineWriteHelper != null) {
            offlineWriteHelper.onBuildStarted();
        }
        if (offlineReadHelper != null) {
            offlineReadHelper.onBuildStarted();
        }
        if (mode == OlapBuilderContextMode.FULL_LOAD) {
            final OlapEngineRequestContext eContext = this.getEngineContext();
            final OlapEngineApplicationContext aContext = eContext.getApplicationContext();
            this.gcListener = (name, elapsedMS, freeM, totalM, maxM) -> {
                if (this.schema != null) {
                    final OlapSchemaStatsHolder statsH = this.schema.getStatsHolder();
                    if (statsH != null) {
                        statsH.onGCActivity(name, elapsedMS, freeM, totalM, maxM);
                    }
                }
            };
            // The listener is removed in onSchemaProcessingDone; a full load that never reaches
            // that call leaves it registered with the application context.
            aContext.addGCActivityListener(this.gcListener);
        }
    }

    /**
     * These incremental-load notices only reach the backup context and are ignored when no backup
     * runs.
     */
    public void onIncrLoadWithErrorPhaseI() {
        if (backupContext != null) {
            backupContext.onIncrLoadWithErrorPhaseI();
        }
    }

    public void onIncrLoadWithoutData() {
        if (backupContext != null) {
            backupContext.onIncrLoadWithoutData();
        }
    }

    /**
     * Lets the engine react to the failed load of the schema, then tells the offline write helper
     * about the error.
     */
    @Override
    public void onSchemaProcessingOnError() {
        if (schema != null) {
            final OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
            olapEngine.loadSchemaOnError(requestContext, schema); // invalidating the schema if needed
        }
        if (offlineWriteHelper != null) {
            offlineWriteHelper.onError();
        }
    }

    /**
     * Cleanup failures are logged and swallowed so they do not hide the original error.
     */
    public void onSchemaProcessingOnErrorCleanup() {
        try {
            if (schema != null) {
                final OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
                olapEngine.loadSchemaOnErrorCleanup(requestContext, schema);
            }
        } catch (Exception ex) {
            OlapLoggers.BUILDER.warn("[builder] could not properly clean up the schema's resources", ex);
        }
    }

    public void onLoadPartitionAdopted() {
        if (backupContext != null) {
            backupContext.onLoadPartitionAdopted();
        }
    }

    /**
     * Ends schema processing: logs the save points markers, releases a private mapper, then
     * notifies the offline writer and the backup context in that order.
     */
    @Override
    public void onSchemaProcessingCompleted() {
        if (this.incrLoadSavePoints != null) {
            this.incrLoadSavePoints.debugMarkers(loggers.incrLoad(), "schema processing completed");
        }

        // Only a mapper created for this run is cleared, along with the schema's many-to-many and
        // bridge data; a kept mapper belongs to the save points and must survive.
        if (!this.keepBaseNoBaseMapper && baseNoBaseMapper != null) {
            baseNoBaseMapper.clear();

            if (schema != null) {
                schema.clearMany2ManyAndBridges();
            }
        }
        if (offlineWriteHelper != null) {
            offlineWriteHelper.onBuildSchemaDone();
        }
        if (backupContext != null) {
            backupContext.onBuildCompleted(); // called by all load* backup-ed
        }
    }

    /**
     * Runs after completion or failure; the succeeded argument is not read here. The engine is
     * told the load is done, the offline writer finishes, the table cache is cleaned and the GC
     * listener is unregistered.
     */
    @Override
    public void onSchemaProcessingDone(boolean succeeded) {
        if (schema != null) {
            final OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
            olapEngine.loadSchemaDone(requestContext, schema);
        }
        if (offlineWriteHelper != null && schema != null) {
            offlineWriteHelper.onBuildDone(schema);
        }
        cacheTableHelper.cleanupTableCache();

        // Reads the volatile field once so the same listener is removed and then cleared.
        final IGCActivityListener listener = this.gcListener;
        if (listener != null) {
            final OlapEngineRequestContext eContext = this.getEngineContext();
            final OlapEngineApplicationContext aContext = eContext.getApplicationContext();
            aContext.removeGCActivityListener(listener);

            this.gcListener = null;
        }
    }

    /**
     * Last backup step, given the outcome; runtime errors are logged as warnings and never thrown
     * to the caller.
     */
    public void onSchemaCompletedPhaseII(boolean succeeded) {
        try {
            if (backupContext != null && schema != null) {
                backupContext.onBuildFinally(schema, succeeded);
            }
        } catch (RuntimeException unexpected) {
            OlapLoggers.BUILDER.warn("unexpected error on schema backup done", unexpected);
        }
    }

    /**
     * Dimensions are only finished here with the run's incremental flags; closing waits until
     * facts processing ends.
     */
    @Override
    public void onDimensionProcessingCompleted(OlapDimension dimension) {
        // WE DON'T CLOSE, LET'S DEFER TO THE END OF THE FACTS PROCESSING
        dimension.onFinishBuild(isIncrLoad(), isIncrLoadActive());
    }

    /**
     * Everything is skipped when there is no mapper, so the schema and auto-exist container are
     * then not notified.
     */
    @Override
    public void onAllDimensionsProcessingCompleted() {
        // fixme hollow impact by LOAD_PARTITIONS/LOAD_MEASURE_GROUPS?
        if (baseNoBaseMapper != null) { // could be null when LOAD_PARTITIONS/LOAD_MEASURE_GROUPS
            baseNoBaseMapper.onDimensionLoadDone();
            if (schema != null) {
                schema.onAllDimensionsProcessingCompleted();
                // The auto-exist container is built after the mapper and schema are told
                // dimensions are done, using the mapper and the hollow remapping recorded so far.
                this.schema.getAutoExistContainer().build(this, this.baseNoBaseMapper, hollowRemapping);
            }
        }
    }

    /**
     * Only notifies the schema stats holder when a schema and holder exist.
     */
    public void onFactsProcessingStarted() {
        if (schema != null) {
            final OlapSchemaStatsHolder statsH = schema.getStatsHolder();
            if (statsH != null) {
                statsH.onFactsProcessingStarted();
            }
        }
    }

    /**
     * Releases this measure group's per-thread resolver caches before telling the facts manager it
     * is complete; after removal a later lookup for the same group would create a new set.
     */
    @Override
    public void onFactsProcessingCompleted(OlapFactMeasureGroupBaseManager facts) {
        // fixme HOLLOW
        final ConcurrentHashMap<Thread, N_FactPageResolvedMembersCache> caches = resolverCachesBP.remove(facts);
        // Each thread's cache is notified once, then the inner map is emptied.
        if (caches != null) {
            for (N_FactPageResolvedMembersCache cache : caches.values()) {
                cache.onProcessingCompleted();
            }
            caches.clear();
        }
        OlapFileCleaner fileCleaner = requestContext.getFileCleaner();
        facts.onProcessFactsCompleted(this, fileCleaner);
        // on full load : need to process the facts (on pre-agg cells) before closing
    }

    /**
     * Incremental counterpart of onFactsProcessingCompleted; resolver caches are not released
     * here.
     */
    public void onIncrLoadFactsProcessingCompleted(OlapFactMeasureGroupBaseManager factsManager) {
        // fixme measure groups ?
        factsManager.onIncrLoadProcessFactsCompleted(this);
    }

    /**
     * No-op without a schema.
     */
    public void commitBridgesDiff() {
        if (schema != null) {
            schema.commitBridgesDiff();
        }
    }

    public File getTmpDirectory() {
        return requestContext.getApplicationContext().getTmpDirectory();
    }

    /**
     * The key is checked after the level has received the member; the same instance is returned so
     * callers can chain.
     */
    public OlapMember addMember(OlapLevel level, final OlapMember member) {
        // FACT PROCESSING-FACTS PHASE : HERE_MUST_BYPASS_THIS_CALL_WHEN PAGING_ACTIVATED
        level.addMember(member, false);
        if (member.getKey() == null) {
            throw new CdProgrammingException("missing key for member : " + ONames.uname4Log(member));
        }
        return member;
    }

    /**
     * The first argument must come from a non-base hierarchy, otherwise a programming exception is
     * thrown. When a mapper exists its addLink result decides whether the child link is added;
     * without a mapper the link is always added.
     */
    public void addNoBaseBaseLink(OlapMember noBaseMember, OlapMember baseMember) {
        if (noBaseMember.getHierarchy().isBase()) {
            throw new CdProgrammingException("inconsistent member [" + ONames.name4Log(noBaseMember) + "]");
        }
        boolean add = true;
        if (baseNoBaseMapper != null) {
            add = baseNoBaseMapper.addLink(baseMember, noBaseMember);
        }
        if (add) {
            noBaseMember.addBaseHierarchyChild(this, baseMember);
        }
    }

    /**
     * A null key returns null without touching the level; otherwise the lookup uses the key's
     * native Java value.
     */
    @Nullable
    public OlapMember lookupMember(OlapLevel level, @Nullable OlapMemberKey key) {
        if (key == null) {
            return null;
        }
        final OlapMember member = level.lookupMemberByKeyValue(key.asJavaNativeValue());
        return member;
    }

    @Nullable
    public OlapMember lookupMember(OlapLevel level, String name) {
        final OlapMember member = level.lookupMemberByName(name);
        return member;
    }

    /**
     * A restored partition is reported as a facts table with exactly one partition, whatever
     * forFactProcessing is.
     */
    public void onRestorePartitionStarted(String tableName, String partitionName, Date timestamp) {
        if (requestContext != null) {
            requestContext.onTableReadStarted(true, tableName, 1, timestamp);
            requestContext.onTablePartitionReadStarted(true, tableName, partitionName, timestamp);
        }
    }

    /**
     * Reports the restored partition as read and processed at once: partition read, table read,
     * partition processing and table processing, in that order, all with the same row count.
     */
    public void onRestorePartitionCompleted(String tableName, String partitionName, Date timestamp, long rowCount) {
        if (requestContext != null) {
            requestContext.onTablePartitionReadCompleted(true, tableName, partitionName, timestamp, rowCount);
            requestContext.onTableReadCompleted(this, true, tableName, timestamp, rowCount);
            requestContext.onTablePartitionProcessingCompleted(true, tableName, partitionName, timestamp);
            requestContext.onTableProcessingCompleted(this, true, tableName, timestamp, rowCount);
        }
    }

    /**
     * These forwarders are no-ops without a request context and tag each event with the current
     * forFactProcessing value, so setForFactProcessing must be called before a table's events.
     */
    public void onTableReadStarted(String tableName, int partitionCount, Date timestamp) {
        if (requestContext != null) {
            requestContext.onTableReadStarted(forFactProcessing, tableName, partitionCount, timestamp);
        }
    }

    public void onTablePartitionReadStarted(String tableName, String partitionName, Date timestamp) {
        if (requestContext != null) {
            requestContext.onTablePartitionReadStarted(forFactProcessing, tableName, partitionName, timestamp);
        }
    }

    public void onTablePartitionReadProgress(String tableName, String partitionName, Date timestamp, long readRowCount, int readRowCountPerSec, int processingQueuedTaskCount, long processingQueueTaskSize) {
        if (requestContext != null) {
            requestContext.onTablePartitionReadProgress(forFactProcessing, tableName, partitionName, timestamp, readRowCount, readRowCountPerSec, processingQueuedTaskCount, processingQueueTaskSize);
        }
    }

    public void onTablePartitionReadCompleted(String tableName, String partitionName, Date timestamp, long rowCount) {
        if (requestContext != null) {
            requestContext.onTablePartitionReadCompleted(forFactProcessing, tableName, partitionName, timestamp, rowCount);
        }
    }

    public void onTablePartitionProcessingCompleted(String tableName, String partitionName, Date timestamp) {
        if (requestContext != null) {
            requestContext.onTablePartitionProcessingCompleted(forFactProcessing, tableName, partitionName, timestamp);
        }
    }

    public void onTableReadCompleted(String tableName, Date timestamp, long rowCount) {
        if (requestContext != null) {
            requestContext.onTableReadCompleted(this, forFactProcessing, tableName, timestamp, rowCount);
        }
    }

    public void onTableProcessingCompleted(String tableName, Date timestamp, long rowCount) {
        if (requestContext != null) {
            requestContext.onTableProcessingCompleted(this, forFactProcessing, tableName, timestamp, rowCount);
        }
    }

    /**
     * Progress messages pass straight to the request context when one exists.
     */
    public void onProgressEvent(String messageTag, Serializable... params) {
        if (requestContext != null) {
            requestContext.onProgressEvent(messageTag, params);
        }
    }

    public void onProgressPhase(String messageTag, Serializable... params) {
        if (requestContext != null) {
            requestContext.onProgressPhase(messageTag, params);
        }
    }

    /**
     * For code that needs a schema; it throws instead of returning null. Use getSchemaNameForError
     * where the schema may be absent.
     */
    public OlapSchema getSchema() {
        if (schema == null) {
            throw new RuntimeException("internal error: inconsistent usage of builder context (missing schema)");
        }
        return schema;
    }

    public String getSchemaNameForError() {
        return schema != null ? schema.getName() : "n/a";
    }

    /**
     * Throws when the context was built without a schema definition.
     */
    public final OlapBuilderDataSourceDateTimeFormatKind getDataSourceDateTimeFormatKind() {
        if (schemaDef == null) {
            throw new RuntimeException("internal error: inconsistent usage of builder context (missing schemaDef)");
        }
        return schemaDef.getDataSourceDateTimeFormatKind();
    }

    public OlapEngineRequestContext getEngineContext() {
        return requestContext;
    }

    /**
     * requested for a real "processing" execution (with dimensions loading)
     * use always with care: may be null in special conditions
     */
    @Nullable // does NOT take care of incr-load
    public OlapBuilderBaseToNoBaseMapper getBaseMemberToMemberMap() {
        return baseNoBaseMapper;
    }

    /**
     * Only save points get this notice; without them nothing happens.
     */
    public void onProcessingTableRowStart(IOlapBuilderDataTableDef dataTable) {
        if (this.incrLoadSavePoints != null) {
            this.incrLoadSavePoints.onFullLoadStartDataProcessing(this, dataTable);
        }
    }

    @Nullable
    public IncrLoadSavePoints getIncrLoadTableSavePoints() {
        return this.incrLoadSavePoints;
    }

    /**
     * Null when there are no save points; otherwise looks up the table's save point by table id.
     */
    @Nullable
    public IncrLoadTableSavePoint getIncrLoadTableSavePoint(IOlapBuilderDataTableDef table) {
        if (this.incrLoadSavePoints != null) {
            return this.incrLoadSavePoints.getIncrLoadTableSavePoint(table.getId());
        }
        return null;
    }

    /**
     * Returns a marker only when save points exist and their phase is not FULL_LOAD; null means no
     * marker applies to this table.
     */
    @SuppressWarnings("rawtypes")
    @Nullable
    public Comparable getIncrementalLoadMarker(IOlapBuilderDataTableDef table) {
        final IncrLoadSavePoints myIncrLoad = this.incrLoadSavePoints;
        if (myIncrLoad != null && myIncrLoad.getPhase() != IncrLoadPhase.FULL_LOAD) {
            final Comparable marker = myIncrLoad.getIncrementalLoadMarker(table);
            if (this.getLoggers().incrLoad().isDebugEnabled()) {
                this.getLoggers().incrLoad().debug("[incr-load] marker [" + marker + "] for table [" + table.getName() + "] [" + table.getId() + "]");
            }
            return marker;
        } else {
            return null;
        }
    }

    /*
     * FOR SPI USE ONLY
     */
    public void __setIncrLoadSavePointForTest(IncrLoadSavePoints incrLoad) {
        // Replaces the save points after construction; the offline helpers and cache helper chosen
        // in the constructor stay as they were.
        this.incrLoadSavePoints = incrLoad;
    }

    /*
     * FOR SPI USE ONLY
     */
    @SuppressWarnings("unused")
    public void __setIncrLoadInfoForTest(OlapSchemaIncrLoadInfo incrLoadInfo) {
        this.requestContext.__setIncrLoadedInfoPhaseII(incrLoadInfo);
    }

    /**
     * Always the default names context singleton.
     */
    public OlapNameContext getNameContext() {
        return OlapDefaultNamesContext.SINGLETON;
    }

    public IOlapContextLoggers getLoggers() {
        return loggers;
    }

    /**
     * Without a schema the row is dropped. Partition-level modes must use the context-local
     * manager and throw if it is missing; other modes report to the schema's manager.
     */
    public void reportUnresolvedRow(
            @Nullable OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition, IOlapBuilderTabularDataDef tabularData,
            @Nullable IOlapBuilderTablePartitionKey partition, IOlapBuilderTableRow row) {
        if (schema != null) {
            final OlapUnresolvedRowsManager uRows;
            if (mode != OlapBuilderContextMode.LOAD_PARTITIONS && mode != OlapBuilderContextMode.LOAD_MEASURE_GROUPS) {
                uRows = schema.getUnresolvedRowsManager();
            } else {
                if (this.unresolvedRows == null) {
                    throw new RuntimeException("internal error: missing unresolved rows manager (PHASE I) for schema [" + schema.getName() + "]");
                }
                uRows = this.unresolvedRows;
            }
            uRows.reportUnresolvedRow(this, cube, factsDefinition, tabularData, partition, row);
        }
    }

    /**
     * Linear search comparing the requested name with each level's creation name; no match throws
     * a programming exception with no message.
     */
    public OlapLevel getLevelByName(final OlapMultiLevelHierarchy olapHierarchy, final String lookupLevel) {
        final List<OlapLevel> levels = olapHierarchy.getLevels();
        for (int i = 0, size = levels.size(); i < size; i++) {
            final OlapLevel level = levels.get(i);
            if (lookupLevel.equals(level.getCreationName())) {
                return level;
            }
        }
        throw new CdProgrammingException();
    }

    /**
     * Errors are not absorbed by this context: handleErrors returns false and onError rethrows the
     * same exception.
     */
    public boolean handleErrors() {
        return false;
    }

    public void onError(final OlapBuilderErrorException ex) throws OlapBuilderErrorException {
        throw ex;
    }

    /**
     * Returns the given reader unchanged when no backup runs; otherwise the backup context wraps
     * it.
     */
    public IOlapBuilderTableRowReader decorateRowReaderForBackup(IOlapBuilderTableRowReader reader, boolean tablePartition) {
        if (backupContext == null) {
            return reader;
        }
        reader = backupContext.decorateTableReaderForBackup(reader, tablePartition);
        return reader;
    }

    /**
     * Both partition setup calls are no-ops when no backup runs.
     */
    public void setupUnloadPartitionForBackup(M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) {
        if (backupContext == null) {
            return;
        }
        backupContext.setupUnloadPartitionForBackup(measureGroup, partition);
    }

    public void setupPartitionForBackup(M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) {
        if (backupContext == null) {
            return;
        }
        backupContext.setupPartitionForBackup(measureGroup, partition);
    }

    /**
     * Backup and restore cannot both be true, since backup setup returns null once a restore
     * context exists.
     */
    public boolean isBackuping() {
        return backupContext != null;
    }

    public boolean isRestoring() {
        return restoreContext != null;
    }

    /**
     * Null when not restoring, so callers can fall back to reading the data source.
     */
    @Nullable
    public IOlapBuilderTableRowReader createRowReaderForRestore(OlapBuilderBaseDataTable table, boolean tablePartition) {
        if (restoreContext == null) {
            return null;
        }
        final IOlapBuilderTableRowReader reader = restoreContext.createRowReaderForRestore(table, tablePartition);
        return reader;
    }

    public void saveBridges() {
        if (backupContext != null) {
            backupContext.saveBridges();
        }
    }

    public void restoreBridges() {
        if (restoreContext != null) {
            restoreContext.restoreBridges();
        }
    }

    /**
     * The restore operations below throw when no restore context exists, so callers must check
     * isRestoring first.
     */
    public void restoreFacts(@Nullable List<OlapRegularCube> cubes) {
        if (restoreContext == null) {
            throw new RuntimeException("internal error: missing restore context [" + (this.schema != null ? this.schema.getName() : "") + "]");
        }
        restoreContext.restoreFacts(cubes);
    }

    public void restoreFactsContent() {
        if (restoreContext == null) {
            throw new RuntimeException("internal error: missing restore context [" + (this.schema != null ? this.schema.getName() : "") + "]");
        }
        restoreContext.restoreFactsContent();
    }

    public void restoreIncrLoadSavePoints(List<IOlapBuilderDataTableDef> allTables) {
        if (restoreContext == null) {
            throw new RuntimeException("internal error: missing restore context [" + (this.schema != null ? this.schema.getName() : "") + "]");
        }
        restoreContext.restoreIncrLoadSavePoints(allTables);
    }

    /**
     * Single-table form, wrapped into a one-element list.
     */
    public void restoreCubesUnresolvedRows(IOlapBuilderDataTableDef factsTable) {
        restoreCubesUnresolvedRows(Collections.singletonList(factsTable));
    }

    public void restoreCubesUnresolvedRows(Collection<IOlapBuilderDataTableDef> factsTables) {
        if (restoreContext == null) {
            throw new RuntimeException("internal error: missing restore context [" + (this.schema != null ? this.schema.getName() : "") + "]");
        }
        // Partition-level modes need the context-local manager; the other modes pass the field,
        // which the constructor leaves null for them.
        if (mode != OlapBuilderContextMode.LOAD_PARTITIONS && mode != OlapBuilderContextMode.LOAD_MEASURE_GROUPS || this.unresolvedRows != null) {
            restoreContext.restoreCubesUnresolvedRows(this.unresolvedRows, factsTables);
        } else {
            throw new RuntimeException("internal error: missing unresolved rows manager (PHASE I) for schema [" + (this.schema != null ? this.schema.getName() : "null") + "]");
        }
    }

    /**
     * Passes the context-local manager, which is null outside the partition-level modes.
     */
    public void restoreM2MsUnresolvedRows(List<IOlapBuilderDataTableDef> factsTables) {
        if (restoreContext == null) {
            throw new RuntimeException("internal error: missing restore context [" + (this.schema != null ? this.schema.getName() : "") + "]");
        }
        restoreContext.restoreM2MsUnresolvedRows(this.unresolvedRows, factsTables);
    }

    /**
     * Returns the live concurrent map, not a copy.
     */
    public Map<IOlapBuilderTabularDataDef, List<IOlapBuilderTablePartitionKey>> getRequestedTablePartitionKeys() {
        return requestedTablePartitionKeys;
    }

    public void setRequestedTablePartitionKeys(IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderTablePartitionKey> keys) {
        // First keys registered for a table win: a second call with other keys for the same table
        // leaves the first list in place.
        this.requestedTablePartitionKeys.computeIfAbsent(tabularData, key -> keys);
    }

    /**
     * Stored on the schema information; no-op without a schema.
     */
    public void setOfflineSnapshotTimestamp(long timestamp) {
        if (schema != null) {
            final OlapSchemaInformation info = schema.getInformation();
            info.setOfflineSnapshotTimestamp(timestamp);
        }
    }

    /**
     * Returns the request flag as given; it does not check whether this run is incremental.
     */
    public boolean isIncrLoadWithMdxResultCache() {
        return this.keepMdxResultCache;
    }

    public void setupRebuildMdxResultCacheInfos() {
        if (this.isIncrLoadWithMdxResultCache()) {
            requestContext.setupRebuildMdxResultCacheInfos();
        }
    }

    /**
     * Pairs are recorded only when the constructor phase is incremental; a second removal of the
     * same member replaces the former mapping.
     */
    public void onRemoveHollow(final OlapHollowableMember member, final OlapMember formerFactIndexingMember) {
        if (isIncrLoad()) { // ONLY FOR INCREMENTAL LOAD
            hollowRemapping.put(member, formerFactIndexingMember);
        }
    }

    /**
     * Visits the map that onRemoveHollow fills, in HashMap order.
     */
    public void forEachHollowPair(BiConsumer<? super OlapMember, ? super OlapMember> consumer) {
        hollowRemapping.forEach(consumer);
    }

    public boolean isJavaViewActivated() {
        return requestContext.isJavaViewActivated();
    }

    /**
     * Logs before throwing DATA_VIEW_JAVA_NOT_ACTIVATED so the cause also appears in the view
     * logger.
     */
    public void assertJavaViewActivated() {
        if (!isJavaViewActivated()) {
            OlapLoggers.BUILDER_VIEW_JAVASCRIPT.error("[builder] java views are not activated");
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_VIEW_JAVA_NOT_ACTIVATED);
        }
    }

    /**
     * Returns -1 until a row number has been set.
     */
    public int getProcessingRowNumber() {
        return processingRowNumber;
    }

    public void setProcessingRowNumber(int rowNb) {
        this.processingRowNumber = rowNb;
    }

    /**
     * With a mapper, only dimensions with more than one hierarchy are visited; a single-hierarchy
     * dimension has no no-base member, so nothing runs. Without a mapper the dimension walks its
     * own terminal no-base members.
     */
    public void forEachNoBaseMembers(OlapMember baseMember, CdAction<OlapMember> action) {
        if (this.baseNoBaseMapper != null) {
            if (baseMember.getDimension().getHierarchyCount() > 1) {
                this.baseNoBaseMapper.forEachNoBaseMembers(baseMember, action); // skip if only one hierarchy ...
            }
        } else {
            baseMember.getDimension().forEachNoBaseTerminalMember(baseMember, action);
        }
    }

    /**
     * Returns the calling thread's resolver cache for the builder's measure group, creating the
     * group map and the thread cache on first use. Example: threads T1 and T2 on group G share one
     * inner map and get two caches; T1's next call returns its cache without locking.
     */
    public N_FactPageResolvedMembersCache getOrCreateResolverCacheBP(final OlapBuilderBaseFactBuilder builder, final Thread thread) {
        final OlapFactMeasureGroupBaseManager facts = builder.getFacts();
        ConcurrentHashMap<Thread, N_FactPageResolvedMembersCache> caches = resolverCachesBP.get(facts);
        // Lock-free read first; the creation path rechecks under a lock.
        if (caches == null) {
            caches = createResolverCachesBP(facts);
        }
        final N_FactPageResolvedMembersCache cache = getOrCreateResolverCacheBP(caches, builder, thread);
        return cache;
    }

    /**
     * Double-checked creation under a lock on the outer map, so two threads racing for the same
     * group end up with the same inner map.
     */
    private ConcurrentHashMap<Thread, N_FactPageResolvedMembersCache> createResolverCachesBP(final OlapFactMeasureGroupBaseManager facts) {
        ConcurrentHashMap<Thread, N_FactPageResolvedMembersCache> caches;
        synchronized (resolverCachesBP) {
            caches = resolverCachesBP.get(facts);
            if (caches != null) {
                return caches;
            }
            caches = new ConcurrentHashMap<>();
            resolverCachesBP.put(facts, caches);
            return caches;
        }
    }

    /**
     * Fast path for a thread that already has a cache; only a miss takes the lock.
     */
    private N_FactPageResolvedMembersCache getOrCreateResolverCacheBP(final ConcurrentHashMap<Thread, N_FactPageResolvedMembersCache> caches, final OlapBuilderBaseFactBuilder builder, final Thread thread) {
        N_FactPageResolvedMembersCache cache = caches.get(thread);
        if (cache != null) {
            return cache;
        }
        cache = createResolverCacheBP(caches, builder, thread);
        return cache;
    }

    /**
     * Locks the inner map and rechecks, so one cache per thread and group is created even under
     * races.
     */
    private N_FactPageResolvedMembersCache createResolverCacheBP(final ConcurrentHashMap<Thread, N_FactPageResolvedMembersCache> caches, final OlapBuilderBaseFactBuilder builder, final Thread thread) {
        N_FactPageResolvedMembersCache cache;
        synchronized (caches) {
            cache = caches.get(thread);
            if (cache != null) {
                return cache;
            }
            cache = new N_FactPageResolvedMembersCache(builder);
            caches.put(thread, cache);
            return cache;
        }
    }

    public boolean isContinueBackupOnLoadPartitionsOnError() {
        return this.continueBackupOnError;
    }

    public OlapRuntimeContext asRuntimeContext() {
        return this.requestContext.asRuntimeContext();
    }

    /**
     * Delegates to the schema with no null check, so it needs a context built with a schema.
     */
    public boolean hasMemberPropertyConsistencyCheck() {
        return this.schema.hasMemberPropertyConsistencyCheck();
    }

    /**
     * Size reported by the mapper, or 0 when there is none.
     */
    public long memberMapperRamSize() {
        if (baseNoBaseMapper != null) {
            return baseNoBaseMapper.sizeOf();
        } else {
            return 0;
        }
    }

    /**
     * Read from the engine properties on each call.
     */
    public OlapBuilderJavaViewCompilationMode getJavaViewCompilationMode() {
        final OlapProperties props = requestContext.getOlapEngineProperties();
        return props.getJavaViewCompilationMode();
    }
}
