/*
 * Provides the base evaluation context for MDX expressions by wrapping one shared statement
 * execution context and delegating most questions to it: request identity, cancellation, locale,
 * schema, permissions, slicer, axes, functions and caches. Subclasses supply the cube and may
 * override hooks such as forbidden functions, usage text, kind, the GF context and parallel
 * forking. Entity lookup by MDX identifier tries user measures, calculated members, named sets and
 * then cube entities, in that order, as selected by a bit mask. Named sets are obtained through
 * the statement's set evaluation controller, which hands out tokens so a set is read from cache,
 * awaited, or evaluated. Filter cache managers and the calculated-member context are created
 * lazily, once per instance.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.bigbrother.IOlapBigBrotherMgr;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.cache.statement.OlapMemberFilterCacheManager;
import rallemex.iccube.olap.eval.cache.statement.OlapStatementCacheManager;
import rallemex.iccube.olap.eval.cache.statement.OlapTupleFilterCacheManager;
import rallemex.iccube.olap.eval.catmember.OlapRequestCategoryMemberManager;
import rallemex.iccube.olap.eval.catmember.OlapSessionCategoryMemberManager;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainTupleFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsCluster;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationToken;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationTokenKind;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.eval.subselect.dimension.OlapCurrentTupleFilter;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.OlapServerCancelledRequestException;
import rallemex.iccube.request.log.OlapRequestId;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * The lazy fields and the instruction stack are written without synchronization, so parallel
 * lambda work uses its own context from forkForParallelLambdaProcessing.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapEvaluationContext extends OlapInstrExecutionContext {
  /**
   * Shared by every context derived from the same statement: the copy constructor reuses this
   * reference, and parallel forks must point to this very instance.
   */
  protected final OlapMdxStatementExecutionContext statementExecutionContext;
  /**
   * Fixed at construction and copied by derived contexts; isAcceptingFunctionCall reads it to pick
   * between the normal and the sub-query forbidden-function sets.
   */
  private final boolean isInSubQuery;
  /**
   * Null until the first asCalcMemberContext call, which creates it; later calls reuse the same
   * instance.
   */
  protected OlapCalcMemberEvaluationContext calcMemberEvaluationContext;
  /**
   * Null until getMemberFilter first runs; it is then obtained from the statement cache manager
   * for this context and kept.
   */
  private OlapMemberFilterCacheManager memberFilterCacheManager;
  /**
   * Null until getTupleFilter first runs; it is then obtained from the statement cache manager for
   * this context and kept.
   */
  private OlapTupleFilterCacheManager tupleFilterCacheManager;

  /**
   * Only the top of the statement context's instruction stack is copied, so the new context starts
   * at the same current instruction without its deeper history.
   */
  protected OlapEvaluationContext(OlapMdxStatementExecutionContext statementExecutionContext, boolean isInSubQuery) {
    final OlapInstr<?> instr = statementExecutionContext.peekCurrentInstruction();
    if (instr != null) {
      pushCurrentInstruction(instr);
    }
    this.statementExecutionContext = statementExecutionContext;
    this.memberFilterCacheManager = null;
    this.tupleFilterCacheManager = null;
    this.calcMemberEvaluationContext = null;
    this.isInSubQuery = isInSubQuery;
  }

  /**
   * Shares the statement context and sub-query flag of the source context but not its filter cache
   * managers or calculated-member context. Because those managers are requested with this as
   * argument, each derived context gets its own.
   */
  protected OlapEvaluationContext(OlapEvaluationContext vcontext) {
    final OlapInstr<?> instr = vcontext.peekCurrentInstruction();
    if (instr != null) {
      pushCurrentInstruction(instr);
    }
    this.statementExecutionContext = vcontext.statementExecutionContext;
    this.memberFilterCacheManager = null;
    this.tupleFilterCacheManager = null;
    this.calcMemberEvaluationContext = null;
    this.isInSubQuery = vcontext.isInSubQuery;
  }

  /**
   * Order matters: the subclass first builds a bare fork, then the fork copies this context's
   * current instruction and checks that both share the same statement context and sub-query flag.
   */
  public OlapEvaluationContext forkForParallelLambdaProcessing() {
    final OlapEvaluationContext fork = doForkForParallelLambdaProcessing();
    fork.doSetupForParallelLambdaProcessing(this);

    return fork;
  }

  /**
   * Contexts that do not override this hook reject parallel lambda processing; the usage text in
   * the message tells which kind of context was asked.
   */
  protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
    throw new RuntimeException("internal error: inconsistent parallel lambda processing ( " + this.getUsage() + " )");
  }

  /**
   * The statement context is compared by identity, not equality, so a fork built on any other
   * statement context, or with a different sub-query flag, fails here before it is used.
   */
  protected void doSetupForParallelLambdaProcessing(OlapEvaluationContext from) {
    final OlapInstr<?> instr = from.peekCurrentInstruction();
    if (instr != null) {
      pushCurrentInstruction(instr);
    }
    if (statementExecutionContext != from.statementExecutionContext) {
      throw new RuntimeException("internal error: inconsistent parallel lambda processing setup");
    }
    if (isInSubQuery != from.isInSubQuery) {
      throw new RuntimeException("internal error: inconsistent parallel lambda processing setup");
    }
  }

  public CdXmlaCaller getXmlaCaller() {
    return statementExecutionContext.getXmlaCaller();
  }

  @Override
  public OlapRequestId getRequestId() {
    return statementExecutionContext.getRequestId();
  }

  @Override
  public boolean isCancelling() {
    return statementExecutionContext.isCancelling();
  }

  @Override
  public void assertNotCancelling(String message) {
    statementExecutionContext.assertNotCancelling(message);
  }

  /**
   * Empty in this base class; subclasses may return text that ends up in the internal error
   * messages of the fork and createGFContext.
   */
  @Override
  public String getUsage() {
    return "";
  }

  public boolean isForAuthExpression() {
    return false;
  }

  public OlapEvaluationContextKind getKind() {
    return OlapEvaluationContextKind.UNKNOWN;
  }

  public OlapMdxStatementExecutionContext getStatementExecutionContext() {
    return statementExecutionContext;
  }

  public void doNotUseResultCache() {
    statementExecutionContext.doNotUseResultCache();
  }

  public void markForDrilldownStop() {
    statementExecutionContext.markForDrilldownStop();
  }

  /**
   * The statement cache manager receives this context, so the filter it serves can depend on this
   * context; the result is stored so the lookup happens once.
   */
  protected OlapMemberFilterCacheManager getOrCreateMemberFilterCacheManager() {
    if (memberFilterCacheManager == null) {
      final OlapStatementCacheManager statementCacheManager =
          statementExecutionContext.getStatementCacheManager();
      memberFilterCacheManager = statementCacheManager.getOrCreateMemberFilterCacheManager(this);
    }
    return memberFilterCacheManager;
  }

  /**
   * Same lazy pattern as the member filter manager, for tuple filters.
   */
  protected OlapTupleFilterCacheManager getOrCreateTupleFilterCacheManager() {
    if (tupleFilterCacheManager == null) {
      final OlapStatementCacheManager statementCacheManager =
          statementExecutionContext.getStatementCacheManager();
      tupleFilterCacheManager = statementCacheManager.getOrCreateTupleFilterCacheManager(this);
    }
    return tupleFilterCacheManager;
  }

  @Override
  public Locale getLocale() {
    return statementExecutionContext.getLocale();
  }

  public Locale getLocaleForFormattingNumeric(Locale locale) {
    return statementExecutionContext.getLocaleForFormattingNumeric(locale);
  }

  public boolean isInSubQuery() {
    return isInSubQuery;
  }

  public boolean isCellPropertyRequested(OlapCellProperty property) {
    return false;
  }

  @Nullable
  @Override
  public OlapInstrExecListener getInstrExecListener() {
    return statementExecutionContext.getInstrExecListener();
  }

  public String getUserName() {
    return statementExecutionContext.getUserName();
  }

  public LocalDateTime getNowForRequest() {
    return statementExecutionContext.getNowForRequest();
  }

  public LocalDate getTodayForRequest() {
    return statementExecutionContext.getTodayForRequest();
  }

  public OlapEngineRequestContext getRequestContext() {
    return statementExecutionContext.getRequestContext();
  }

  public OlapProperties getRequestProperties() {
    return statementExecutionContext.getRequestProperties();
  }

  public OlapMemberPropertyManager getMemberPropertyManager() {
    return getSchema().getMemberPropertyManager();
  }

  public OlapSchema getSchema() {
    return statementExecutionContext.getSchema();
  }

  public IOlapSchemaPermission getSchemaPermissions() {
    return statementExecutionContext.getSchemaPermissions();
  }

  public IOlapSchemaPermission getSchemaPermissionsWithoutPerspective() {
    return statementExecutionContext.getSchemaPermissionsWithoutPerspective();
  }

  /**
   * Uses the perspective-aware schema permissions, restricted to the cube that this context's
   * subclass returns.
   */
  public IOlapDimensionsPermission getDimensionsPermissions() {
    return getSchemaPermissions()
        .getDimensionsPermissions(getCube());
  }

  /**
   * Same as above but from the permissions that ignore the perspective;
   * lookupCubeEntityByMdxIdentifier uses this variant.
   */
  public IOlapDimensionsPermission getDimensionsPermissionsWithoutPerspective() {
    return getSchemaPermissionsWithoutPerspective()
        .getDimensionsPermissions(getCube());
  }

  public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
    final IOlapDimensionsPermission permissions = getDimensionsPermissions();
    return permissions.getDimensionPermissions(dimension);
  }

  public IOlapDimensionPermission getDimensionPermissionsWithoutPerspective(OlapDimension dimension) {
    final IOlapDimensionsPermission permissions = getDimensionsPermissionsWithoutPerspective();
    return permissions.getDimensionPermissions(dimension);
  }

  public IOlapHierarchyPermission getHierarchyPermissions(OlapHierarchy hierarchy) {
    final IOlapDimensionPermission permissions = getDimensionPermissions(hierarchy.getDimension());
    return permissions.getHierarchyPermission(hierarchy);
  }

  public IOlapHierarchyPermission getHierarchyPermissionsWithoutPerspective(OlapHierarchy hierarchy) {
    final IOlapDimensionPermission permissions = getDimensionPermissionsWithoutPerspective(hierarchy.getDimension());
    return permissions.getHierarchyPermission(hierarchy);
  }

  public abstract OlapCube getCube();

  /**
   * Reads the name from the statement context's cube, which can differ from the cube a subclass
   * returns from getCube.
   */
  public String getUnderlyingCubeName(OlapNameContext nameContext) {
    return statementExecutionContext.getCube().getName(nameContext);
  }

  /**
   * On reuse, the cached context's instruction stack is cleared and only this context's current
   * instruction is pushed. Without that, it would still report an instruction left from an earlier
   * use. Callers share one instance, so two uses cannot overlap.
   */
  public OlapCalcMemberEvaluationContext asCalcMemberContext() {
    if (calcMemberEvaluationContext == null) {
      calcMemberEvaluationContext = new OlapCalcMemberEvaluationContext(this);
    } else {
      calcMemberEvaluationContext.clearCurrentInstruction();
      final OlapInstr<?> instr = peekCurrentInstruction();
      if (instr != null) {
        calcMemberEvaluationContext.pushCurrentInstruction(instr);
      }
    }
    return calcMemberEvaluationContext;
  }

  public OlapConstrainedEvaluationContext createConstrainedExecutionContext(OlapFunction function) {
    return new OlapConstrainedEvaluationContext(this, function);
  }

  @Nullable
  public OlapEntity lookupCurrent(String key) {
    return null;
  }

  @Nullable
  public OlapTupleSet lookupAsNamedSet(String identifier) {
    return null;
  }

  /**
   * The one-element array is an in/out slot: resolveCubeForLookupEntityByMdxIdentifier may replace
   * the identifier with one that has its cube prefix removed. The search then runs against the
   * resolved cube, using permissions without perspective plus the request and session
   * category-member hierarchies.
   */
  protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
    final OlapEntityIdentifier[] resolvedIdentifier = {identifier};

    final OlapCube resolvedCube = resolveCubeForLookupEntityByMdxIdentifier(resolvedIdentifier);

    final IOlapSchemaPermission schemaPermission = getSchemaPermissionsWithoutPerspective();
    final IOlapDimensionsPermission dimensionsPermission = schemaPermission.getDimensionsPermissions(resolvedCube);

    final OlapRequestCategoryMemberManager manager = this.getRequestCategoryMemberManager();
    final List<OlapHierarchy> requestHierarchies = manager.getAllCategoryMemberHierarchies(getSchema());

    final OlapSessionCategoryMemberManager sessionCategoryMemberManager = this.getSessionCategoryMemberManager();
    final List<OlapHierarchy> sessionHierarchies = sessionCategoryMemberManager.getAllCategoryMemberHierarchies(getSchema());

    final OlapNonScalarEntity entity = resolvedCube.lookupEntityByMdxIdentifier(
        getNameContext(),
        dimensionsPermission,
        requestHierarchies,
        sessionHierarchies,
        resolvedIdentifier[0]);

    return entity;
  }

  public OlapRequestCategoryMemberManager getRequestCategoryMemberManager() {
    return statementExecutionContext.getRequestCategoryMemberManager();
  }

  public OlapSessionCategoryMemberManager getSessionCategoryMemberManager() {
    return statementExecutionContext.getSessionCategoryMemberManager();
  }

  /**
   * Example: for [Sales].[Product].[All], if a cube named Sales is visible under the schema
   * permissions, the slot becomes [Product].[All] and that cube is returned. A single-part
   * identifier, a first part that is not a plain name (asName null), or an unknown cube name
   * leaves the slot unchanged and falls back to getCube().
   */
  protected OlapCube resolveCubeForLookupEntityByMdxIdentifier(OlapEntityIdentifier[] resolvedIdentifier) {
    final OlapEntityIdentifier identifier = resolvedIdentifier[0];
    if (identifier.getPartCount() > 1) {
      final OlapEntityIdentifierPart firstPart = identifier.getFirstPart();
      final String cubeName = firstPart.asName();
      if (cubeName != null) {
        final OlapSchema schema = this.getSchema();
        final IOlapSchemaPermission schemaPermission = this.getSchemaPermissions();
        final OlapNameContext nameContext = this.getNameContext();
        final OlapCube cube = schema.lookupCubeByName(schemaPermission, nameContext, cubeName);
        if (cube != null) {
          resolvedIdentifier[0] = identifier.subIdentifier(1);
          return cube;
        }
      }
    }
    return getCube();
  }

  /**
   * Checks whether the identifier starts with a dimension or hierarchy name, against this
   * context's cube and its perspective-aware permissions.
   */
  public boolean isDimensionOrHierarchyPrefix(OlapEntityIdentifier identifier) {
    final OlapCube cube = getCube();
    return cube.isDimensionOrHierarchyPrefix(getDimensionsPermissions(), getNameContext(), identifier);
  }

  /**
   * Returns OlapNullEntity.INSTANCE, never null, both when the statement has no calculated-member
   * manager and when no measure matches, so callers test isMdxNull.
   */
  public OlapNonScalarEntity lookupUserDefinedMeasureByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
    final OlapCalculatedMemberManager manager = statementExecutionContext.getCalcMemberManager();
    final OlapUserMeasureMember measure = manager == null
        ? null
        : manager.lookupUserMeasure(getNameContext(), identifier);
    return measure == null
        ? OlapNullEntity.INSTANCE
        : measure;
  }

  /**
   * The filter, possibly null, is passed straight to the manager, which decides which user
   * measures are returned.
   */
  public List<OlapUserMeasureMember> lookupUserDefinedMeasures(@Nullable OlapMemberFilter filter) {
    final OlapCalculatedMemberManager manager = statementExecutionContext.getCalcMemberManager();
    final List<OlapUserMeasureMember> measures = manager.lookupUserMeasures(filter);
    return measures;
  }

  /**
   * Uses the lookup manager rather than getCalcMemberManager; a missing manager or a missed name
   * both give the null entity.
   */
  public OlapNonScalarEntity lookupCalculatedMemberByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
    final IOlapCalculatedMembers manager = statementExecutionContext.getCalcMemberManagerForLookup();
    final OlapMember cmember = manager == null
        ? null
        : manager.lookupCalculatedMember(getNameContext(), identifier);
    return cmember == null
        ? OlapNullEntity.INSTANCE
        : cmember;
  }

  /**
   * With no lookup manager this is an empty list. Otherwise visibility goes through
   * getMemberFilter, which may create the member filter cache manager on first call.
   */
  public List<OlapMember> getAllCalculatedMembers() {
    final IOlapCalculatedMembers manager = statementExecutionContext.getCalcMemberManagerForLookup();
    if (manager == null) {
      return Collections.emptyList();
    }
    return manager.getVisibleCalculatedMembers(getMemberFilter());
  }

  public List<OlapDimension> getAllDimensions() {
    return statementExecutionContext.getAllDimensions();
  }

  public int getHierarchyCount() {
    return statementExecutionContext.getHierarchyCount();
  }

  @Nullable
  public OlapHierarchy getDefaultTimeHierarchy() {
    return statementExecutionContext.getDefaultTimeHierarchy();
  }

  public OlapNonScalarEntity lookupHierarchy(int position) {
    return statementExecutionContext.lookupHierarchy(position);
  }

  public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
    return statementExecutionContext.getMemberPropertyEvalContext();
  }

  @Nullable
  public OlapResSlicer getSlicer() {
    return statementExecutionContext.getSlicer();
  }

  public OlapTupleSet<OlapTuple> getAxis(int number) {
    return statementExecutionContext.getAxis(number);
  }

  @Nullable
  public OlapTupleSet<OlapTuple> getSubSelectAxis(int number) {
    return statementExecutionContext.getSubSelectAxis(number);
  }

  /**
   * Null when the statement has no slicer; otherwise the slicer's set for the slicer function.
   */
  @Nullable
  public OlapTupleSet<OlapTuple> getSlicerSet() {
    final OlapResSlicer slicer = getStatementExecutionContext().getSlicer();
    final OlapTupleSet<OlapTuple> slicerSet = slicer == null
        ? null
        : slicer.getForSlicerFunction();
    return slicerSet;
  }

  /**
   * Only declared sets are found here. A hit is served through the evaluation controller, so the
   * set is evaluated at most by the path the controller chooses; a miss gives the null entity.
   */
  public OlapNonScalarEntity lookupSetByMdxIdentifier(OlapEntityIdentifier identifier) {
    final OlapSetDeclaration setDeclaration = statementExecutionContext.lookupSetDeclaration(identifier);
    if (setDeclaration != null) {
      if (OlapLoggers.MDX_EVALUATION_SET.isDebugEnabled()) {
        OlapLoggers.MDX_EVALUATION_SET.debug("[set-evaluation] lookupSetByMdxIdentifier:" + identifier.asString() + " @" + identifier.debug() + " => " + setDeclaration.getSetName());
      }

      return this.getOrEvaluateSetDeclaration(setDeclaration);
    }
    return OlapNullEntity.INSTANCE;
  }

  private OlapTupleSet<? extends OlapTuple> getOrEvaluateSetDeclaration(OlapSetDeclaration set) {
    final OlapTupleSet<? extends OlapTuple> eval = safeGetOrEvaluateSetDeclaration(set);
    return eval;
  }

  /**
   * push and pop bracket the whole evaluation so the controller knows this context is working on
   * the set. pop runs in finally, so an exception or interruption still unwinds the controller's
   * state.
   */
  private OlapTupleSet<? extends OlapTuple> safeGetOrEvaluateSetDeclaration(OlapSetDeclaration set) {
    final OlapSetEvaluationController controller = this.statementExecutionContext.getSetEvaluationController();

    controller.push(this, set);
    try {
      return safeGetOrEvaluateSetDeclaration(controller, set);
    } finally {
      controller.pop(set);
    }
  }

  /**
   * The loop asks the controller for a token each round. AVAILABLE returns the stored result,
   * EVALUATING waits and asks again, and EVALUATE computes the set here. An InterruptedException
   * from the controller becomes a cancelled-request error, the controller is told about it, and
   * the error is thrown.
   */
  private OlapTupleSet<? extends OlapTuple> safeGetOrEvaluateSetDeclaration(
      OlapSetEvaluationController controller,
      OlapSetDeclaration set) {
    if (OlapLoggers.MDX_EVALUATION_SET.isDebugEnabled()) {
      OlapLoggers.MDX_EVALUATION_SET.debug("[set-evaluation] safeGetOrEvaluateSetDeclaration:" + set.getSetName() + " started");
    }
    try {
      for (; ; ) {
        final OlapSetEvaluationToken token = controller.getEvaluationToken(this, set);

        final OlapSetEvaluationTokenKind kind = token.getKind();
        if (OlapLoggers.MDX_EVALUATION_SET.isDebugEnabled()) {
          OlapLoggers.MDX_EVALUATION_SET.debug("[set-evaluation] safeGetOrEvaluateSetDeclaration:" + set.getSetName() + " [" + kind + "]");
        }
        switch (kind) {
          case AVAILABLE: {
            final OlapSetEvaluation eval = token.getEvaluation();
            // An AVAILABLE token must carry its evaluation; a missing one is treated as an
            // internal error rather than evaluated again.
            if (eval == null) {
              throw new RuntimeException("internal error: unexpected missing set evaluation [" + set.getQualifiedSetName() + "]");
            }
            return eval.getEval();
          }
          case EVALUATING: {
            // another evaluation is in progress: wait for it and retry
            controller.await(this, set);
            continue;
          }
          case EVALUATE: {
            final OlapSetEvaluation eval = controller.evaluate(this, set);
            return eval.getEval();
          }
          default: {
            throw new RuntimeException("internal error: unexpected token [" + kind + "]");
          }
        }
      }
    } catch (InterruptedException ex) {
      final RuntimeException error = new OlapServerCancelledRequestException("interrupted while accessing the set [" + set.getQualifiedSetName() + "]");
      controller.onEvaluationInterrupted(set, error);
      throw error;
    } finally {
      if (OlapLoggers.MDX_EVALUATION_SET.isDebugEnabled()) {
        OlapLoggers.MDX_EVALUATION_SET.debug("[set-evaluation] safeGetOrEvaluateSetDeclaration:" + set.getSetName() + " done");
      }
    }
  }

  /**
   * Only cubes allowed by the perspective-aware schema permissions are returned.
   */
  public Collection<OlapCube> getCubes() {
    return getSchema().getCubes(getSchemaPermissions());
  }

  /**
   * Each kind is selected when all of its constant's bits are set in lookup. The order gives
   * precedence: user measures shadow calculated members, which shadow named sets, which shadow
   * cube entities. Example: lookup = CALC_MEMBER | CUBE_ENTITY skips measures and sets, returns a
   * matching calculated member if any, else the cube entity, else the null entity.
   */
  public final OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext, int lookup, OlapEntityIdentifier identifier) {
    if ((lookup & OlapMdxEntityLookupKinds.USER_DEFINED_MEASURE) == OlapMdxEntityLookupKinds.USER_DEFINED_MEASURE) {
      final OlapNonScalarEntity entity = lookupUserDefinedMeasureByMdxIdentifier(nameContext, identifier);
      if (!entity.isMdxNull()) {
        return entity;
      }
    }
    if ((lookup & OlapMdxEntityLookupKinds.CALC_MEMBER) == OlapMdxEntityLookupKinds.CALC_MEMBER) {
      final OlapNonScalarEntity entity = lookupCalculatedMemberByMdxIdentifier(nameContext, identifier);
      if (!entity.isMdxNull()) {
        return entity;
      }
    }
    if ((lookup & OlapMdxEntityLookupKinds.SET) == OlapMdxEntityLookupKinds.SET) {
      final OlapNonScalarEntity entity = lookupSetByMdxIdentifier(identifier);
      if (!entity.isMdxNull()) {
        return entity;
      }
    }
    if ((lookup & OlapMdxEntityLookupKinds.CUBE_ENTITY) == OlapMdxEntityLookupKinds.CUBE_ENTITY) {
      final OlapNonScalarEntity entity = lookupCubeEntityByMdxIdentifier(nameContext, identifier);
      if (!entity.isMdxNull()) {
        return entity;
      }
    }
    return OlapNullEntity.INSTANCE;
  }

  /**
   * Resolved by the request context from the statement's schema, not through this context's cube
   * or schema permissions.
   */
  @Nullable
  public final OlapCube lookupCubeByMdxIdentifier(String name) {
    final OlapSchema schema = statementExecutionContext.getSchema();
    final OlapEngineRequestContext context = statementExecutionContext.getRequestContext();
    return context.getCubeByName(
        getNameContext(),
        schema,
        name);
  }

  /**
   * A null slicer gives null without asking for the hierarchy; otherwise the slicer decides, and
   * it may also return null.
   */
  @Nullable
  public final OlapMember getNullableCurrentMemberFromSlicer(
      OlapHierarchy hierarchy, @Nullable OlapResSlicer slicer) {
    final OlapMember current = slicer != null
        ? slicer.getMember(this, hierarchy)
        : null;
    return current;
  }

  /**
   * The text is parsed as a value expression, with a parsing context built from the compilation
   * properties, the compilation function repository and the schema's function repository snapshot.
   * The parsed tree is then compiled by the given compilation context.
   */
  protected OlapInstr<?> compileMdxExpression(
      OlapCompilationContext ccontext,
      String mdx,
      String mdxHash) throws IOException, CdMdxScannerException, MdxParserException {
    final MdxParsingContext pcontext =
        new MdxParsingContext(
            ccontext.getProperties(),
            ccontext.getFunctionRepository(),
            getSchema().getFunctionRepositorySnapshot());

    final MdxExpression expr = MdxParser.parseValueExpression(pcontext, mdx, mdxHash);
    return ccontext.compile(expr);
  }

  /**
   * A fresh compilation context is built from the request each call. The text must compile to an
   * identifier instruction; anything else, such as a function call or a literal, raises
   * MDX_IDENTIFIER_ERROR with the original text. An IOException from parsing is rethrown
   * unchecked.
   */
  public OlapEntityIdentifier compileIdentifier(String name) throws CdMdxScannerException, MdxParserException {
    try {
      final OlapEngineComponent olapEngine =
          getRequestContext().getOlapEngineComponent();
      final OlapModuleMethodsRepository moduleMethodsRepository =
          olapEngine.getModuleMethodsRepository();
      final OlapCompilationContext context =
          new OlapCompilationContext(
              getXmlaCaller(),
              getRequestContext().getMdxDefaultRequestedCellProperties(),
              getRequestProperties(),
              olapEngine.getFunctionRepository(),
              moduleMethodsRepository);
      final OlapInstr<?> instr = compileMdxExpression(context, name, "exec-?");
      if (!(instr instanceof OlapIdentifierInstr id)) {
        throw new OlapEvaluationException(
            this,
            OlapErrorCode.MDX_IDENTIFIER_ERROR,
            name);
      }
      return id.getId();
    } catch (IOException ex) {
      throw new RuntimeException(
          "IO Error!",
          ex);
    }
  }

  /**
   * Only dynamic category entities are checked; all other entities pass without any call.
   */
  public void assertEntityUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
    if (entity.isDynamicCategory()) {
      assertDynamicCategoryUsage(id, entity);
    }
  }

  /**
   * No-op in this base class, so dynamic categories are accepted unless a subclass adds checks.
   */
  public void assertDynamicCategoryUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
    // please OVERRIDE !
  }

  public void addVisualTotalsCluster(OlapVisualTotalsCluster cluster) {
    statementExecutionContext.addVisualTotalsCluster(cluster);
  }

  @Nullable
  public OlapMemberFilter getSchemaPermissionsMemberFilter() {
    return getDimensionsPermissions()
        .getMemberFilter();
  }

  @Nullable
  public OlapTupleFilter getSchemaPermissionsMemberTupleFilter() {
    return getDimensionsPermissions()
        .getMemberTupleFilter();
  }

  @Nullable
  public OlapSlicerFilter getSlicerTupleFilter() {
    return statementExecutionContext.getSlicerTupleFilter();
  }

  /**
   * In this class it returns the same filter as getSlicerTupleFilter; subclasses can serve a
   * different filter for set filtering.
   */
  @Nullable
  public OlapSlicerFilter getSlicerTupleFilterForSetFiltering() {
    return statementExecutionContext.getSlicerTupleFilter();
  }

  /**
   * The sub-select filter comes from the cube this context's subclass returns, and may be null.
   */
  @Nullable
  public OlapSubSelectTupleFilter getSubSelectTupleFilter() {
    final OlapCube cube = getCube();
    return cube.getSubSelectTupleFilter();
  }

  /**
   * Served by the lazily created cache manager, unlike getMemberTupleFilter, which returns the
   * permission tuple filter directly.
   */
  @Nullable
  public OlapMemberFilter getMemberFilter() {
    return getOrCreateMemberFilterCacheManager()
        .getFilter();
  }

  public OlapTupleFilter getMemberTupleFilter() {
    return getSchemaPermissionsMemberTupleFilter();
  }

  /**
   * Combines the permission member filter with the cube's sub-select filter; either part can be
   * null, and the result may be null.
   */
  @Nullable
  public OlapChainMemberFilter createChainMemberFilter() {
    return OlapChainMemberFilter.create(
        getSchemaPermissionsMemberFilter(),
        getSubSelectTupleFilter());
  }

  @Nullable
  public OlapTupleFilter getTupleFilter() {
    return getOrCreateTupleFilterCacheManager()
        .getFilter();
  }

  /**
   * Combines the permission tuple filter with the cube's sub-select filter; the result may be
   * null.
   */
  @Nullable
  public OlapChainTupleFilter createChainTupleFilter() {
    return OlapChainTupleFilter.create(
        getSchemaPermissionsMemberTupleFilter(),
        getSubSelectTupleFilter());
  }

  @Nullable
  public OlapChainTupleFilter createChainTupleFilterForExisting(@Nullable OlapCurrentTupleFilter currentTupleFilterForExisting) {
    return OlapChainTupleFilter.create(createCurrentTupleFilterForExisting(currentTupleFilterForExisting));
  }

  /**
   * Returns the argument unchanged here; subclasses can replace or extend the filter used for
   * Existing.
   */
  @Nullable
  protected OlapCurrentTupleFilter createCurrentTupleFilterForExisting(@Nullable OlapCurrentTupleFilter currentTupleFilterForExisting) {
    return currentTupleFilterForExisting;
  }

  public boolean isStatic() {
    return false;
  }

  public GFEvalTupleVisibility getEvalTupleVisibility() {
    return GFEvalTupleVisibility.DYNAMIC;
  }

  /**
   * Matches by exact class: a subclass of a forbidden function class is not found in the set. Both
   * sets are empty here, so the base context accepts every function.
   */
  public boolean isAcceptingFunctionCall(OlapFunction function) {
    if (!isInSubQuery()) {
      return !getForbiddenFunctions().contains(function.getClass());
    } else {
      return !getSubQueryForbiddenFunctions().contains(function.getClass());
    }
  }

  protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
    return Collections.emptySet();
  }

  protected Set<Class<? extends OlapFunction>> getSubQueryForbiddenFunctions() {
    return Collections.emptySet();
  }

  @Nullable
  public Object getStatementCachedObject(Object key) {
    return statementExecutionContext.getCachedObject(key);
  }

  public void addStatementCachedObject(Object key, Object formatter) {
    statementExecutionContext.addCachedObject(key, formatter);
  }

  public boolean isCellEvaluation() {
    return false;
  }

  @Nullable
  public OlapTuple getCellTupleForDrillthrough() {
    return null;
  }

  /**
   * Drillthrough counts as active only while evaluating a cell; this base class is never a cell
   * evaluation, so it always returns false here.
   */
  public boolean isDrillthroughActive() {
    if (!isCellEvaluation()) {
      return false;
    }
    return statementExecutionContext.isDrillthroughActive();
  }

  @Nullable
  public OlapFunction lookupFunction(String name) {
    return statementExecutionContext.lookupFunction(name);
  }

  @Nullable
  public OlapDeclaredFunction lookupDeclaredFunction(String name) {
    return statementExecutionContext.lookupDeclaredFunction(name);
  }

  /**
   * Same statement lookup as lookupFunction; declared functions are reached through
   * lookupDeclaredFunction instead.
   */
  @Nullable
  public OlapFunction lookupRegularFunction(String name) {
    return statementExecutionContext.lookupFunction(name);
  }

  @Override
  public OlapNameContext getNameContext() {
    return this.statementExecutionContext.getNameContext();
  }

  public int getTidyMaxAxisMaterializeCount() {
    return statementExecutionContext.getMaxSetMaterializeCount();
  }

  /**
   * Null unless the application permissions enable monitoring; only then is the manager taken from
   * the application context.
   */
  @Nullable
  public IOlapBigBrotherMgr getServerMonitoring() {
    if (getRequestContext().getApplicationPermissions().isBigBrotherEnabled()) {
      return getRequestContext().getApplicationContext().getBigBrotherMgr();
    }
    return null;
  }

  public OlapEngineSessionContext getSessionContext() {
    return statementExecutionContext.getSessionContext();
  }

  @Nullable
  public OlapIntrinsicMemberProperty getIntrinsicProperty(String name) {
    return getMemberPropertyManager().getIntrinsicProperty(name);
  }

  public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
    return getStatementExecutionContext().getTupleDimensionalityCache();
  }

  /**
   * Contexts that need GF evaluation must override this; the base version throws, naming the usage
   * and the concrete class.
   */
  public GFContext createGFContext() {
    throw new RuntimeException("internal error: missing GF context for : ( " + this.getUsage() + " ) - " + getClass().getName());
  }

  /**
   * Passes the reference, possibly null, to the statement context, which removes the matching
   * cluster context.
   */
  public void deleteMdxStatementContext(@Nullable S_MdxStatementRequestContextRef mdxStatementContextRef) {
    this.statementExecutionContext.deleteClusterContext(mdxStatementContextRef);
  }
}
