/*
 * Routes node-side cluster commands to the objects that do the work: live schemas, build-schema
 * contexts and MDX session contexts, each held in its own map keyed by a ref. A load goes from
 * createBuildSchemaContext through fact-context, partition and row calls to activateSchema, which
 * moves the built schema into the live map. The load-completion callbacks then drop any build
 * contexts left for that schema. Queries go from a session through statement, request,
 * set-evaluator and fast-crossjoin contexts. Each lookup takes the object a ref already carries,
 * or else searches the maps, and a missing entry throws an "internal error" RuntimeException.
 */
package rallemex.iccube.cluster.node.engine;

import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdSystemUtils;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.cluster.node.context.N_ApplicationContext;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.context.N_MdxSessionContext;
import rallemex.iccube.cluster.node.context.N_MdxStatementRequestContext;
import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.node.schema.N_Schema;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextInitData;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.iccube.cluster.shared.schema.S_CategoryDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Each N_CacheEventListener callback first forwards the event to the application context and then
 * adjusts the local maps. Each of the three maps is guarded by its own monitor, held only around
 * map access. No method here takes one of these monitors while holding another, and schema or
 * context work runs after the monitor is released, except in factsColumnForTests__.
 */
public class N_OlapEngine implements N_CacheEventListener {
    /**
     * Shared with every build and session context created here, and told of each schema event
     * before this engine updates its own maps.
     */
    private final N_ApplicationContext appContext;

    /**
     * In-progress builds keyed by the build context's own ref, not the schema ref, so several
     * entries may point at the same schema ref; the deleteBuildSchemaContext helpers find them by
     * scanning every entry.
     */
    private final Map<S_BuildSchemaContextRef,N_BuildSchemaContext> buildContexts = new HashMap<>();
    /**
     * Schemas that queries and maintenance commands can reach: filled only by activateSchema,
     * emptied on unload or full-load error.
     */
    private final Map<S_SchemaRef,N_Schema> schemas = new HashMap<>();

    /**
     * Open MDX sessions keyed by session ref; statement and request contexts live inside each
     * session, not in this engine.
     */
    private final Map<S_MdxSessionContextRef,N_MdxSessionContext> mdxSessions = new HashMap<>();

    public N_OlapEngine(N_ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /*
        N_CacheEventListener
     */

    public void onSchemaStartedPhaseI(S_SchemaRef schemaRef, String command) {
        N_Schema schema;
        // Lookup under the lock, then the phase call outside it; a schema that was never
        // activated, or was already removed, throws instead of being skipped.
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for onSchemaStartedPhaseI("+command+")");
        }

        schema.onSchemaStartedPhaseI(command);
    }

    /**
     * Same lookup-then-delegate pattern as phase I; neither phase notifies the application
     * context, unlike the callbacks below.
     */
    public void onSchemaStartedPhaseII(S_SchemaRef schemaRef, String command) {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for onSchemaStartedPhaseII("+command+")");
        }

