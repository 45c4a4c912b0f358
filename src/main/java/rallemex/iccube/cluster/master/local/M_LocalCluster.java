/*
 * Lets the master drive a node that runs in the same process. create builds the node's application
 * context once, and every other method reaches the engine through getEngine, passing its arguments
 * unchanged and returning the engine's result as is. The node is the only state here. Nothing in
 * this class checks arguments, catches exceptions or tracks which contexts exist, so any order the
 * calls must follow is whatever the engine requires. The ref parameters show the nesting: session,
 * then statement, then request, then set evaluator.
 */
package rallemex.iccube.cluster.master.local;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.local.engine.M_LocalNodeBackupManager;
import rallemex.iccube.cluster.master.local.engine.M_LocalNodeRequestStatusManager;
import rallemex.iccube.cluster.node.context.N_ApplicationContext;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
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
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextInitData;
import rallemex.iccube.cluster.shared.schema.S_CategoryDef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.util.List;

/**
 * The cluster run in this process: a single node whose engine is called directly. Each method
 * forwards to the node engine method of the same name.
 */
public class M_LocalCluster {
    /**
     * The only node of this cluster, fixed at creation; the engine is read from it on every call
     * rather than held in a field here.
     */
    private final N_ApplicationContext node;

    /**
     * Private so that create is the only way in, which guarantees the node is built with the local
     * status and backup managers.
     */
    private M_LocalCluster(N_ApplicationContext node) {
        this.node = node;
    }

    /**
     * The node reports request status to the server's request status manager and saves its facts
     * into the master's backups.
     */
    public static M_LocalCluster create(OlapEngineComponentConfiguration configuration, OlapFileCleaner cleaner,
                                        IcCubeRequestStatusManager requestStatusManager) {
        // The server's status manager is wrapped for the node's per-client status and progress
        // calls. The backup manager stores the node's facts in the master's backup context, and a
        // failed save only marks that backup on error.
        N_ApplicationContext node = new N_ApplicationContext(configuration, cleaner,
                new M_LocalNodeRequestStatusManager(requestStatusManager), new M_LocalNodeBackupManager());
        return new M_LocalCluster(node);
    }

    /**
     * Public so callers can reach engine methods that this class does not forward; every forwarder
     * below goes through it, so no engine reference is cached here.
     */
    public N_OlapEngine getEngine() {
        return node.getEngine();
    }

    /*
        schema life-cycle
     */

    public void onSchemaStartedPhaseI(S_SchemaRef schemaRef, String command) {
        // The command string passes through untouched; the two phases are separate engine calls,
        // and this class does not enforce an order between them.
        getEngine().onSchemaStartedPhaseI(schemaRef, command);
    }

    public void onSchemaStartedPhaseII(S_SchemaRef schemaRef, String command) {
        getEngine().onSchemaStartedPhaseII(schemaRef, command);
    }

    /**
     * Each load outcome (done, loaded, on error, error cleanup) has its own engine call; only the
     * schema ref is passed, so the master picks the outcome by the method it calls.
     */
    public void onSchemaLoadedDone(S_SchemaRef schemaRef) {
        getEngine().onSchemaLoadedDone(schemaRef);
    }

    public void onSchemaLoaded(S_SchemaRef schemaRef) {
        getEngine().onSchemaLoaded(schemaRef);
    }

    public void onSchemaLoadedOnError(S_SchemaRef schemaRef) {
        getEngine().onSchemaLoadedOnError(schemaRef);
    }

    public void onSchemaLoadedOnErrorCleanup(S_SchemaRef schemaRef) {
        getEngine().onSchemaLoadedOnErrorCleanup(schemaRef);
    }

    public void onSchemaIncrLoaded(S_SchemaRef schemaRef) {
        getEngine().onSchemaIncrLoaded(schemaRef);
    }

