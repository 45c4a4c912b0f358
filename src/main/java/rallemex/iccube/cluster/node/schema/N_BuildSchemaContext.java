/*
 * Node-side context for one schema build: a full load, an incremental load or a partition load.
 * The constructor takes the reference, kind, backup and restore data, and runtime and builder
 * contexts from the init data. It creates a new N_Schema for a full load and reuses the given
 * schema for any other kind. Fact contexts are registered through createFactContext and found
 * through resolveFactContext; dimension and fact processing events go to the schema together with
 * this context. Progress is reported to the request status manager under the client UUID.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupManager;
import rallemex.iccube.cluster.node.context.N_AbstractContext;
import rallemex.iccube.cluster.node.context.N_ApplicationContext;
import rallemex.iccube.cluster.node.context.N_DefaultOlapContextLoggers;
import rallemex.iccube.cluster.node.context.N_MonitoringOlapContextLoggers;
import rallemex.iccube.cluster.node.context.N_OlapContext;
import rallemex.iccube.cluster.node.context.N_OlapContextLoggers;
import rallemex.iccube.cluster.node.engine.N_RequestStatusManager;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextInitData;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class N_BuildSchemaContext extends N_AbstractContext implements N_OlapContext {
    private final S_BuildSchemaContextRef ref;
    private final N_OlapContextLoggers loggers;

    private final S_BuildSchemaContextKind kind;
    private final N_Schema schema;

    /**
     * Backup data typed only as Object; this class merely hands it out through getBackup.
     */
    @Nullable
    private final Object backup;
    /**
     * Restore data; when it is non-null the build is restoring, and restoreFacts passes it to the
     * backup manager.
     */
    @Nullable
    private final Object restore;
    private final OlapRuntimeContext runtimeContext;
    private final OlapBuilderContext builderContext;

    /**
     * Fact contexts of this build, keyed by their reference. As a ConcurrentHashMap, it allows
     * puts and gets from different threads without external locking.
     */
    private final Map<S_BuildFactContextRef, N_BuildFactContext> factContexts = new ConcurrentHashMap<>();

    public N_BuildSchemaContext(N_ApplicationContext appContext, S_BuildSchemaContextInitData data, @Nullable N_Schema schema) {
        super(appContext, data.getClientUUID());

        this.appContext = appContext;
        this.ref = data.getRef();

        // Registers this context on its reference so that holders of the reference can reach it.
        this.ref.setReferenced(this);

        this.kind = data.getKind();

        final S_SchemaDef schemaDef = data.getSchemaDef();
        // Rule: a schema is supplied exactly when the kind is not FULL_LOAD. A FULL_LOAD with no
        // schema builds a fresh N_Schema from the definition. An INCREMENTAL_LOAD with no schema,
        // or a FULL_LOAD with one, throws.
        if (schema == null) {
            if (this.kind != S_BuildSchemaContextKind.FULL_LOAD) {
                throw new RuntimeException("internal error: inconsistent build schema [" + schemaDef.getName() + "] [" + this.kind + "]");
            }
            this.schema = new N_Schema(appContext, schemaDef);
        } else {
            if (this.kind == S_BuildSchemaContextKind.FULL_LOAD) {
                throw new RuntimeException("internal error: inconsistent incr. load build schema [" + schemaDef.getName() + "]");
            }
            this.schema = schema;
        }

        this.backup = data.getBackup();
        this.restore = data.getRestore();
        this.runtimeContext = data.getRuntimeContext();
        this.builderContext = data.getBuilderContext();

        // Monitoring builds use the monitoring logger singleton and all other builds use the
        // default one.
        if (data.isMonitoring()) {
            this.loggers = N_MonitoringOlapContextLoggers.INSTANCE;
        } else {
            this.loggers = N_DefaultOlapContextLoggers.INSTANCE;
        }
    }

    public OlapEngineComponentConfiguration getConfiguration() {
        return this.appContext.getConfiguration();
    }

    public OlapRuntimeContext asRuntimeContext() {
        return this.runtimeContext;
    }

    public OlapBuilderContext asBuilderContext() {
        return this.builderContext;
    }

    @Override
    public N_OlapContextLoggers loggers() {
        return this.loggers;
    }

    /**
     * True only for INCREMENTAL_LOAD. A partition load answers false here and true in
     * isLoadPartitions.
     */
    public boolean isIncrLoad() {
        return this.kind == S_BuildSchemaContextKind.INCREMENTAL_LOAD;
    }

    public boolean isLoadPartitions() {
        return this.kind == S_BuildSchemaContextKind.PARTITION_LOAD;
    }

    public boolean isRestoring() {
        return this.restore != null;
    }

    @Override
    public void onProgressEvent(String messageTag, Serializable... params) {
        final N_RequestStatusManager statusManager = this.appContext.getRequestStatusManager();
        statusManager.onRequestProgress(this.clientUUID, messageTag, params);
    }

    @Override
    public void onProgressPhase(String messageTag, Serializable... params) {
        final N_RequestStatusManager statusManager = this.appContext.getRequestStatusManager();
        statusManager.onRequestProgressPhase(this.clientUUID, messageTag, params);
    }

    public OlapFileCleaner getFileCleaner() {
        return this.appContext.getFileCleaner();
    }

    public N_Schema getSchema() {
        return this.schema;
    }

    public String getSchemaName() {
        return this.schema.getName();
    }

    public S_SchemaRef getSchemaRef() {
        return this.schema.getSchemaRef();
    }

    public S_SchemaDef getSchemaDef() {
        return this.schema.getSchemaDef();
    }

    @Nullable
    public Object getBackup() {
        return this.backup;
    }

    /**
     * A reference may be registered only once; a duplicate raises an internal error.
     */
    public void createFactContext(S_BuildFactContextInitData data) {
        final S_BuildFactContextRef buildFactContextRef = data.getRef();
        final N_BuildFactContext buildFactContext = new N_BuildFactContext(this, data);
        final N_BuildFactContext prev = this.factContexts.put(buildFactContextRef, buildFactContext);
        if (prev != null) {
            throw new RuntimeException("internal error: duplicated build fact schema [" + this.schema.getName() + "] context setup [" + buildFactContextRef + "] [" + prev + "]");
        }
    }

    public N_BuildFactContext resolveFactContext(S_BuildFactContextRef contextRef) {
        // Fast path: the back-link set in the N_BuildFactContext constructor avoids the map.
        // Otherwise the map is consulted, for example for a reference object other than the one
        // registered, and a miss is an internal error.
        final Object referenced = contextRef.getReferenced();
        if (referenced != null) {
            final N_BuildFactContext buildFactContext = (N_BuildFactContext) referenced;
            return buildFactContext;
        }

        final N_BuildFactContext factContext = this.factContexts.get(contextRef);
        if (factContext == null) {
            throw new RuntimeException("internal error: missing build fact schema [" + this.schema.getName() + "] context [" + contextRef + "]");
        }
        return factContext;
    }

    /**
     * Each schema callback below receives this context as its first argument.
     */
    public void onDimensionChanged(S_IncrLoadDimensionUpdateDef incrLoadUpdate, S_HollowUpdate hollowUpdate) {
        this.schema.onDimensionChanged(this, incrLoadUpdate, hollowUpdate);
    }

    public void onTableRowsProcessingCompleted(S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
        this.schema.onTableRowsProcessingCompleted(this, measureGroupRef, factPageRef);
    }

    public void onProcessFactsCompleted(S_MeasureGroupRef measureGroupRef, S_HierarchyDimensionality indexingHierarchies) {
        this.schema.onProcessFactsCompleted(this, measureGroupRef, indexingHierarchies);
    }

    public void onIncrLoadProcessFactsCompleted(S_MeasureGroupRef measureGroupRef) {
        this.schema.onIncrLoadProcessFactsCompleted(this, measureGroupRef);
    }

    /**
     * Does nothing unless restore data was provided.
     */
    public void restoreFacts() {
        if (this.restore != null) {
            final N_BackupManager backupManager = this.appContext.getBackupManager();
            backupManager.restoreFacts(this.restore, this.schema);
        }
    }

    /**
     * Reflects whether incremental load is active in the builder context, unlike isIncrLoad, which
     * checks the kind of this build.
     */
    public boolean isWithIncrementalLoad() {
        return this.builderContext.isIncrLoadActive();
    }
}