        schema.onSchemaStartedPhaseII(command);
    }

    @Override
    public void onSchemaLoadedDone(S_SchemaRef schemaRef) {
        // The application context is told first; passing false only removes this schema's build
        // contexts from the map and never calls cleanupResources on their schemas.
        this.appContext.onSchemaLoadedDone(schemaRef);

        // remove build schema context
        this.deleteBuildSchemaContext(schemaRef, false);
    }
    
    @Override
    public void onSchemaLoaded(S_SchemaRef schemaRef) {
        this.appContext.onSchemaLoaded(schemaRef);

        // remove build schema context
        this.deleteBuildSchemaContext(schemaRef, false);
    }

    @Override
    public void onSchemaLoadedOnError(S_SchemaRef schemaRef) {
        // Only the full-load error path passes true, so the schemas held by the failed build
        // contexts have cleanupResources called once each.
        this.appContext.onSchemaLoadedOnError(schemaRef);

        // remove build schema context
        this.deleteBuildSchemaContext(schemaRef, true);

        // The live schema under the same ref is also removed and unloaded; an absent entry is
        // tolerated here, unlike the partition callbacks.
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.remove(schemaRef);
        }
        if (schema != null) {
            schema.onSchemaUnloaded();
        }
    }

    /**
     * Cleans up the resources of the schemas held by the build schema contexts of the given schema.
     */
    public void onSchemaLoadedOnErrorCleanup(S_SchemaRef schemaRef) {
        // Unlike deleteBuildSchemaContext, leaves the build contexts registered and only calls
        // cleanupResources on their distinct schemas.
        this.deleteBuildSchemaContextCleanup(schemaRef);
    }

    @Override
    public void onSchemaIncrLoaded(S_SchemaRef schemaRef) {
        // A completed incremental load keeps the live schema and just discards the build contexts
        // that fed it.
        this.appContext.onSchemaIncrLoaded(schemaRef);

        // remove build schema context
        this.deleteBuildSchemaContext(schemaRef, false);
    }

    @Override
    public void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef) {
        // An incremental-load error passes false like a success, so the live schema stays
        // registered and no resources are released.
        this.appContext.onSchemaIncrLoadedOnError(schemaRef);

        // remove build schema context
        this.deleteBuildSchemaContext(schemaRef, false);
    }

    @Override
    public void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef) {
        // Touches neither local map; only the application context reacts.
        this.appContext.onSchemaPartitionsUnloaded(schemaRef);
    }

    @Override
    public void onSchemaPartitionsLoaded(S_SchemaRef schemaRef) {
        // Build contexts are dropped before the live schema is looked up, so if the schema is
        // missing the exception comes after both of these steps have already run.
        this.appContext.onSchemaPartitionsLoaded(schemaRef);

        // remove build schema context
        this.deleteBuildSchemaContext(schemaRef, false);

        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }
        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for partitions loaded");
        }

        schema.onSchemaPartitionsLoaded();
    }

    @Override
    public void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef) {
        // Same order as the success path: notify, drop build contexts, then require the live
        // schema before handing it the error.
        this.appContext.onSchemaPartitionsLoadedOnError(schemaRef);

        // remove build schema context
        this.deleteBuildSchemaContext(schemaRef, false);

        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }
        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for partitions loaded on error");
        }

        schema.onSchemaPartitionsLoadedOnError();
    }

    @Override
    public void onSchemaScriptStatementApplied(S_SchemaRef schemaRef) {
        this.appContext.onSchemaScriptStatementApplied(schemaRef);
    }

    @Override
    public void onSchemaUnloaded(S_SchemaRef schemaRef) {
        // The application context is told before the schema leaves the map; an unknown ref is a
        // no-op after that notification.
        this.appContext.onSchemaUnloaded(schemaRef);

        // remove the schema if present and do cleanup
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.remove(schemaRef);
        }

        if (schema != null) {
           schema.onSchemaUnloaded();
        }
    }

    @Override
    public void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef) {
        this.appContext.onSchemaSecurityAllPermissionsRemoved(schemaRef);
    }

    @Override
    public void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String roleName, S_FactPermsDef newPerms) {
        this.appContext.onSchemaSecurityPermissionsSwitched(schemaRef, roleName, newPerms);
    }

    /*
        Node engine
     */

    public void callGC(long ms) {
        // Passes the millisecond argument unchanged to CdSystemUtils.callGC.
        CdSystemUtils.callGC(ms);
    }

    /*
        Build schema context:
            - provides schema for specific purpose according to the command
            - keeps schema until activation
     */

    public void createBuildSchemaContext(S_BuildSchemaContextInitData data) {
        N_Schema schema;

        // A full load starts with no schema; every other kind must extend a schema already
        // activated under the ref in the schema definition.
        if (data.getKind() == S_BuildSchemaContextKind.FULL_LOAD) {
            schema = null; // create a new schema
        }
        else {
            // resolve the existing schema
            S_SchemaDef schemaDef = data.getSchemaDef();
            S_SchemaRef schemaRef = schemaDef.getRef();

            synchronized (this.schemas) {
                schema = this.schemas.get(schemaRef);
            }

            if (schema == null) {
                throw new RuntimeException("internal error: missing schema ( "+schemaDef.getName()+" )");
            }
        }

        // Built outside any lock, so context construction never blocks other map users.
        N_BuildSchemaContext context = new N_BuildSchemaContext(this.appContext, data, schema);

        synchronized (this.buildContexts) {
            S_BuildSchemaContextRef ref = data.getRef();
            // Two build contexts may share a schema, but a repeated build-context ref throws.
            N_BuildSchemaContext prev = this.buildContexts.put(ref, context);
            if (prev != null) {
                throw new RuntimeException("internal error: duplicated build schema context setup ["+ref+"] ["+prev+"]");
            }
        }
    }

    public void createBuildFactContext(S_BuildFactContextInitData data) {
        S_BuildSchemaContextRef buildSchemaContextRef = data.getBuildSchemaContextRef();
        // The build-schema context must be registered or carried by the ref, otherwise
        // resolveBuildSchemaContext throws.
        N_BuildSchemaContext buildSchemaContext = this.resolveBuildSchemaContext(buildSchemaContextRef);

        buildSchemaContext.createFactContext(data);
    }

    public void restoreFacts(S_BuildSchemaContextRef contextRef) {
        // Delegates to the build context resolved from the ref.
        N_BuildSchemaContext context = this.resolveBuildSchemaContext(contextRef);
        context.restoreFacts();
    }

    public void createPartition(S_BuildSchemaContextRef buildContextRef, S_BuildFactContextRef contextRef, S_FactPageRef factPageRef, boolean empty, int backupID, String nameForStats) {
        // The fact context comes from its ref's carried object when present; otherwise it is
        // looked up through the build-schema context.
        N_BuildFactContext buildFactContext = this.resolveBuildFactContext(buildContextRef, contextRef);
        buildFactContext.createPartition(factPageRef, empty, backupID, nameForStats);
    }

    public void addFactRows(S_BuildSchemaContextRef buildContextRef, S_BuildFactContextRef contextRef, N_FactPageBatchInfo info) {
        // Rows are appended through the same fact-context resolution as createPartition, so a
        // prior createBuildFactContext for this ref is needed when the ref carries no object.
        N_BuildFactContext buildFactContext = this.resolveBuildFactContext(buildContextRef, contextRef);
        buildFactContext.addFactRows(info);
    }

    public void onDimensionChanged(S_BuildSchemaContextRef contextRef, S_IncrLoadDimensionUpdateDef incrLoadUpdate, S_HollowUpdate hollowUpdate) {
        // Dimension updates go to the whole build-schema context, not to a single fact context.
        N_BuildSchemaContext context = this.resolveBuildSchemaContext(contextRef);
        context.onDimensionChanged(incrLoadUpdate, hollowUpdate);
    }

    public void onTableRowsProcessingCompleted(S_BuildSchemaContextRef contextRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
        // Signals the end of one fact page for a measure group to the build-schema context.
        N_BuildSchemaContext context = this.resolveBuildSchemaContext(contextRef);
        context.onTableRowsProcessingCompleted(measureGroupRef, factPageRef);
    }

    public void onProcessFactsCompleted(S_BuildSchemaContextRef contextRef, S_MeasureGroupRef measureGroupRef, S_HierarchyDimensionality indexingHierarchies) {
        // The indexing hierarchies are passed through unchanged to the build context.
        N_BuildSchemaContext context = this.resolveBuildSchemaContext(contextRef);
        context.onProcessFactsCompleted(measureGroupRef, indexingHierarchies);
    }

    public void onIncrLoadProcessFactsCompleted(S_BuildSchemaContextRef contextRef, S_MeasureGroupRef measureGroupRef) {
        // Incremental-load counterpart of onProcessFactsCompleted, with no indexing hierarchies.
        N_BuildSchemaContext context = this.resolveBuildSchemaContext(contextRef);
        context.onIncrLoadProcessFactsCompleted(measureGroupRef);
    }
    
    public void activateSchema(S_BuildSchemaContextRef contextRef) {
        N_BuildSchemaContext context;
        synchronized (this.buildContexts) {
            // Removing the build context here means later deleteBuildSchemaContext calls no longer
            // see it or clean its schema.
            context = this.buildContexts.remove(contextRef);
        }

        // An unknown or already-activated ref is silently ignored.
        if (context != null) {
            S_SchemaRef schemaRef = context.getSchemaRef();
            N_Schema schema = context.getSchema();

            synchronized (this.schemas) {
                // Overwrites any schema already registered under this ref; the replaced schema is
                // neither unloaded nor cleaned up here.
                this.schemas.put(schemaRef, schema);
            }
        }
    }

    public void clearOnIncrLoadFullReload(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }
        
        // This and the partition, measure-group, stats and dump methods below share one pattern:
        // look up the live schema under the lock, throw if absent, delegate outside the lock.
        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for clear-on-incr-load-full-reload");
        }

        schema.clearOnIncrLoadFullReload(cubeRef, measureGroupRef);
    }

    public void unloadPartitions(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, List<S_FactPageRef> partitionRefs) {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for unloading partitions");
        }

        schema.unloadPartitions(cubeRef, measureGroupRef, partitionRefs);
    }

    public void unloadMeasureGroup(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for unloading measure group");
        }

        schema.unloadMeasureGroup(cubeRef, measureGroupRef);
    }

    /**
     * The nullable partition is forwarded as is; the schema decides what null means.
     */
    public void adoptPartitions(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition) {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for adopting partitions");
        }

        schema.adoptPartitions(cubeRef, measureGroupRef, partition, loadedPartition);
    }

    /**
     * Fills the caller-supplied info object rather than returning a value.
     */
    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partitionRef) {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for partition index ["+partitionRef+"]");
        }

        schema.getInformationForPerformanceTests(info, cubeRef, measureGroupRef, partitionRef);
    }

    /**
     * IOException from writing the index dump propagates to the caller; the stream is neither
     * opened nor closed here.
     */
    public void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partitionRef) throws IOException {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for partition index ["+partitionRef+"]");
        }

        schema.dumpIndex(out, hierarchies, cubeRef, measureGroupRef, partitionRef);
    }

    /**
     * The stats lists and sets are caller-owned and filled in place by the schema.
     */
    public void createPartitionStats(OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partitionRef, OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions__) {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for partition stats ["+partitionRef+"]");
        }

        schema.createPartitionStats(context, cubeRef, measureGroupRef, partitionRef, statsPerLevel, partitionsStats, dimensions__);
    }

    /**
     * Incremental-load stats variant; it appends to the caller's partitionsStats list.
     */
    public void createIncrLoadPartitionStats(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partitionRef, List<OlapFactsPartitionStats> partitionsStats) {
        N_Schema schema;
        synchronized (this.schemas) {
            schema = this.schemas.get(schemaRef);
        }

        if (schema == null) {
            throw new RuntimeException("internal error: missing schema ["+schemaRef+"] for incr. load partition stats ["+partitionRef+"]");
        }

        schema.createIncrLoadPartitionStats(cubeRef, measureGroupRef, partitionRef, partitionsStats);
    }

    /*
        MDX session context
     */

    public int getMdxSessionCount() {
        // The size is read under the lock, but sessions may be added or removed once it returns.
        synchronized (this.mdxSessions) {
            return this.mdxSessions.size();
        }
    }

    public void createMdxSessionContext(S_MdxSessionContextInitData data) {
        // The session is built before taking the lock; containsKey is checked before put, so a
        // duplicate ref throws and the registered session stays untouched.
        N_MdxSessionContext ctxt = new N_MdxSessionContext(this.appContext, data);
        synchronized (this.mdxSessions) {
            S_MdxSessionContextRef ref = ctxt.getRef();
            if (this.mdxSessions.containsKey(ref)) {
                throw new RuntimeException("internal error: existing MDX session context ["+ref+"]");
            }
            this.mdxSessions.put(ref, ctxt);
        }
    }

    public void deleteMdxSessionContext(S_MdxSessionContextRef sessionContextRef) {
        synchronized (this.mdxSessions) {
            // Removing an unknown ref is a no-op; the session's inner contexts are not deleted
            // here.
            this.mdxSessions.remove(sessionContextRef);
        }
    }

    public void createMdxStatementRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextInitData data) {
        // The session is resolved before the schema, so a missing session is reported first; the
        // schema must be live, not still in a build context.
        N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);

        S_SchemaRef schemaRef = data.getSchemaRef();
        N_Schema schema = this.resolveSchema(schemaRef);

        sessionContext.createMdxStatementRequestContext(schema, data);
    }

    public void deleteMdxStatementRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef) {
        // Deletion is delegated to the session, which owns its statement contexts.
        N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
        sessionContext.deleteMdxStatementRequestContext(mdxStatementContextRef);
    }

    public void createMdxRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxRequestContextInitData data) {
        N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
        // Request contexts are created inside the session; no schema lookup happens here.
        sessionContext.createMdxRequestContext(data);
    }

    public void createFastCrossjoinContext(S_MdxSessionContextRef sessionContextRef, S_FastCrossjoinContextInitData data) {
        N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
        // Fast-crossjoin contexts are likewise owned by the session.
        sessionContext.createFastCrossjoinContext(data);
    }

    public void createSetEvaluatorContext(S_MdxSessionContextRef sessionContextRef, S_SetEvaluatorContextInitData data) {
        N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
        // Set-evaluator contexts are created through the session.
        sessionContext.createSetEvaluatorContext(data);
    }

    public void deleteSetEvaluatorContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_MdxRequestContextRef mdxRequestContextRef, S_SetEvaluatorContextRef contextRef) {
        N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
        // All three parent refs go to the session so it can find the request context that owns the
        // evaluator.
        sessionContext.deleteSetEvaluatorContext(mdxStatementContextRef, mdxRequestContextRef, contextRef);
    }

    public void createSchemaCategory(S_SchemaRef schemaRef, S_CategoryDef category, List<S_CategoryDef> children) {
        // Schema-scoped category, stored on the live schema itself.
        N_Schema schema = this.resolveSchema(schemaRef);
        schema.createCategory(category, children);
    }

    public void createSessionCategory(S_SchemaRef schemaRef, S_MdxSessionContextRef sessionContextRef, S_CategoryDef category, List<S_CategoryDef> children) {
        // Session-scoped category: the schema is resolved first and passed to the session along
        // with the definitions.
        N_Schema schema = this.resolveSchema(schemaRef);
        N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);

        sessionContext.createCategory(schema, category, children);
    }

    public void createRequestCategory(S_SchemaRef schemaRef, S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_CategoryDef category, List<S_CategoryDef> children) {
        N_Schema schema = this.resolveSchema(schemaRef);
        // Statement-scoped category on the statement request context, which may come from the
        // ref's carried object without a session lookup.
        N_MdxStatementRequestContext mdxStatementRequestContext = this.resolveMdxStatementRequestContext(sessionContextRef, mdxStatementContextRef);
        mdxStatementRequestContext.createCategory(schema, category, children);
    }

    public void createRequestSubCube(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_RequestSubCubeDef subCube) {
        // The sub-cube is registered on the statement context; later evaluations find it through
        // resolveRequestSubCubes.
        N_MdxStatementRequestContext mdxStatementRequestContext = this.resolveMdxStatementRequestContext(sessionContextRef, mdxStatementContextRef);
        mdxStatementRequestContext.createRequestSubCube(subCube);
    }

    /*
        MDX request
     */

    public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_MdxRequestContextRef mdxRequestContextRef, GFContext dtContext, S_MeasureGroupRef measureGroupRef, OlapMeasureMember measure, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeRef> subCubeRefs) {
        // Sub-cube refs are turned into definitions by the request context, and evaluation uses
        // the schema bound to that request context rather than a lookup by schema ref. The schema
        // call takes tupleDef before measure, the reverse of this method's parameters.
        N_MdxRequestContext mdxRequestContext = this.resolveMdxRequestContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef);
        List<S_RequestSubCubeDef> subCubes = mdxRequestContext.resolveRequestSubCubes(subCubeRefs);

        N_Schema schemaContext = mdxRequestContext.getSchemaContext();
        return schemaContext.getFastNonEmptyFilter(mdxRequestContext,dtContext, measureGroupRef, tupleDef, measure, overwrittenHierarchies, visualTotals, subCubes);
    }

    public OlapScalarEntity evalTuple(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_MdxRequestContextRef mdxRequestContextRef, GFContext dtContext, S_MeasureGroupRef measureGroupRef, OlapMeasureMember measure, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeRef> subCubeRefs) {
        // Same resolution as getFastNonEmptyFilter, but it evaluates one tuple to a scalar.
        N_MdxRequestContext mdxRequestContext = this.resolveMdxRequestContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef);
        List<S_RequestSubCubeDef> subCubes = mdxRequestContext.resolveRequestSubCubes(subCubeRefs);

        N_Schema schemaContext = mdxRequestContext.getSchemaContext();
        OlapScalarEntity res = schemaContext.evalTuple(mdxRequestContext, dtContext, measureGroupRef, tupleDef, measure, overwrittenHierarchies, visualTotals, subCubes);
        return res;
    }

    public OlapScalarEntity evalSetTuple(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_MdxRequestContextRef mdxRequestContextRef, S_SetEvaluatorContextRef contextRef, GFContext gfContext, S_FactTupleDef tupleDef) {
        // Everything needed is in the set-evaluator context, so no schema or sub-cube lookup
        // happens here.
        N_SetEvaluatorContext setEvaluatorContext = this.resolveSetEvaluatorContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef, contextRef);
        OlapScalarEntity res = setEvaluatorContext.evalSetTuple(gfContext, tupleDef);
        return res;
    }

    /*
        Test utilities
     */

    public Serializable factsColumnForTests__() {
        // Scans the live schemas under the lock and returns the facts column of the first one
        // named "tot"; when none matches, the exception is thrown after the lock is released.
        synchronized (this.schemas) {
            for (N_Schema schema : this.schemas.values()) {
                String name = schema.getSchemaDef().getName();
                if (name.equals("tot")) {
                    Serializable res = schema.factsColumnForTests__();
                    return res;
                }
            }
        }

        throw new RuntimeException("internal error: cannot retrieve facts column");
    }

    /*
        Helpers
     */

    private N_MdxSessionContext resolveSessionContext(S_MdxSessionContextRef ref) {
        N_MdxSessionContext sessionContext;
        // A ref that already carries the session object is used directly, skipping the map and its
        // lock; otherwise the session must be registered.
        Object referenced = ref.getReferenced();
        if (referenced != null) {
            sessionContext = (N_MdxSessionContext) referenced;
        }
        else {
            synchronized (this.mdxSessions) {
                sessionContext = this.mdxSessions.get(ref);
            }

            if (sessionContext == null) {
                throw new RuntimeException("internal error: missing MDX session context ["+ref+"]");
            }
        }
        return sessionContext;
    }

    private N_BuildSchemaContext resolveBuildSchemaContext(S_BuildSchemaContextRef ref) {
        N_BuildSchemaContext buildSchemaContext;
        // Same two-way resolution as resolveSessionContext, falling back to the buildContexts map.
        Object referenced = ref.getReferenced();
        if (referenced != null) {
            buildSchemaContext = (N_BuildSchemaContext) referenced;
        }
        else {
            synchronized (this.buildContexts) {
                buildSchemaContext = this.buildContexts.get(ref);
            }

            if (buildSchemaContext == null) {
                throw new RuntimeException("internal error: missing build schema context ["+ref+"]");
            }
        }
        return buildSchemaContext;
    }

    private N_BuildFactContext resolveBuildFactContext(S_BuildSchemaContextRef buildSchemaContextRef, S_BuildFactContextRef buildFactContextRef) {
        N_BuildFactContext buildFactContext;
        // A carried fact context bypasses the build-schema context entirely; otherwise both levels
        // are resolved in turn.
        Object referenced = buildFactContextRef.getReferenced();
        if (referenced != null) {
            buildFactContext = (N_BuildFactContext) referenced;
        }
        else {
            N_BuildSchemaContext buildSchemaContext = this.resolveBuildSchemaContext(buildSchemaContextRef);
            buildFactContext = buildSchemaContext.resolveFactContext(buildFactContextRef);
        }
        return buildFactContext;
    }

    private N_Schema resolveSchema(S_SchemaRef schemaRef) {
        N_Schema schema;
        synchronized (this.schemas) {
            // Unlike the context resolvers, schemas are never taken from the ref, and a missing
            // entry throws while the lock is still held.
            schema = this.schemas.get(schemaRef);
            if (schema == null) {
                throw new RuntimeException("internal error: missing schema ["+schemaRef+"]");
            }
        }
        return schema;
    }

    private N_MdxStatementRequestContext resolveMdxStatementRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef contextRef) {
        N_MdxStatementRequestContext mdxRequestContext;

        // A carried object skips the session; otherwise the session resolves the statement context
        // from its ref.
        Object referenced = contextRef.getReferenced();
        if (referenced != null) {
            mdxRequestContext = (N_MdxStatementRequestContext) referenced;
        }
        else {
            N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
            mdxRequestContext  = sessionContext.getMdxStatementRequestContext(contextRef);
        }

        return mdxRequestContext;
    }

    private N_MdxRequestContext resolveMdxRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef statementContextRef, S_MdxRequestContextRef contextRef) {
        N_MdxRequestContext mdxRequestContext;

        // The fallback needs the statement ref because the session finds request contexts per
        // statement.
        Object referenced = contextRef.getReferenced();
        if (referenced != null) {
            mdxRequestContext = (N_MdxRequestContext) referenced;
        }
        else {
            N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
            mdxRequestContext  = sessionContext.getMdxRequestContext(statementContextRef, contextRef);
        }

        return mdxRequestContext;
    }

    private N_FastCrossjoinContext resolveFastCrossjoinContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef statementContextRef, S_FastCrossjoinContextRef contextRef) {
        N_FastCrossjoinContext fastCrossjoinContext;

        // Resolved like request contexts, with the session looking up by statement ref and context
        // ref.
        Object referenced = contextRef.getReferenced();
        if (referenced != null) {
            fastCrossjoinContext = (N_FastCrossjoinContext) referenced;
        }
        else {
            N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
            fastCrossjoinContext  = sessionContext.getFastCrossjoinContext(statementContextRef, contextRef);
        }

        return fastCrossjoinContext;
    }

    private N_SetEvaluatorContext resolveSetEvaluatorContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef statementContextRef, S_MdxRequestContextRef mdxRequestContextRef, S_SetEvaluatorContextRef contextRef) {
        N_SetEvaluatorContext setEvaluatorContext;

        // The fallback walks session, then request context, then evaluator; the request context is
        // always fetched through the session here, even if its ref carries the object.
        Object referenced = contextRef.getReferenced();
        if (referenced != null) {
            setEvaluatorContext = (N_SetEvaluatorContext) referenced;
        }
        else {
            N_MdxSessionContext sessionContext = this.resolveSessionContext(sessionContextRef);
            N_MdxRequestContext mdxRequestContext = sessionContext.getMdxRequestContext(statementContextRef, mdxRequestContextRef);
            setEvaluatorContext = mdxRequestContext.getSetEvaluatorContext(contextRef);
        }

        return setEvaluatorContext;
    }

    private void deleteBuildSchemaContext(S_SchemaRef schemaRef, boolean cleanupSchemaResource) {
        // Stays null unless cleanup is requested and at least one matching context is removed, so
        // the usual false path allocates no list.
        List<N_Schema> schemas = null;

        synchronized (this.buildContexts) {
            // Keys are gathered first and removed in a second loop, because removing from a
            // HashMap while iterating its entrySet throws ConcurrentModificationException.
            List<S_BuildSchemaContextRef> toDelete = null;
            for (Map.Entry<S_BuildSchemaContextRef,N_BuildSchemaContext> entry : this.buildContexts.entrySet()) {
                N_BuildSchemaContext context = entry.getValue();
                S_SchemaRef contextSchemaRef = context.getSchemaRef();
                if (contextSchemaRef.equals(schemaRef)) {
                    if (toDelete == null) {
                        toDelete = new ArrayList<S_BuildSchemaContextRef>();
                    }
                    toDelete.add(entry.getKey());
                }
            }

            if (toDelete != null) {
                for (S_BuildSchemaContextRef ref : toDelete) {
                    N_BuildSchemaContext buildContext = this.buildContexts.remove(ref);
                    // Schemas are collected only when cleanup is requested; with false, matching
                    // contexts are just dropped.
                    if ((buildContext != null) && cleanupSchemaResource) {
                        N_Schema schema = buildContext.getSchema();
                        // Deduplicated with contains: if two removed build contexts share one
                        // schema, cleanupResources runs once for it, not twice.
                        if (schemas == null) {
                            schemas = new ArrayList<N_Schema>();
                            schemas.add(schema);
                        }
                        else if (!schemas.contains(schema)) {
                            schemas.add(schema);
                        }
                    }
                }
            }
        }

        // cleanup the schema resources outside of the lock
        if (schemas != null) {
            // cleanupResources runs after the buildContexts monitor is released, so other build
            // calls are not blocked while resources are freed.
            for (N_Schema schema : schemas) {
                schema.cleanupResources();
            }
        }
    }

    private void deleteBuildSchemaContextCleanup(S_SchemaRef schemaRef) {
        // A HashSet keeps each shared schema once; an empty set makes the cleanup loop a no-op.
        Set<N_Schema> schemas = new HashSet<N_Schema>();

        synchronized (this.buildContexts) {
            for (Map.Entry<S_BuildSchemaContextRef,N_BuildSchemaContext> entry : this.buildContexts.entrySet()) {
                N_BuildSchemaContext context = entry.getValue();
                S_SchemaRef contextSchemaRef = context.getSchemaRef();
                if (contextSchemaRef.equals(schemaRef)) {
                    schemas.add(context.getSchema());
                }
            }
        }

        // cleanup the schema resources outside of the lock
        for (N_Schema schema : schemas) {
            schema.cleanupResources();
        }
    }

    public void fastcrossjoin_logOnCompleted(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef fastCrossjoinContextRef, Logger logger) {
        // Only logging is delegated; the context stays registered.
        N_FastCrossjoinContext fastCrossjoinContext = this.resolveFastCrossjoinContext(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef);
        fastCrossjoinContext.logOnCompleted(logger);
    }

    public List<CjBitmapHelper.CjBitmap> fastcrossjoin_init(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef fastCrossjoinContextRef, S_NonEmptyBehavior nonEmptyBehavior, OlapTupleDimensionality cjTupleDimensionality, List<S_FactTuplesDef> tuples, int limitSize) {
        // The schema bound to the fast-crossjoin context does the work and receives that context,
        // so each step of one crossjoin sees the same state.
        N_FastCrossjoinContext fastCrossjoinContext = this.resolveFastCrossjoinContext(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef);
        N_Schema schemaContext = fastCrossjoinContext.getSchemaContext();
        List<CjBitmapHelper.CjBitmap> res = schemaContext.fastcrossjoin_init(fastCrossjoinContext, nonEmptyBehavior, cjTupleDimensionality, tuples, limitSize);
        return res;
    }

    public void fastcrossjoin_initReduce(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef fastCrossjoinContextRef, S_NonEmptyBehavior nonEmptyBehavior, CjBitmapHelper.CjBitmap isNotEmpty, int tupleListindex, int start, int end) {
        // The bitmap, list index and start/end bounds are forwarded unchanged; this method returns
        // nothing, so any result stays with the schema and context.
        N_FastCrossjoinContext fastCrossjoinContext = this.resolveFastCrossjoinContext(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef);
        N_Schema schemaContext = fastCrossjoinContext.getSchemaContext();
        schemaContext.fastcrossjoin_initReduce(fastCrossjoinContext, nonEmptyBehavior, isNotEmpty, tupleListindex, start, end);
    }

    public CdPair<List<CjBitmapHelper.CjTupleListReducer>, Integer> fastcrossjoin_reduce(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef fastCrossjoinContextRef, S_NonEmptyBehavior nonEmptyBehavior, int index, List<CjBitmapHelper.CjTupleListReducer> tuplesReducer, S_FactTupleDef filterMembers) {
        // The reducer list is handed to the schema and a pair of reducers and an integer comes
        // back; both values come from the schema call unchanged.
        N_FastCrossjoinContext fastCrossjoinContext = this.resolveFastCrossjoinContext(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef);
        N_Schema schemaContext = fastCrossjoinContext.getSchemaContext();
        CdPair<List<CjBitmapHelper.CjTupleListReducer>, Integer> res = schemaContext.fastcrossjoin_reduce(fastCrossjoinContext, nonEmptyBehavior, index, tuplesReducer, filterMembers);
        return res;
    }

    public boolean measureHasNullsInFactColumns(S_SchemaRef schemaRef, S_MeasureGroupRef clusterMeasureGroupRef, OlapMeasureMember measure) {
        // The live schema resolves the measure group; the null check itself runs in the measure
        // group.
        N_Schema schema = this.resolveSchema(schemaRef);
        return schema.getMeasureGroup(clusterMeasureGroupRef).measureHasNullsInFactColumns(measure);
    }
    
    public String sizeInRows(S_SchemaRef schemaRef, S_MeasureGroupRef clusterMeasureGroupRef) {
        // Size in rows as text, taken from the resolved measure group.
        N_Schema schema = this.resolveSchema(schemaRef);
        return schema.getMeasureGroup(clusterMeasureGroupRef).sizeInRows();
    }
    
    public int sizeInRowsEx(S_SchemaRef schemaRef, S_MeasureGroupRef clusterMeasureGroupRef) {
        // Numeric form of the row size, read from the same measure group.
        N_Schema schema = this.resolveSchema(schemaRef);
        return schema.getMeasureGroup(clusterMeasureGroupRef).sizeInRowsEx();
    }
    
    public int partitionCount(S_SchemaRef schemaRef, S_MeasureGroupRef clusterMeasureGroupRef) {
        // Partition count read from the measure group of the live schema; a missing schema throws
        // in resolveSchema.
        N_Schema schema = this.resolveSchema(schemaRef);
        return schema.getMeasureGroup(clusterMeasureGroupRef).partitionCount();
    }
}