    public void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef) {
        getEngine().onSchemaIncrLoadedOnError(schemaRef);
    }

    public void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef) {
        getEngine().onSchemaPartitionsUnloaded(schemaRef);
    }

    public void onSchemaPartitionsLoaded(S_SchemaRef schemaRef) {
        getEngine().onSchemaPartitionsLoaded(schemaRef);
    }

    public void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef) {
        getEngine().onSchemaPartitionsLoadedOnError(schemaRef);
    }

    public void onSchemaScriptStatementApplied(S_SchemaRef schemaRef) {
        getEngine().onSchemaScriptStatementApplied(schemaRef);
    }

    public void onSchemaUnloaded(S_SchemaRef schemaRef) {
        getEngine().onSchemaUnloaded(schemaRef);
    }

    public void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef) {
        getEngine().onSchemaSecurityAllPermissionsRemoved(schemaRef);
    }

    /**
     * Role name and new permissions are forwarded together as received; this class makes no copy
     * of the S_FactPermsDef.
     */
    public void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String roleName, S_FactPermsDef newPerms) {
        getEngine().onSchemaSecurityPermissionsSwitched(schemaRef, roleName, newPerms);
    }

    /*
        build contexts
     */

    public void createBuildSchemaContext(S_BuildSchemaContextInitData data) {
        // Build contexts take only their init data and no parent ref, unlike the MDX contexts
        // below, which take a session ref.
        getEngine().createBuildSchemaContext(data);
    }

    public void createBuildFactContext(S_BuildFactContextInitData data) {
        getEngine().createBuildFactContext(data);
    }

    /*
        MDX contexts
     */

    public void createMdxSessionContext(S_MdxSessionContextInitData data) {
        getEngine().createMdxSessionContext(data);
    }

    /**
     * Deleting a session takes just its ref; the statement and set evaluator deletes take the refs
     * of the whole chain, from the session down to the context itself.
     */
    public void deleteMdxSessionContext(S_MdxSessionContextRef sessionContextRef) {
        getEngine().deleteMdxSessionContext(sessionContextRef);
    }

    public void createMdxStatementRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextInitData data) {
        getEngine().createMdxStatementRequestContext(sessionContextRef, data);
    }

    public void deleteMdxStatementRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef) {
        getEngine().deleteMdxStatementRequestContext(sessionContextRef, mdxStatementContextRef);
    }

    /**
     * Request, fast crossjoin and set evaluator contexts are created from the session ref alone,
     * although deleteSetEvaluatorContext later needs the statement and request refs as well.
     */
    public void createMdxRequestContext(S_MdxSessionContextRef sessionContextRef, S_MdxRequestContextInitData data) {
        getEngine().createMdxRequestContext(sessionContextRef, data);
    }

    public void createFastCrossjoinContext(S_MdxSessionContextRef sessionContextRef, S_FastCrossjoinContextInitData data) {
        getEngine().createFastCrossjoinContext(sessionContextRef, data);
    }

    public void createSetEvaluatorContext(S_MdxSessionContextRef sessionContextRef, S_SetEvaluatorContextInitData data) {
        getEngine().createSetEvaluatorContext(sessionContextRef, data);
    }

    public void deleteSetEvaluatorContext(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef,
                                          S_MdxRequestContextRef mdxRequestContextRef, S_SetEvaluatorContextRef contextRef) {
        getEngine().deleteSetEvaluatorContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef, contextRef);
    }

    /**
     * Categories come in three scopes: schema, session and request. Each adds the refs of its
     * scope, and the children list is handed on as received, without a copy in this class.
     */
    public void createSchemaCategory(S_SchemaRef schemaRef, S_CategoryDef category, List<S_CategoryDef> children) {
        getEngine().createSchemaCategory(schemaRef, category, children);
    }

    public void createSessionCategory(S_SchemaRef schemaRef, S_MdxSessionContextRef sessionContextRef, S_CategoryDef category,
                                      List<S_CategoryDef> children) {
        getEngine().createSessionCategory(schemaRef, sessionContextRef, category, children);
    }

    public void createRequestCategory(S_SchemaRef schemaRef, S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef,
                                      S_CategoryDef category, List<S_CategoryDef> children) {
        getEngine().createRequestCategory(schemaRef, sessionContextRef, mdxStatementContextRef, category, children);
    }

    /**
     * Sub-cubes are keyed by the session and statement refs, with no request ref.
     */
    public void createRequestSubCube(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef, S_RequestSubCubeDef subCube) {
        getEngine().createRequestSubCube(sessionContextRef, mdxStatementContextRef, subCube);
    }

    /*
        fast crossjoin
     */

    public List<CjBitmapHelper.CjBitmap> fastcrossjoin_init(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef,
                                                            S_FastCrossjoinContextRef fastCrossjoinContextRef, S_NonEmptyBehavior nonEmptyBehavior,
                                                            OlapTupleDimensionality cjTupleDimensionality, List<S_FactTuplesDef> tuples, int limitSize) {
        // The three fast crossjoin calls share the session, statement and fast crossjoin refs plus
        // the non-empty behaviour. init returns the engine's list of bitmaps, and limitSize is
        // passed on without any check.
        return getEngine().fastcrossjoin_init(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef, nonEmptyBehavior, cjTupleDimensionality, tuples, limitSize);
    }

    public void fastcrossjoin_initReduce(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef mdxStatementContextRef,
                                         S_FastCrossjoinContextRef fastCrossjoinContextRef, S_NonEmptyBehavior nonEmptyBehavior,
                                         CjBitmapHelper.CjBitmap isNotEmpty, int tupleListindex, int start, int end) {
        // Takes one bitmap and a tupleListindex with a start..end range. It returns nothing, so
        // any effect stays inside the engine's fast crossjoin context.
        getEngine().fastcrossjoin_initReduce(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef, nonEmptyBehavior, isNotEmpty, tupleListindex, start, end);
    }

    public CdPair<List<CjBitmapHelper.CjTupleListReducer>, Integer> fastcrossjoin_reduce(S_MdxSessionContextRef sessionContextRef,
                                                                                        S_MdxStatementRequestContextRef mdxStatementContextRef,
                                                                                        S_FastCrossjoinContextRef fastCrossjoinContextRef,
                                                                                        S_NonEmptyBehavior nonEmptyBehavior, int index,
                                                                                        List<CjBitmapHelper.CjTupleListReducer> tuplesReducer,
                                                                                        S_FactTupleDef filterMembers) {
        // Returns the engine's pair of reducer list and Integer as built; index, tuplesReducer and
        // filterMembers go through unchanged.
        return getEngine().fastcrossjoin_reduce(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef, nonEmptyBehavior, index, tuplesReducer, filterMembers);
    }
}
