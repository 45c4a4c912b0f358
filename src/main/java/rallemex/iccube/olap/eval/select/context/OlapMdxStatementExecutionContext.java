/*
 * Holds the per-statement state of one MDX evaluation over one schema and serves as the access
 * point for request, session, permission, cube, cache and executor services, mostly by delegating
 * to the request context. The constructor captures schema snapshots, derives request properties
 * from the statement annotations, and builds three cluster context references, which must then be
 * created on the cluster in order: statement context first, then the static and dynamic ones.
 * During evaluation it memoizes per-statement results in concurrent maps and tracks a single
 * execution permit and at most one extra-execution lock at a time. Cube-bound accessors throw or
 * return neutral defaults here, so anything tied to a cube, slicer, sub-select or axes depends on
 * those methods being overridden.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.javacompiler.DynamicClassLoader;
import rallemex.common.tests.CdTestUtils;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultCalcMembers;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.node.context.N_FactPageAggregationHelper;
import rallemex.iccube.cluster.node.context.N_NoDrillthroughContext;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.configuration.component.properties.OlapLambdaProcessingMode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSchemaCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.result.model.IMember;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.cache.statement.OlapStatementCacheManager;
import rallemex.iccube.olap.eval.catmember.OlapRequestCategoryMemberManager;
import rallemex.iccube.olap.eval.catmember.OlapSessionCategoryMemberManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCalcMemberEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStatementTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStaticTupleEvaluator;
import rallemex.iccube.olap.eval.facts.cells.processor.OlapCellMeasureVectorsPositions;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsCluster;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsManager;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;
import rallemex.iccube.olap.schema.colors.OlapSchemaColors;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Declared conditionally thread safe. The maps are concurrent, measure-vector positions and
 * filter-by info are guarded by their own monitors, the extra-execution lock is guarded by a
 * shared monitor object, and several flags are volatile. Other plain fields, such as the axis
 * timings and requestProperties, carry no synchronization.
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public abstract class OlapMdxStatementExecutionContext extends OlapInstrExecutionContext {
    /**
     * A static counter shared by every instance, incremented on each getOrCreateFactsSubCube call
     * that passes the slicer/sub-select guard, whether or not a new sub-cube is created.
     */
    public static int TEST_GET_OR_CREATE_REQ_SUB_CUBES_COUNT;
    /**
     * A static counter shared by every instance, incremented only when createFactsSubCube actually
     * builds and registers a new sub-cube. For two calls with equal sub-cubes, the previous
     * counter rises by 2 and this one by 1.
     */
    public static int TEST_CREATE_REQ_SUB_CUBES_COUNT;

    // ======================================================================
    // === FIELDS (constant)
    // ======================================================================

    private static final int MT_EXTRA_EXECUTOR_COUNT_MAX = 10;

    /**
     * A null value means no debugger or profiler is attached. isDebuggerProfilerActive tests only
     * this field, and a non-null value turns off multi-threaded cell processing and parallel
     * lambda processing.
     */
    @Nullable
    protected final OlapInstrExecListener instrExecListener;

    /**
     * The key is the lower-cased set name. Each value records either the evaluated tuple set or
     * the RuntimeException raised while evaluating it, so a failed evaluation is stored too.
     */
    protected final Map<String, OlapSetEvaluation> dynamicSets = new ConcurrentHashMap<>();
    /**
     * Keyed like dynamicSets, but filled only for declarations that pass the isForSelect check.
     */
    protected final Map<String, OlapSetEvaluation> staticSets = new ConcurrentHashMap<>();

    /**
     * Computed once in the constructor by setupLambdaParallelProcessingOk. Later changes to the
     * listener or to the license are not reflected.
     */
    protected final boolean lambdaParallelProcessingOk;

    private final DynamicClassLoader nativeFunctionsCL;
    /**
     * Wraps the static tuple evaluator that the request context supplies for this schema, so each
     * statement gets its own evaluator instance over the shared static one.
     */
    private final GFStatementTupleEvaluator tupleEvaluator;

    private final OlapMdxStatementEvalStatistics statistics;
    private final OlapStatementCacheManager cacheManager;

    /**
     * The source for most accessors here, including user, locale, executors, session, cancellation
     * and cache services.
     */
    private final OlapEngineRequestContext requestContext;

    /**
     * The same annotations are also applied to requestProperties through override in the
     * constructor. The raw array is kept so getAnnotations can return it.
     */
    @Nullable
    private final MdxAnnotation[] annotations;

    /**
     * Includes the perspective. It is used for cube lookup and dimension permissions.
     */
    private final IOlapSchemaPermission schemaPermissions;
    /**
     * Used by lookupSetDeclaration to authorize schema-level named sets, where perspective
     * restrictions do not apply.
     */
    private final IOlapSchemaPermission schemaPermissionsWithoutPerspective;

    private final OlapSchema schema;

    /**
     * Read once from the schema at construction, so a data update during evaluation does not
     * change what getSchemaDataTimestamp returns.
     */
    private final long schemaDataTimestamp;

    @Nullable
    private final Date schemaLastRefreshTimestamp;

    @Nullable
    private final Date schemaLastDataUpdateTimestamp;

    /**
     * Guarded by synchronizing on the list itself in addFilterByInfo and getFilterByInfo. The
     * constructor fills it before the object is shared.
     */
    private final List<OlapTupleSet<? extends OlapTuple>> filterByInfo = new ArrayList<>();

    // === mutable state (specific)

    private final OlapVisualTotalsManager visualTotalMgr;

    /**
     * Read from the annotation-overridden request properties, so a statement annotation can change
     * it. setupLambdaParallelProcessingOk reads this field.
     */
    private final OlapLambdaProcessingMode mdxEvalLambdaProcessingMode;
    private final OlapFilterProcessingMode mdxEvalFilterProcessingMode;

    /**
     * The monitor for measureVectorsPositions, covering both the single-assignment check and
     * reads.
     */
    private final Object measureVectorsPositionsLOCK = new Object();

    /**
     * All three references are built in the constructor through overridable setup methods.
     * Overrides run before any subclass field initializers, so they must not read subclass fields.
     */
    private final S_MdxStatementRequestContextRef clusterContextRef;
    private final S_MdxRequestContextRef clusterStaticContextRef;
    private final S_MdxRequestContextRef clusterDynamicContextRef;

    /**
     * Caches one request sub-cube definition per distinct S_FactSubCube, using its equals and
     * hashCode, for the lifetime of this statement context.
     */
    private final Map<S_FactSubCube, S_RequestSubCubeDef> reqSubCubes = new ConcurrentHashMap<>();

    /**
     * Memoizes the built GFNode tree of each calculated member's formula, so each member is
     * prepared and built at most once per context unless two threads race.
     */
    private final Map<OlapCalculatedMember, GFNode> calcMemberFormulaNodes = new ConcurrentHashMap<>();

    /**
     * Holds the monitor object used around mtExtraExecutionLock. adoptMdxExtraExecutionLOCK
     * replaces it with another context's object, so both contexts then synchronize on the same
     * monitor.
     */
    private final AtomicReference mtExtraExecutionLOCK = new AtomicReference<>(new Object());

    // === mutable state (global)

    protected volatile boolean cellsEvaluation;
    /**
     * Set by onCellsEvaluationStarted. onCellsEvaluationDone does not reset it, so it keeps the
     * last value passed in.
     */
    protected volatile boolean cellsEvaluationWithOrdinalOnly;

    /**
     * True from construction. stopInstrExecListening turns it off, and setInstrExecListening can
     * set it either way.
     */
    private volatile boolean instrExecListening;

    /**
     * Assigned only in the constructor in this class, as the engine properties overridden by the
     * statement annotations.
     */
    private OlapProperties requestProperties;

    /**
     * A non-null value means a permit is held. The acquire methods reject a second acquisition
     * while one is held.
     */
    private volatile OlapMdxExecutionPermit mdxExecutionPermit;
    /**
     * At most one outstanding extra-execution lock. It is set and cleared under the monitor held
     * in mtExtraExecutionLOCK.
     */
    private volatile OlapMdxExtraExecutionLock mtExtraExecutionLock;
    /**
     * Counts CROSSJOIN and ITERATOR lock requests, including those refused for exceeding the cap.
     * Nothing in this class decrements it.
     */
    private volatile int mtExtraExecutorCount;

    /**
     * A one-way flag: markForDrilldownStop sets it, and nothing in this class clears it.
     */
    private volatile boolean markedForDrilldownStop;

    /**
     * Assigned at most once through setMeasureVectorPositions and read under
     * measureVectorsPositionsLOCK. It is null until assigned.
     */
    private OlapCellMeasureVectorsPositions measureVectorsPositions;

    private long axisStartMS;
    private long axisEndMS;

    /**
     * Stored as given by setTotalElapsedMS. This class never computes it.
     */
    private long totalElapsedMS;

    // ======================================================================
    // === CONSTRUCTORS
    // ======================================================================

    public OlapMdxStatementExecutionContext(OlapEngineRequestContext requestContext,
                                            OlapProperties requestProperties,
                                            @Nullable MdxAnnotation[] annotations,
                                            @Nullable OlapInstrExecListener instrExecListener,
                                            OlapSchema schema) {
        // Delegates with no initial filter-by info, so the filterByInfo list starts empty.
        this(requestContext, requestProperties, annotations, instrExecListener, schema, null);
    }

    public OlapMdxStatementExecutionContext(OlapEngineRequestContext requestContext,
                                            OlapProperties requestProperties,
                                            @Nullable MdxAnnotation[] annotations,
                                            @Nullable OlapInstrExecListener instrExecListener,
                                            OlapSchema schema,
                                            @Nullable List<OlapTupleSet<? extends OlapTuple>> filterByInfo) {
        // The evaluator and statistics are created first, because the cache manager and the later
        // setup calls receive this partially built object.
        GFStaticTupleEvaluator sEvaluator = requestContext.getStaticTupleEvaluator(schema);
        this.tupleEvaluator = new GFStatementTupleEvaluator(sEvaluator);
        this.statistics = new OlapMdxStatementEvalStatistics();

        this.requestContext = requestContext;

        // The annotation override must come before the two processing modes are read from
        // requestProperties further down.
        this.requestProperties = requestProperties.override(annotations);
        this.annotations = annotations;

        this.schemaPermissions = requestContext.getSchemaPermissions(schema);
        this.schemaPermissionsWithoutPerspective = requestContext.getSchemaPermissionsWithoutPerspective(schema);
        this.schema = schema;
        this.schemaDataTimestamp = schema.getLastDataUpdatedTimeX();

        this.schemaLastRefreshTimestamp = schema.getNullableLastRefreshTime();
        this.schemaLastDataUpdateTimestamp = schema.getNullableLastDataUpdatedTime();

        this.instrExecListener = instrExecListener;
        // Listening starts enabled even when no listener is attached. Callers use
        // isDebuggerProfilerActive to know whether a listener exists.
        this.instrExecListening = true;

        // The cache manager receives this while it is still being constructed. visualTotalMgr, the
        // processing modes and the cluster references are still unassigned at this point.
        this.cacheManager = new OlapStatementCacheManager(this);

        this.visualTotalMgr = new OlapVisualTotalsManager();

        this.mdxEvalLambdaProcessingMode = this.requestProperties.getMdxEvalLambdaProcessingMode();
        this.mdxEvalFilterProcessingMode = this.requestProperties.getMdxEvalFilterProcessingMode();

        // These setup methods are overridable and run during construction. Each returns a
        // reference that has not yet been created on the cluster.
        this.clusterContextRef = setupClusterContextRef();
        this.clusterStaticContextRef = setupStaticClusterContextRef();
        this.clusterDynamicContextRef = setupDynamicClusterContextRef();

        // A null list leaves filterByInfo empty. Otherwise the entries are copied, so later
        // changes to the caller's list do not affect this context.
        if (filterByInfo != null) {
            this.filterByInfo.addAll(filterByInfo);
        }

        // This must follow the assignments of mdxEvalLambdaProcessingMode and instrExecListener,
        // because setupLambdaParallelProcessingOk reads both, the latter through
        // isDebuggerProfilerActive.
        this.lambdaParallelProcessingOk = setupLambdaParallelProcessingOk();

        this.nativeFunctionsCL = schema.getNativeFunctionsCL();
    }

    // ======================================================================
    // === GENERAL ACCESSORS
    // ======================================================================

    @Nullable
    public ClassLoader getNativeFunctionsClassLoader() {
        // May be null when the schema has no native-functions class loader.
        return nativeFunctionsCL;
    }

    public boolean isReportingMF() {
        return requestContext.isReportingMF();
    }

    public boolean isSubSelect() {
        return false;
    }

    public GFStatementTupleEvaluator getTupleEvaluator() {
        return tupleEvaluator;
    }

    protected S_MdxStatementRequestContextRef setupClusterContextRef() {
        return new S_MdxStatementRequestContextRef(this);
    }

    protected S_MdxRequestContextRef setupStaticClusterContextRef() {
        return new S_MdxRequestContextRef(this, false);
    }

    protected S_MdxRequestContextRef setupDynamicClusterContextRef() {
        return new S_MdxRequestContextRef(this, true);
    }

    /**
     * Registers the statement context with the local cluster under the session's cluster context
     * reference. A second call throws, and this call must precede createClusterStaticContext and
     * createClusterDynamicContext, which check that it has run.
     */
    public S_MdxStatementRequestContextRef createClusterContext() {
        if (this.clusterContextRef.isCreated()) {
            throw new RuntimeException("internal error: duplicate statement context [" + this.clusterContextRef + "]");
        }

        OlapEngineApplicationContext applicationContext = this.requestContext.getApplicationContext();
        OlapEngineSessionContext sessionContext = this.requestContext.getSessionContext();
        M_LocalCluster cluster = applicationContext.getCluster();
        S_MdxSessionContextRef sessionContextRef = sessionContext.getClusterContextRef();
        cluster.createMdxStatementRequestContext(sessionContextRef, clusterContextRef.createObjectInitData());
        return clusterContextRef;
    }

    /**
     * Ignores the held clusterContextRef and deletes whichever reference is passed in, which may
     * be null, through the request context.
     */
    public void deleteClusterContext(@Nullable S_MdxStatementRequestContextRef mdxStatementContextRef) {
        requestContext.deleteMdxStatementContext(mdxStatementContextRef);
    }

    /**
     * Builds the static context (the reference was set up with flag false). It throws if called
     * twice or if the statement context has not been created yet.
     */
    public S_MdxRequestContextRef createClusterStaticContext() {
        if (this.clusterStaticContextRef.isCreated()) {
            throw new RuntimeException("internal error: duplicate MDX static context [" + this.clusterStaticContextRef + "]");
        }

        if (!this.clusterContextRef.isCreated()) {
            throw new RuntimeException("internal error: missing statement context for MDX static context [" + this.clusterContextRef + "]");
        }

        OlapEngineApplicationContext applicationContext = this.requestContext.getApplicationContext();
        OlapEngineSessionContext sessionContext = this.requestContext.getSessionContext();
        M_LocalCluster cluster = applicationContext.getCluster();
        S_MdxSessionContextRef sessionContextRef = sessionContext.getClusterContextRef();
        // Registered through createMdxRequestContext, unlike the statement context, which uses
        // createMdxStatementRequestContext.
        cluster.createMdxRequestContext(sessionContextRef, clusterStaticContextRef.createObjectInitData());
        return clusterStaticContextRef;
    }

    /**
     * The same steps as the static variant, but for the reference set up with flag true. The same
     * order is required: statement context first, and once only.
     */
    public S_MdxRequestContextRef createClusterDynamicContext() {
        if (this.clusterDynamicContextRef.isCreated()) {
            throw new RuntimeException("internal error: duplicate MDX dynamic context [" + this.clusterDynamicContextRef + "]");
        }

        if (!this.clusterContextRef.isCreated()) {
            throw new RuntimeException("internal error: missing statement context for MDX dynamic context [" + this.clusterContextRef + "]");
        }

        OlapEngineApplicationContext applicationContext = this.requestContext.getApplicationContext();
        OlapEngineSessionContext sessionContext = this.requestContext.getSessionContext();
        M_LocalCluster cluster = applicationContext.getCluster();
        S_MdxSessionContextRef sessionContextRef = sessionContext.getClusterContextRef();
        cluster.createMdxRequestContext(sessionContextRef, clusterDynamicContextRef.createObjectInitData());
        return clusterDynamicContextRef;
    }

    public String __debug() {
        // The request id's numeric id as a string, for debugging.
        return "" + this.getRequestId().getId();
    }

    public boolean isOnAxes() {
        return false;
    }

    public boolean isWithEval() {
        return true;
    }

    @Override
    public OlapRequestId getRequestId() {
        return requestContext.getRequestId();
    }

    @Override
    public boolean isCancelling() {
        return requestContext.isCancelling();
    }

    @Override
    public void assertNotCancelling(String message) {
        requestContext.assertNotCancelling(message);
    }

    public void doNotUseResultCache() {
        requestContext.doNotUseResultCache();
    }

    public OlapRequestCategoryMemberManager getRequestCategoryMemberManager() {
        return requestContext.getRequestCategoryMemberManager();
    }

    public OlapSessionCategoryMemberManager getSessionCategoryMemberManager() {
        return requestContext.getSessionCategoryMemberManager();
    }

    public OlapCacheManager getCacheManager() {
        return requestContext.getCacheManager();
    }

    public OlapStatementCacheManager getStatementCacheManager() {
        return cacheManager;
    }

    public OlapSetEvaluationController getSetEvaluationController() {
        return schema.getSetEvaluationController();
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return cacheManager.getTupleDimensionalityCache();
    }

    public int getFunctionMaxEvaluationFrameStackSize() {
        return getRequestProperties().getFunctionMaxEvaluationFrameStackSize();
    }

    public int getCalcMemberMaxEvaluationFrameStackSize() {
        return getRequestProperties().getCalcMemberMaxEvaluationFrameStackSize();
    }

    public boolean isSessionLess() {
        return requestContext.isSessionLess();
    }

    public boolean isCalcMemberDefinedUniqueName() {
        return getRequestProperties().isCalcMemberDefinedUniqueName();
    }

    public String getRequestUuid() {
        return requestContext.getRequestClientUUID();
    }

    public OlapEngineRequestContext getRequestContext() {
        return requestContext;
    }

    public OlapEngineSessionContext getSessionContext() {
        return requestContext.getSessionContext();
    }

    public OlapEngineApplicationContext getApplicationContext() {
        return getSessionContext().getApplicationContext();
    }

    public OlapProperties getRequestProperties() {
        return requestProperties;
    }

    @Nullable
    public MdxAnnotation[] getAnnotations() {
        return annotations;
    }

    public OlapFileCleaner getFileCleaner() {
        return requestContext.getFileCleaner();
    }

    @Nullable
    @Override
    public OlapInstrExecListener getInstrExecListener() {
        return instrExecListener;
    }

    /**
     * The flag is cleared before the listener is notified, so a listener that reads
     * isInstrExecListening during onStoppedListening sees false. With no listener, only the flag
     * changes.
     */
    public void stopInstrExecListening(@Nullable GFNode iterableNode) {
        instrExecListening = false;
        if (instrExecListener != null) {
            instrExecListener.onStoppedListening(iterableNode);
        }
    }

    public boolean isInstrExecListening() {
        return instrExecListening;
    }

    public void setInstrExecListening(boolean value) {
        instrExecListening = value;
    }

    // ======================================================================
    // === REQUEST/USER/... ACCESSORS
    // ======================================================================

    public String getUserName() {
        return requestContext.getUserName();
    }

    public LocalDateTime getNowForRequest() {
        return requestContext.getNowForRequest();
    }

    public LocalDate getTodayForRequest() {
        return requestContext.getTodayForRequest();
    }

    public OlapPrincipal getUser() {
        return requestContext.getUser();
    }

    @Override
    public Locale getLocale() {
        return requestContext.getLocale();
    }

    public Locale getLocaleForFormattingNumeric(Locale locale) {
        return requestContext.getLocaleForFormattingNumeric(locale);
    }

    // ======================================================================
    // === SCHEMA ACCESSORS
    // ======================================================================

    public OlapSchema getSchema() {
        return schema;
    }

    public String getSchemaName() {
        return schema.getName();
    }

    public long getSchemaDataTimestamp() {
        return schemaDataTimestamp;
    }

    @Nullable
    public Date getNullableSchemaLastRefreshTimestamp() {
        return schemaLastRefreshTimestamp;
    }

    @Nullable
    public Date getNullableSchemaLastDataUpdateTimestamp() {
        return schemaLastDataUpdateTimestamp;
    }

    @Nullable
    public OlapCube lookupCube(OlapNameContext nameContext, String cubeName) {
        // The lookup applies the perspective-aware schema permissions. The result is null when no
        // cube is found under the given name.
        return getSchema().lookupCubeByName(getSchemaPermissions(), nameContext, cubeName);
    }

    @Nullable
    public OlapCube lookupCubeEx(OlapNameContext nameContext, @Nullable String cubeName) {
        // Like lookupCube, but accepts a null cube name. Its handling is left to the schema's
        // lookupCubeByNameEx.
        return getSchema().lookupCubeByNameEx(getSchemaPermissions(), nameContext, cubeName);
    }

    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return requestContext.getApplicationPermissions();
    }

    public IOlapSchemaPermission getSchemaPermissions() {
        return schemaPermissions;
    }

    public IOlapDimensionsPermission getDimensionsPermissions() {
        // Calls getCube, which throws in this class, so it works only where getCube is overridden.
        // The same holds for every cube-based accessor below.
        return schemaPermissions.getDimensionsPermissions(getCube());
    }

    public IOlapSchemaPermission getSchemaPermissionsWithoutPerspective() {
        return schemaPermissionsWithoutPerspective;
    }

    // ======================================================================
    // === CUBE/HIERARCHY/MEMBER/... ACCESSORS
    // ======================================================================

    public OlapCube getCube() {
        // There is no cube at this level. Callers of cube-dependent accessors need an override of
        // this method.
        throw new CdDoNotCallMeProgrammingException();
    }

    @Nullable
    public OlapCube getNullableCube() {
        // The non-throwing counterpart of getCube. It returns null here.
        return null;
    }

    /**
     * Throws at this level, like getAxis and getSubSelectAxis below.
     */
    public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
        throw new CdDoNotCallMeProgrammingException();
    }

    public OlapTupleSet<OlapTuple> getAxis(int number) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Nullable
    public OlapTupleSet<OlapTuple> getSubSelectAxis(int number) {
        throw new CdDoNotCallMeProgrammingException();
    }

    public OlapMeasuresDimension getMeasuresDimension() {
        return getCube().getMeasuresDimension();
    }

    public OlapHierarchy getMeasuresHierarchy() {
        return getMeasuresDimension().getHierarchy();
    }

    public List<OlapDimension> getCubeDimensions() {
        return getCube().getOwnDimensions(getDimensionsPermissions());
    }

    public List<OlapDimension> getAllDimensions() {
        return getCube().getDimensions(getDimensionsPermissions());
    }

    @Nullable
    public OlapHierarchy getDefaultTimeHierarchy() {
        return getCube().getDefaultTimeHierarchy(getDimensionsPermissions());
    }

    public int getHierarchyCount() {
        return getCube().getHierarchyCount(getDimensionsPermissions());
    }

    public OlapNonScalarEntity lookupHierarchy(int position) {
        return getCube().lookupHierarchyByPosition(getDimensionsPermissions(), position);
    }

    @Nullable
    public OlapHierarchy lookupHierarchyByTupleDimensionalityIndex(int index) {
        return getCube().lookupHierarchyByTupleDimensionalityIndex(getDimensionsPermissions(), index);
    }

    @Nullable
    public OlapSetDeclaration lookupSetDeclaration(OlapEntityIdentifier identifier) {
        // Session-scoped declarations take precedence over schema-level ones and are returned
        // without a permission check. A multi-part identifier, for which asSingleRegularName is
        // null, always yields null.
        OlapSetDeclaration setDeclaration = null;

        @Nullable
        String name = identifier.asSingleRegularName();
        if (name != null) {
            OlapEngineSessionContext sessionContext = this.requestContext.getSessionContext();
            setDeclaration = sessionContext.lookupSetDeclaration(this.schema, name);

            // Only schema-level sets are filtered by permissions. For example, a schema set
            // "Top10" is returned only if isSetAuthorized("Top10") holds on the perspective-free
            // permissions, and otherwise the result is null.
            if (setDeclaration == null) {
                setDeclaration = this.schema.lookupSetDeclaration(name);
                if (setDeclaration != null) {
                    IOlapSchemaPermission permissions = getSchemaPermissionsWithoutPerspective();
                    if (permissions.isSetAuthorized(name)) {
                        return setDeclaration;
                    }
                    return null;
                }
            }
        }

        return setDeclaration;
    }

    public void addSessionSetDeclarationIfNotContained(OlapInstrLocationRange definitionRange,
                                                       String cube,
                                                       String name,
                                                       boolean sessionScoped,
                                                       boolean dynamicEvaluation,
                                                       String mdx,
                                                       OlapInstr formula,
                                                       @Nullable String displayFolder,
                                                       @Nullable String description) {
        OlapEngineSessionContext sessionContext = this.requestContext.getSessionContext();
        // The session context decides whether an entry with the same name already exists and
        // ignores the addition in that case.
        sessionContext.addSetDeclarationIfNotContained(definitionRange, schema, cube, name, sessionScoped, dynamicEvaluation, mdx, formula, displayFolder, description);
    }

    public void removeSessionSetDeclarations(List<String> names) {
        OlapEngineSessionContext sessionContext = this.requestContext.getSessionContext();
        sessionContext.removeSetDeclarations(schema, names);
    }

    public void addSessionCalcMemberIfNotContained(OlapInstrLocationRange errorLocation, OlapNameContext nameContext, OlapMember calcMember) {
        OlapEngineSessionContext sessionContext = this.requestContext.getSessionContext();
        sessionContext.addCalcMemberIfNotContained(errorLocation, nameContext, schema, calcMember);
    }

    public void removeSessionCalcMember(OlapNameContext nameContext, OlapEntityIdentifier id, @Nullable OlapCube cube) {
        OlapEngineSessionContext sessionContext = this.requestContext.getSessionContext();
        sessionContext.removeCalcMember(nameContext, id, schema, cube);
    }

    // ======================================================================
    // === MDX EXECUTION ACCESSORS
    // ======================================================================

    @Nullable
    public OlapResSlicer getSlicer() {
        return null;
    }

    /**
     * The schema's own manager. getCalcMemberManagerForLookup instead asks the session to combine
     * it with session-level calculated members.
     */
    public OlapCalculatedMemberManager getCalcMemberManager() {
        return this.schema.getCalcMemberManager();
    }

    public IOlapCalculatedMembers getCalcMemberManagerForLookup() {
        OlapEngineSessionContext sessionContext = this.getSessionContext();
        OlapSchemaCalculatedMemberManager calcMemberManager = this.schema.getCalcMemberManager();
        return sessionContext.getCalcMemberManagerForLookup(this.schema, calcMemberManager);
    }

    protected OlapMemberPropertyEvalContext createMemberPropertyEvalContext(OlapNameContext nameContext, IOlapDimensionsPermission permissions, String cubeName) {
        // Passes visualTotalMgr so member property evaluation can take the visual totals
        // registered on this statement into account.
        return new OlapMemberPropertyEvalContext(getLocale(), nameContext, permissions, cubeName, visualTotalMgr);
    }

    public boolean isVisualTotalsActive() {
        return visualTotalMgr.isActive();
    }

    public void addVisualTotalsCluster(OlapVisualTotalsCluster cluster) {
        // Empty clusters are dropped, so they never make visual totals active.
        if (!cluster.isEmpty()) {
            visualTotalMgr.add(cluster);
        }
    }

    @Nullable
    public List<OlapMember> getVisualMembers(OlapMember member) {
        // Returns null, not an empty list, when visual totals are inactive. Callers can therefore
        // tell "no visual totals" apart from "no visual members".
        if (isVisualTotalsActive()) {
            return visualTotalMgr.getVisualMembers(member);
        }
        return null;
    }

    // ======================================================================
    // === PERMISSIONS & FILTERS ACCESSORS
    // ======================================================================

    @Nullable
    public OlapMemberFilter getSchemaPermissionsDimensionFilter() {
        // Depends on getCube through getDimensionsPermissions. It may return null when the
        // permissions define no member filter.
        return getDimensionsPermissions().getMemberFilter();
    }

    @Nullable
    public OlapSlicerFilter getSlicerTupleFilter() {
        return null;
    }

    public OlapRoleDefaultCalcMembers getDefaultAsCalcMembersFromPermissions() {
        // Computed and cached by the statement cache manager, so repeated calls within one
        // statement reuse the same defaults.
        OlapRoleDefaultCalcMembers defaults = this.cacheManager.getDefaultAsCalcMembersFromPermissions();
        return defaults;
    }

    public OlapRoleDefaultMembers getDefaultsFromPermissions(@Nullable IOlapFactMeasureGroupManagerForEval measureGroup) {
        // Also cached by the statement cache manager. Per the annotation a null measure group is
        // allowed, and createNonEmptyBehaviorContext passes null.
        OlapRoleDefaultMembers defaults = this.cacheManager.getDefaultsFromPermissions(measureGroup);
        return defaults;
    }

    // ======================================================================
    // === OTHER ACCESSORS
    // ======================================================================

    @Nullable
    public Object getCachedObject(Object key) {
        // A generic per-statement cache in the statement cache manager. It returns null when the
        // key is absent.
        return cacheManager.getCachedObject(key);
    }

    public void addCachedObject(Object key, Object formatter) {
        cacheManager.addCachedObject(key, formatter);
    }

    /**
     * The flags are volatile so that worker threads see the change. adoptMdxExtraExecutionLOCK
     * copies cellsEvaluation into a derived context.
     */
    public void onCellsEvaluationStarted(boolean cellOrdinalOnly) {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis/cells: cells started");
        cellsEvaluation = true;
        cellsEvaluationWithOrdinalOnly = cellOrdinalOnly;
    }

    public void onCellsEvaluationDone() {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis/cells: cells completed");
        cellsEvaluation = false;
    }

    public boolean isCellsEvaluation() {
        return cellsEvaluation;
    }

    public CdXmlaCaller getXmlaCaller() {
        return requestContext.getXmlaCaller();
    }

    // ======================================================================
    // === INTERNAL ACCESSORS
    // ======================================================================

    public boolean isDebuggerProfilerActive() {
        // Presence of a listener is treated as the debugger/profiler being active.
        return instrExecListener != null;
    }

    public boolean isDrillthroughActive() {
        // No drillthrough at this level, so factPageAggregationHelper returns the no-drillthrough
        // helper.
        return false;
    }

    public N_FactPageAggregationHelper factPageAggregationHelper(GFContext context) {
        return N_NoDrillthroughContext.INSTANCE;
    }

    public boolean isPrepareExecutionMode() {
        return requestContext.isPrepareExecutionMode();
    }

    public boolean isMultiThreadCellProcessingOk() {
        // Recomputed on every call. It requires a multithreaded license, no attached listener and
        // no active drillthrough.
        return requestContext.isMultithreadedMdxQueryLicensed() && !isDebuggerProfilerActive() && !isDrillthroughActive();
    }

    public boolean isLambdaParallelProcessingOk() {
        // Returns the value fixed at construction, unlike isMultiThreadCellProcessingOk, which
        // re-evaluates each time.
        if (!lambdaParallelProcessingOk) return false;

        return true;
    }

    private boolean setupLambdaParallelProcessingOk() {
        // The PARALLEL_AXIS mode must be set first. Otherwise the result is false regardless of
        // license. With the mode set, the same three conditions as isMultiThreadCellProcessingOk
        // apply.
        if (!mdxEvalLambdaProcessingMode.has(OlapLambdaProcessingMode.PARALLEL_AXIS)) return false;

        boolean ok = requestContext.isMultithreadedMdxQueryLicensed() && !isDebuggerProfilerActive() && !isDrillthroughActive();
        return ok;
    }

    // ======================================================================
    // === OBJECT ACCESSORS
    // ======================================================================

    @Nullable
    public OlapFunction lookupFunction(String name) {
        // Function lookups go through the schema's function repository. They return null when no
        // function with that name exists.
        OlapSchemaFunctionRepository repository = getSchema().getFunctionRepository();
        return repository.lookupFunction(name);
    }

    @Nullable
    public OlapDeclaredFunction lookupDeclaredFunction(String name) {
        OlapSchemaFunctionRepository repository = getSchema().getFunctionRepository();
        return repository.lookupDeclaredFunction(name);
    }

    @Override
    public OlapNameContext getNameContext() {
        return requestContext.getNameContext();
    }

    public OlapBabylonService getBabylonService() {
        return requestContext.getBabylonService();
    }

    @Nullable
    public String definedCalcMemberUniqueName(MdxIdentifierExpression id, boolean isNameWithCube) {
        String definedUniqueName;

        // Null when the calcMemberDefinedUniqueName property is off. Otherwise it is the full
        // parsed identifier, or the asParsedString(1) form when the name carries a cube.
        if (!isCalcMemberDefinedUniqueName()) {
            definedUniqueName = null;
        }
        else if (!isNameWithCube) {
            definedUniqueName = id.asParsedString();
        }
        else {
            definedUniqueName = id.asParsedString(1);
        }
        return definedUniqueName;
    }

    public void setMeasureVectorPositions(OlapCellMeasureVectorsPositions measureVectorsPositions) {
        // Single assignment: a second call throws even when the same instance is passed again.
        synchronized (measureVectorsPositionsLOCK) {
            if (this.measureVectorsPositions != null) {
                throw new RuntimeException("internal error: inconsistent measures-vector evaluation");
            }
            this.measureVectorsPositions = measureVectorsPositions;
        }
    }

    public OlapCellMeasureVectorsPositions getMeasureVectorsPositions() {
        // Synchronized for visibility across threads. It returns null before
        // setMeasureVectorPositions has run.
        synchronized (measureVectorsPositionsLOCK) {
            return this.measureVectorsPositions;
        }
    }

    @Nullable
    public OlapSubSelectCube getSubSelectCube() {
        // Goes through getCube, so it throws here and returns null for any overridden cube that is
        // not a sub-select cube.
        OlapCube cube = getCube();
        if (cube instanceof OlapSubSelectCube) {
            return (OlapSubSelectCube) cube;
        }
        return null;
    }

    public S_MdxRequestContextRef getStaticClusterContextRef() {
        return this.clusterStaticContextRef;
    }

    public S_MdxRequestContextRef getDynamicClusterContextRef() {
        return this.clusterDynamicContextRef;
    }

    public S_MdxStatementRequestContextRef getClusterContextRef() {
        return this.clusterContextRef;
    }

    /**
     * A no-op at this level.
     */
    public void assertSlicerAndSubSelectEvaluated() {}

    public void addFilterByInfo(OlapTupleSet<? extends OlapTuple> res) {
        // Appends under the list's monitor, so concurrent adds are serialized.
        synchronized (this.filterByInfo) {
            this.filterByInfo.add(res);
        }
    }

    public List<OlapTupleSet<? extends OlapTuple>> getFilterByInfo() {
        synchronized (this.filterByInfo) {
            // Returns a snapshot copy, so callers can iterate it while other threads keep adding.
            return new ArrayList<>(this.filterByInfo);
        }
    }

    public void markForDrilldownStop() {
        // Written without synchronization, but the field is volatile, so readers on other threads
        // see it.
        this.markedForDrilldownStop = true;
    }

    public boolean isMarkedForDrilldownStop() {
        return markedForDrilldownStop;
    }

    public OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle() {
        return schema.getDefinitionFactory().getHierarchyUniqueNameStyle();
    }

    // ======================================================================
    // === GF INSTRUCTION TRACKING METHODS
    // ======================================================================

    public void onTupleAggregate(GFFactsEvalTuple tuple, OlapMeasureMember measure) {
        statistics.onTupleAggregate(tuple, measure);
    }

    public void onTupleAggregateSet(IOlapMembers iTuple, GFFactsEvalTuple tuple, OlapMeasureMember measure) {
        statistics.onTupleAggregateSet(iTuple, tuple, measure);
    }

    public OlapMdxStatementEvalStatistics getEvalStatistics() {
        return statistics;
    }

    public void mergeEvalStatisticsFrom(OlapMdxStatementExecutionContext from) {
        // Merging a context into itself is skipped.
        if (this == from) return;

        this.statistics.merge(from.statistics);
    }

    // ======================================================================
    // === FACTS ACCESSORS
    // ======================================================================

    public OlapFactMeasureGroupBaseManager resolveMeasureGroup(S_MeasureGroupRef measureGroupRef) {
        // Scans every regular cube of the schema and returns the first measure group that matches
        // the reference. It throws when none matches.
        for (OlapRegularCube cube : this.schema.getCubes()) {
            OlapFactMeasureGroupBaseManager measureGroup = cube.lookupMeasureGroup(measureGroupRef);
            if (measureGroup != null) {
                return measureGroup;
            }
        }
        throw new RuntimeException("internal error: schema [" + schema.getName() + "] missing measure group [" + measureGroupRef + "]");
    }

    // ======================================================================
    // === REQUEST SUB-CUBE ACCESSORS
    // ======================================================================

    public boolean hasEvaluatedSlicer() {
        // Both slicer checks answer true here, so the guard in getOrCreateFactsSubCube never fails
        // at this level.
        return true;
    }

    public boolean hasEvaluatedSlicerAndSubSelect() {
        return true;
    }

    public S_RequestSubCubeDef getOrCreateFactsSubCube(OlapSubCubeEntity entity) {
        if (!hasEvaluatedSlicerAndSubSelect()) {
            throw new RuntimeException("internal error: cannot use MDX eval() before the slicer and/or sub-select has been evaluated");
        }

        // The entity is converted with asClusterCube(null). Equal results share one request
        // sub-cube definition.
        S_FactSubCube subCube = entity.asClusterCube(null);
        TEST_GET_OR_CREATE_REQ_SUB_CUBES_COUNT++;
        // ConcurrentHashMap.computeIfAbsent runs createFactsSubCube at most once per key, so only
        // one cluster registration happens per distinct sub-cube, even when threads race.
        S_RequestSubCubeDef subCubeDef = reqSubCubes.computeIfAbsent(subCube, this::createFactsSubCube);
        return subCubeDef;
    }

    private S_RequestSubCubeDef createFactsSubCube(S_FactSubCube subCube) {
        // The reference is given the literal name "?".
        S_RequestSubCubeRef subCubeRef = new S_RequestSubCubeRef("?");
        S_RequestSubCubeDef subCubeDef = new S_RequestSubCubeDef(subCubeRef, subCube);
        S_MdxSessionContextRef sessionContextRef = this.getSessionContext().getClusterContextRef();
        S_MdxStatementRequestContextRef mdxStatementContextRef = this.getClusterContextRef();
        OlapEngineApplicationContext applicationContext = this.getApplicationContext();
        M_LocalCluster cluster = applicationContext.getCluster();
        // Registers the definition with the cluster under the session and statement cluster
        // references. This runs inside computeIfAbsent, so other callers for the same key wait
        // until it finishes.
        cluster.createRequestSubCube(sessionContextRef, mdxStatementContextRef, subCubeDef);
        TEST_CREATE_REQ_SUB_CUBES_COUNT++;
        return subCubeDef;
    }

    // ======================================================================
    // === PERFORMANCES ACCESSORS
    // ======================================================================

    public void onAxisStart() {
        // Paired with onAxisEnd. getAxisElapsedMS is simply the difference: a start at 1000 and an
        // end at 1250 gives 250.
        axisStartMS = System.currentTimeMillis();
    }

    public void onAxisEnd() {
        axisEndMS = System.currentTimeMillis();
    }

    public long getAxisElapsedMS() {
        // Returns 0 if neither bound was recorded. The result can be negative if onAxisStart ran
        // again after the last onAxisEnd.
        return axisEndMS - axisStartMS;
    }

    public int getMdxTimeoutS() {
        OlapEngineRequestContext context = getRequestContext();
        // The request timeout may be null. The executors turn it, or their own setting when it is
        // null, into the effective number of seconds.
        Integer requestTimeoutS = context.getMdxTimeoutS();
        OlapMdxExecutors executors = getMdxExecutors();
        int timeoutS = executors.getTimeoutS(requestTimeoutS);
        return timeoutS;
    }

    public int getInitialNonEmptyMaxRow() {
        // Reads the engine properties, not requestProperties, so statement annotations do not
        // affect this limit.
        OlapProperties props = requestContext.getOlapEngineProperties();
        return props.getInitialNonEmptyMaxRow();
    }

    public long getTotalElapsedMS() {
        return totalElapsedMS;
    }

    public void setTotalElapsedMS(long totalElapsedTimeMS) {
        this.totalElapsedMS = totalElapsedTimeMS;
    }

    // ======================================================================
    // === EXECUTORS ACCESSORS
    // ======================================================================

    public OlapMdxExecutors getMdxExecutors() {
        return requestContext.getMdxExecutors();
    }

    public OlapMdxExecutionPermit acquireMdxExecutionPermit() {
        // Only one permit can be held at a time. A second acquisition without a release throws.
        if (this.mdxExecutionPermit != null) {
            throw new RuntimeException("internal error: duplicated MDX execution permit");
        }

        OlapMdxExecutors executors = getMdxExecutors();
        OlapMdxExecutionPermit permit = executors.acquireExecutionPermit(this);
        // A cancelled permit is returned to the caller but not stored, so getMdxExecutionPermit
        // still throws afterwards, and a later acquire does not count as a duplicate.
        if (!permit.isCancelled()) {
            this.mdxExecutionPermit = permit;
        }

        return permit;
    }

    public void releaseMdxExecutionPermit(OlapMdxExecutionPermit permit) {
        OlapMdxExecutors executors = getMdxExecutors();
        // The field is cleared only after the executors' release returns. If that release throws,
        // the permit stays recorded.
        executors.releaseExecutionPermit(this, permit);
        this.mdxExecutionPermit = null;
    }

    /**
     * Records a permit obtained elsewhere without asking the executors. The duplicate and
     * cancellation rules are the same as for acquireMdxExecutionPermit.
     */
    public OlapMdxExecutionPermit acquireMdxExecutionPermitEx(OlapMdxExecutionPermit permit) {
        if (this.mdxExecutionPermit != null) {
            throw new RuntimeException("internal error: duplicated MDX execution permit");
        }

        if (!permit.isCancelled()) {
            this.mdxExecutionPermit = permit;
        }

        return permit;
    }

    public void releaseMdxExecutionPermitEx(OlapMdxExecutionPermit permit) {
        // Only clears the field. The argument is not compared or handed back to the executors.
        this.mdxExecutionPermit = null;
    }

    public OlapMdxExecutionPermit getMdxExecutionPermit() {
        // Callers must hold a permit. One set by adoptMdxExtraExecutionLOCK also counts.
        if (this.mdxExecutionPermit == null) {
            throw new RuntimeException("internal error: missing MDX execution permit");
        }
        return this.mdxExecutionPermit;
    }

    @Nullable
    public OlapMdxExtraExecutionLock acquireMdxExtraExecutionLock(OlapMdxExtraExecutorUsage usage) {
        // Extra execution needs a held permit, a multithreaded license and extra processing
        // enabled on the executors. Any missing condition gives null, and the caller carries on
        // without extra executors.
        if (this.mdxExecutionPermit == null) return null;

        if (!requestContext.isMultithreadedMdxQueryLicensed()) return null;

        if (!requestContext.getMdxExecutors().isExtraProcessingActivated()) return null;

        Object syncLOCK = assertLock(this.mtExtraExecutionLOCK.get());
        synchronized (syncLOCK) {
            // While a lock is outstanding, requests return null without touching the counter, so
            // only one extra executor is granted at a time.
            if (this.mtExtraExecutionLock != null) return null;

            switch (usage) {
                case CROSSJOIN:
                case ITERATOR: {
                    // Only CROSSJOIN and ITERATOR requests are counted. For example, after 10
                    // granted ITERATOR requests the 11th raises the count to 11, which exceeds 10,
                    // so it returns null. The count still rose, so every later counted request is
                    // refused too.
                    this.mtExtraExecutorCount++;
                    if (this.mtExtraExecutorCount > MT_EXTRA_EXECUTOR_COUNT_MAX) {
                        return null;
                    }
                    break;
                }
            }

            OlapLoggers.MDX_EVALUATION.debug("[mdx] creating extra. executor lock for statement context " + System.identityHashCode(this) + " request : " + getRequestContext().getRequestId().getClientUUID() + " " + getRequestContext().getRequestId().getRequestType() + " " + getRequestContext().getRequestId().getId());

            // Assigns and returns the same new lock under the monitor.
            // releaseMdxExtraExecutionLock must later receive exactly this instance.
            return (this.mtExtraExecutionLock = new OlapMdxExtraExecutionLock(this));
        }
    }

    public void releaseMdxExtraExecutionLock(OlapMdxExtraExecutionLock lock) {
        Object syncLOCK = assertLock(this.mtExtraExecutionLOCK.get());
        synchronized (syncLOCK) {
            // The slot is cleared before the identity check, so a mismatched release still frees
            // it and then throws.
            OlapMdxExtraExecutionLock prev = this.mtExtraExecutionLock;
            this.mtExtraExecutionLock = null;

            if (prev != lock) {
                throw new RuntimeException("internal error: inconsistent multi-threaded evaluation");
            }
        }
    }

    public void adoptMdxExtraExecutionLOCK(OlapMdxStatementExecutionContext other) {
        // Lets a derived context run under the parent's permit and monitor. The outstanding-lock
        // slot itself is not copied, and the counter is copied as a snapshot, so later increments
        // in either context do not reach the other.
        this.mdxExecutionPermit = other.mdxExecutionPermit;

        Object syncLOCK = assertLock(other.mtExtraExecutionLOCK.get());
        // Both contexts now synchronize on the same monitor object, so lock acquisitions and
        // releases in the two are serialized against each other.
        this.mtExtraExecutionLOCK.set(syncLOCK);
        this.cellsEvaluation = other.cellsEvaluation;
        this.mtExtraExecutorCount = other.mtExtraExecutorCount;
    }

    /**
     * Guards against an empty AtomicReference. The reference starts non-null and is only set from
     * another context's non-null value.
     */
    private static Object assertLock(Object lock) {
        if (lock == null) {
            throw new RuntimeException("internal error: missing lock");
        }
        return lock;
    }

    /**
     * Empty hooks at this level. Nothing here runs around parallel lambdas.
     */
    public void onParallelLambdaStarted() {  }

    public void onParallelLambdaCompleted() {  }

    // ======================================================================
    // === OTHER METHODS
    // ======================================================================

    public GFNode getOrCreateCalcMemberFormulaNode(GFCalcMemberEvalContext context,
                                                   OlapCalculatedMember calcMember) {

        GFNode node = calcMemberFormulaNodes.get(calcMember);
        // A fast path without locking. Two threads that both miss will each prepare and build a
        // tree.
        if (node != null) return node;

        OlapInstr<?> formula = calcMember.getFormula();
        OlapPreparedInstr<?> formulaInstr = formula.prepare(context.getPrepareContext());
        // The tree is built with the first caller's hasInstrExecListener setting, and later
        // callers reuse it whatever their own setting is.
        node = formulaInstr.buildGFTree(new GFNodeBuildContext(context.hasInstrExecListener()), true);
        // putIfAbsent keeps the first stored tree, and a racing caller's freshly built tree is
        // discarded, so every caller ends up with the same node.
        GFNode prev = calcMemberFormulaNodes.putIfAbsent(calcMember, node);

        if (prev != null) {
            return prev;
        }

        return node;
    }

    @Nullable
    public OlapSetEvaluation getEvaluatedStaticSetDeclaration(OlapEvaluationContext eContext,
                                                              OlapSetDeclaration setDeclaration) {

        // Only declarations marked isForSelect are accepted. Anything else is an internal error.
        if (!setDeclaration.isForSelect()) throw new RuntimeException("internal error : not a WITH STATIC SET [" + setDeclaration.getQualifiedSetName() + "]");

        // Lower-cased with the JVM default locale, so "MySet" and "myset" share one entry.
        String setNameLC = setDeclaration.getSetName().toLowerCase();

        // Null means this static set has not been evaluated in this statement yet.
        OlapSetEvaluation set = staticSets.get(setNameLC);
        return set;
    }

    public OlapSetEvaluation evaluateStaticSetDeclaration(OlapEvaluationContext eContext,
                                                          OlapSetDeclaration setDeclaration) {

        if (!setDeclaration.isForSelect()) throw new RuntimeException("internal error : not a WITH STATIC SET [" + setDeclaration.getQualifiedSetName() + "]");

        String setNameLC = setDeclaration.getSetName().toLowerCase();

        try {
            // Each call evaluates again and replaces any earlier entry for the same name. Callers
            // check getEvaluatedStaticSetDeclaration first to avoid re-evaluation.
            OlapTupleSet<? extends OlapTuple> set = setDeclaration.evaluate(eContext);
            OlapSetEvaluation eval = new OlapSetEvaluation(setDeclaration, set, null);
            this.staticSets.put(setNameLC, eval);

            return eval;
        }
        catch (RuntimeException ex) {
            OlapLoggers.MDX_EVALUATION.error("statement static set [" + setDeclaration.getQualifiedSetName() + "] evaluation error", ex);
            OlapSetEvaluation eval = new OlapSetEvaluation(setDeclaration, null, ex);
            this.staticSets.put(setNameLC, eval);

            return eval;
        }
    }

    @Nullable
    public OlapSetEvaluation getEvaluatedDynamicSetDeclaration(OlapEvaluationContext eContext,
                                                               OlapSetDeclaration setDeclaration) {

        // Unlike the static variant, there is no isForSelect check. The key is the lower-cased set
        // name.
        String setNameLC = setDeclaration.getSetName().toLowerCase();

        OlapSetEvaluation set = this.dynamicSets.get(setNameLC);
        return set;
    }

    public OlapSetEvaluation evaluateDynamicSetDeclaration(OlapEvaluationContext eContext,
                                                           OlapSetDeclaration setDeclaration) {

        String setNameLC = setDeclaration.getSetName().toLowerCase();

        try {
            // Each call re-evaluates with the given evaluation context and overwrites the stored
            // entry, so the map keeps the most recent evaluation per name.
            OlapTupleSet<? extends OlapTuple> set = setDeclaration.evaluate(eContext);
            OlapSetEvaluation eval = new OlapSetEvaluation(setDeclaration, set, null);
            this.dynamicSets.put(setNameLC, eval);

            return eval;
        }
        catch (RuntimeException ex) {
            // Failures are cached as an evaluation carrying the exception, as for static sets.
            OlapLoggers.MDX_EVALUATION.error("statement dynamic set [" + setDeclaration.getQualifiedSetName() + "] evaluation error", ex);
            OlapSetEvaluation eval = new OlapSetEvaluation(setDeclaration, null, ex);
            this.dynamicSets.put(setNameLC, eval);

            return eval;
        }
    }

    public S_NonEmptyBehaviorFactoryContext createNonEmptyBehaviorContext(OlapTupleDimensionality dimensionality) {
        // Without a slicer the slicer dimensionality is null. getSlicer always returns null at
        // this level.
        OlapResSlicer slicer = getSlicer();
        OlapTupleDimensionality slicerDimensionality = slicer != null ? slicer.getTupleDimensionality() : null;

        // Goes through getCube, so this method throws unless getCube is overridden.
        OlapSubSelectCube subSelect = getSubSelectCube();
        S_TupleDimensionality subSelectDimensionality = subSelect != null ? subSelect.getTupleDimensionality() : null;

        // Permission defaults are taken with no measure group, and only their hierarchies are
        // used.
        OlapRoleDefaultMembers defaults = getDefaultsFromPermissions(null);
        OlapTupleDimensionality defaultsNonAllDimensionality = setupDefaultsNonAllDimensionality(defaults);

        return new S_NonEmptyBehaviorFactoryContext(this, dimensionality, subSelectDimensionality, slicerDimensionality, defaultsNonAllDimensionality);
    }

    @Nullable
    private OlapTupleDimensionality setupDefaultsNonAllDimensionality(OlapRoleDefaultMembers defaults) {
        // Returns null, not an empty dimensionality, when the role defines no default members.
        if (defaults.isEmpty()) return null;

        OlapTupleDimensionality defaultsNonAllDimensionality = null;

        int size = defaults.size();
        for (int ii = 0; ii < size; ii++) {
            OlapHierarchy hierarchy = defaults.getHierarchy(ii);
            // Unions the hierarchies' dimensionalities. The first pass ORs with null. With
            // defaults on hierarchies A and B the result is B.or(A.or(null)).
            defaultsNonAllDimensionality = hierarchy.getTupleDimensionality().or(defaultsNonAllDimensionality);
        }

        return defaultsNonAllDimensionality;
    }

    @Nullable
    public String getColor(IMember member) {
        OlapSchemaColors colors = this.schema.getColors();
        // Delegates to the schema's color definitions. It may return null when the member has no
        // color.
        return colors.getColor(member);
    }

    // ======================================================================
    // === PROCESSING-CAPACITY ACCESS/ACCESSORS
    // ======================================================================

    public int getMaxSetMaterializeCount() {
        // The test flag FORCED_MAX_SIZE lifts this limit to Integer.MAX_VALUE. Otherwise the
        // executors' limit applies, with no request override (null).
        if (CdTestUtils.FORCED_MAX_SIZE) return Integer.MAX_VALUE;
        OlapMdxExecutors executors = getMdxExecutors();
        int colCountMax = executors.getMaterializedSetTupleCountMax(null);
        return colCountMax;
    }

    public boolean isForTidyEvaluation() {
        OlapEngineRequestContext rContext = getRequestContext();
        return rContext.isForTidyEvaluation();
    }

    public int getTidyMaxAxisMaterializeCount() {
        // Same test override as getMaxSetMaterializeCount, for the tidy axis limit.
        if (CdTestUtils.FORCED_MAX_SIZE) return Integer.MAX_VALUE;
        OlapMdxExecutors executors = getMdxExecutors();
        int colCountMax = executors.getTidyMaterializedAxisTupleCountMax(null);
        return colCountMax;
    }

    public int getInternalTupleListCount() {
        OlapEngineRequestContext context = getRequestContext();
        // Unlike the limits that pass null, this passes the request's own value, possibly null, so
        // the executors can combine it with their configured maximum.
        Integer requestInternalTupleListCount = context.getInternalTupleListCount();
        OlapMdxExecutors executors = getMdxExecutors();
        int rowCountMax = executors.getInternalTupleListCount(requestInternalTupleListCount);
        return rowCountMax;
    }

    public int getInternalTupleListCountCJ() {
        OlapEngineRequestContext context = getRequestContext();
        // The crossjoin counterpart, with its own request value and executor setting.
        Integer requestInternalTupleListCount = context.getInternalTupleListCountCJ();
        OlapMdxExecutors executors = getMdxExecutors();
        int rowCountMax = executors.getInternalTupleListCountCJ(requestInternalTupleListCount);
        return rowCountMax;
    }

    public int getTidyMaxRowCount() {
        OlapEngineRequestContext context = getRequestContext();
        // The request value may be null. The executors decide the effective tidy row cap.
        Integer requestRowCountMax = context.getTidyMaxRowCount();
        OlapMdxExecutors executors = getMdxExecutors();
        int rowCountMax = executors.getTidyRowCountMax(requestRowCountMax);
        return rowCountMax;
    }

    public int getTidyMaxColumnCount() {
        // Under the test flag the tidy column cap is the fixed 256000 rather than
        // Integer.MAX_VALUE.
        if (CdTestUtils.FORCED_MAX_SIZE) return 256000;
        OlapMdxExecutors executors = getMdxExecutors();
        int colCountMax = executors.getTidyColumnCountMax(null);
        return colCountMax;
    }

    public int getTidyMaxCellCount() {
        OlapMdxExecutors executors = getMdxExecutors();
        // None of the cell caps from here on has a request override or a test bypass. Each passes
        // null to the executors.
        int cellCountMax = executors.getTidyCellCountMax(null);
        return cellCountMax;
    }

    public int getTidyMaxCellCountNE() {
        OlapMdxExecutors executors = getMdxExecutors();
        int cellCountMax = executors.getTidyCellCountMaxNE(null);
        return cellCountMax;
    }

    public int getNeCjIndexCacheLimit() {
        OlapMdxExecutors executors = getMdxExecutors();
        // The NeCj settings that follow are read directly from the executors, with null meaning no
        // request override.
        int cellCountMax = executors.getNeCjIndexCacheLimit(null);
        return cellCountMax;
    }

    public int getNeCjThreadCount() {
        OlapMdxExecutors executors = getMdxExecutors();
        return executors.getNeCjThreadCount(null);
    }

    public int getNeCjMaxPreCalculated() {
        OlapMdxExecutors executors = getMdxExecutors();
        return executors.getNeCjMaxPreCalculated(null);
    }

    public int getNeCjMaxPreCalculatedTuples() {
        OlapMdxExecutors executors = getMdxExecutors();
        return executors.getNeCjMaxPreCalculatedTuples(null);
    }

    public boolean isNeCjAsyncActivated() {
        OlapMdxExecutors executors = getMdxExecutors();
        // Both NeCj activation switches are executor-wide and ignore request properties and
        // annotations.
        return executors.isNeCjAsyncActivated();
    }

    public boolean isNeCjParallelActivated() {
        OlapMdxExecutors executors = getMdxExecutors();
        return executors.isNeCjParallelActivated();
    }

}
