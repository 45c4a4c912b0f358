/*
 * Holds the mutable state that executing tree nodes read while evaluating an MDX request. That
 * state is a set of stacks: named sets, iterated tuples, tuple and mini-tuple evaluation frames,
 * declared function call frames, facts sub-cubes and cell measure positions, plus the current node
 * and instruction. Most queries are forwarded to the wrapped evaluation context or statement
 * context. Member lookups walk the mini-tuple frames first, then the tuple frames, then the
 * slicer, auto-exist and default members. Pushes and pops must pair, and several pops check that
 * they get back the exact token their push returned. A decorating constructor shares the stacks,
 * const function snapshots swap them out and back, and parallel lambda forks seed fresh stacks
 * from the parent.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdSingleItemList;
import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdErrorLocation;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdMutableInt;
import rallemex.common.utils.CdMutableRef;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultCalcMembers;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.iccube.cluster.master.facts.M_ClusterTupleAggregator;
import rallemex.iccube.cluster.node.context.N_FactPageAggregationHelper;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.exception.OlapFunctionError;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.bigbrother.IOlapBigBrotherMgr;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapFactlessCube;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.iccube.olap.eval.catmember.OlapRequestCategoryMemberManager;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapCalcMemberStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapFunctionStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFMiniTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.executors.lambda.GFEmptySetEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.executors.lambda.GFRawSetEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.executors.lambda.GFSetEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFStaticDeclaredFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleBuilder;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleBuilderFull;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsRollupSolver;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainTupleFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapConstDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsCluster;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;
import rallemex.iccube.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.select.OlapDeclaredFunctionCallFrame;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapIteratedTuple;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapStaticFunctionEvaluationContext;
import rallemex.iccube.olap.eval.subselect.dimension.OlapCurrentTupleFilter;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapExistHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Subclasses decide whether parallel lambda processing is accepted, whether the context counts as
 * a calculated member context and how a fork is created. By default the base class refuses
 * parallel processing, and an attempt to fork throws.
 */
public abstract class GFContext implements IOlapPrepareContext {
	protected final OlapMdxStatementExecutionContext sContext;
	private final OlapEvaluationContext evalContext;
	/**
	 * Named-set instructions pushed during preparation. lookupAsNamedSet searches them by name
	 * only after the evaluation context's own lookup fails.
	 */
	private final OlapStack<OlapAsNamedSetPreparedInstr> asNamedSets;
	/**
	 * A second named-set stack that holds already evaluated tuple sets, searched by
	 * lookupAsNamedSet_ with a case-insensitive name match.
	 */
	private final OlapStack<OlapTupleSet> asNamedSets_;
	private final OlapStack<S_RequestSubCubeDef> factsSubCubes;
	private final OlapStack<OlapIteratedTuple> iteratedTuples;
	/**
	 * One frame per evaluated tuple. The frames' tuples supply current members, and their
	 * calculated members feed cycle detection, current calculated member lookup and drillthrough.
	 */
	private final OlapStack<GFTupleEvaluationFrame> tupleEvaluationFrames;
	private final OlapStack<GFFactsEvalTuple> currentTupleForDrillthrough;
	private final OlapStack<OlapDeclaredFunctionCallFrame> declaredFunctionCallFrames;
	/**
	 * Limit read from the statement context. Reaching it while pushing a frame that carries a
	 * calculated member raises a calculated member stack overflow error.
	 */
	private final int tupleEvaluationFrameMaxSize;
	private final int declaredFunctionCallFramesMaxSize;
	/**
	 * Cell property values keyed first by property, then by cell measure vector position. The
	 * first value stored for a position is kept and later ones are ignored.
	 */
	private final Map<OlapCellProperty, Map<Integer, OlapCellPropertyValue>> cellPropertyValues;
	/**
	 * Measure vector positions. An entry of -1 marks an invalid position that is passed over when
	 * the current position is resolved.
	 */
	private final OlapStack<Integer> cellMeasureVectorPos;
	/**
	 * One snapshot per running const declared function, pushed when it starts and popped to
	 * restore the stacks when it completes.
	 */
	private final OlapStack<ConstDeclaredSnapshot> constFuncSnapshots;
	/**
	 * Prepared instruction references keyed by instruction. setReference refuses a second entry
	 * for the same instruction until clearReferences empties the map.
	 */
	private final Map<OlapInstr, OlapPreparedInstrRef> references;
	private OlapRoleDefaultCalcMembers resolvedDefaultsAsCalcMembers;
	private OlapRoleDefaultMembers resolvedDefaults;
	/**
	 * Counter raised by invalidateCurrentIteratedTupleUsage and lowered by
	 * validateCurrentIteratedTupleUsage. Any non-zero value makes iterated tuple and ordinal reads
	 * fail.
	 */
	private int currentIteratedTupleUsageValidity;
	/**
	 * While true, setupAggregationType records the aggregation type of the first non-null member
	 * it receives.
	 */
	private boolean setupAggregationTypeOn;
	@Nullable
	private OlapAggregationType aggregationType;
	@Nullable
	private OlapMember aggregationTypeMember;
	private OlapPreparedInstr currentInstruction;
	private GFNode currentNode;
	/**
	 * The current mini-tuple evaluator, or null. It is a single reference swapped by push and pop;
	 * the evaluator keeps its own frames.
	 */
	private GFMiniTupleEvaluator miniTupleEvaluators;
	private boolean statsFrozen;
	/**
	 * Volatile single slot, set by pushCurrentValue and cleared by popCurrentValue.
	 */
	private volatile OlapScalarEntity<?> currentValue;
	private boolean forZip;

	/**
	 * Builds a root context with empty stacks and reads both frame depth limits from the statement
	 * context.
	 */
	public GFContext(OlapEvaluationContext evalContext) {
		super();
		this.references = new HashMap<OlapInstr, OlapPreparedInstrRef>();
		this.sContext = evalContext.getStatementExecutionContext();
		this.evalContext = evalContext;
		this.asNamedSets = new OlapStack<OlapAsNamedSetPreparedInstr>();
		this.asNamedSets_ = new OlapStack<OlapTupleSet>();
		this.factsSubCubes = new OlapStack<S_RequestSubCubeDef>();
		this.iteratedTuples = new OlapStack<OlapIteratedTuple>();
		this.tupleEvaluationFrameMaxSize = this.sContext.getCalcMemberMaxEvaluationFrameStackSize();
		this.tupleEvaluationFrames = new OlapStack<GFTupleEvaluationFrame>();
		this.miniTupleEvaluators = null;
		this.declaredFunctionCallFramesMaxSize = this.sContext.getFunctionMaxEvaluationFrameStackSize();
		this.declaredFunctionCallFrames = new OlapStack<OlapDeclaredFunctionCallFrame>();
		this.cellPropertyValues = new HashMap<OlapCellProperty, Map<Integer, OlapCellPropertyValue>>();
		this.cellMeasureVectorPos = new OlapStack<Integer>();
		this.currentIteratedTupleUsageValidity = 0;
		this.setupAggregationTypeOn = false;
		this.aggregationType = null;
		this.aggregationTypeMember = null;
		this.constFuncSnapshots = new OlapStack<GFContext.ConstDeclaredSnapshot>();
		this.currentTupleForDrillthrough = new OlapStack<GFFactsEvalTuple>();
	}

	/**
	 * Wraps an existing context. All stacks, the cell property map and the mini-tuple evaluator
	 * are shared by reference, so a push through either context is seen by both. The usage counter
	 * and aggregation setup are copied as they stand at construction. The evaluation context
	 * switches to its calculated-member form, the reference map and drillthrough tuple stack start
	 * empty, and the current node and instruction are carried over so error locations keep
	 * pointing at the caller.
	 */
	protected GFContext(GFContext decorated) {
		super();
		this.references = new HashMap<OlapInstr, OlapPreparedInstrRef>();
		this.sContext = decorated.sContext;
		this.evalContext = decorated.getEvalContext().asCalcMemberContext();
		this.asNamedSets = decorated.asNamedSets;
		this.asNamedSets_ = decorated.asNamedSets_;
		this.factsSubCubes = decorated.factsSubCubes;
		this.iteratedTuples = decorated.iteratedTuples;
		this.tupleEvaluationFrames = decorated.tupleEvaluationFrames;
		this.miniTupleEvaluators = decorated.miniTupleEvaluators;
		this.declaredFunctionCallFrames = decorated.declaredFunctionCallFrames;
		this.tupleEvaluationFrameMaxSize = decorated.tupleEvaluationFrameMaxSize;
		this.declaredFunctionCallFramesMaxSize = decorated.declaredFunctionCallFramesMaxSize;
		this.cellPropertyValues = decorated.cellPropertyValues;
		this.cellMeasureVectorPos = decorated.cellMeasureVectorPos;
		this.currentIteratedTupleUsageValidity = decorated.currentIteratedTupleUsageValidity;
		this.setupAggregationTypeOn = decorated.setupAggregationTypeOn;
		this.aggregationType = decorated.aggregationType;
		this.aggregationTypeMember = decorated.aggregationTypeMember;
		this.constFuncSnapshots = decorated.constFuncSnapshots;
		this.currentTupleForDrillthrough = new OlapStack<GFFactsEvalTuple>();
		this.currentNode = decorated.peekCurrentNode();
		this.currentInstruction = decorated.peekCurrentInstruction();
	}

	public OlapMemberPropertyManager getMemberPropertyManager() {
		return this.evalContext.getMemberPropertyManager();
	}

	/**
	 * All three must agree before parallel processing is used: the evaluator, this context type
	 * (the base class says no) and the statement context.
	 */
	public final boolean isLambdaParallelProcessingEnabled(GFTupleEvaluator evaluator) {
		if ( !evaluator.isAcceptingParallelLambdaProcessing() ) {
			return false;
		}
		if ( !isAcceptingParallelLambdaProcessing() ) {
			return false;
		}

		boolean ok = this.sContext.isLambdaParallelProcessingOk();
		return ok;
	}

	protected boolean isAcceptingParallelLambdaProcessing() {
	    return false;
    }

	/**
	 * Forks the evaluation context first and lets the subclass build a context on it. It then
	 * copies stack contents and request-level state from this context into the fork.
	 */
	public GFContext forkForParallelLambdaProcessing() {
		OlapEvaluationContext evalContextF = this.evalContext.forkForParallelLambdaProcessing();

		GFContext fork = doForkForParallelLambdaProcessing(evalContextF);
		fork.doSetupForParallelLambdaProcessing(this, evalContextF);
		return fork;
	}

	protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
		throw new RuntimeException("internal error: inconsistent parallel lambda processing ( " + this.getClass() + " )");		
	}

	/**
	 * Seeds the fork's own stacks from the parent's and copies the prepared references, resolved
	 * defaults, usage counter, current instruction and node, and stats freeze flag. The mini-tuple
	 * evaluator, cell property state, aggregation capture, current value, zip flag and
	 * drillthrough tuples are not copied by this method.
	 */
	protected void doSetupForParallelLambdaProcessing(GFContext from, OlapEvaluationContext evalContextF) {
		// Rejects a subclass that built the fork on a different evaluation context than the one
		// forked here.
		if ( this.evalContext != evalContextF ) {
			throw new RuntimeException("internal error: inconsistent parallel lambda processing setup");
		}
				
		this.asNamedSets.setupForParallelLambdaProcessing(from.asNamedSets);
		this.asNamedSets_.setupForParallelLambdaProcessing(from.asNamedSets_);
		this.factsSubCubes.setupForParallelLambdaProcessing(from.factsSubCubes);
		this.iteratedTuples.setupForParallelLambdaProcessing(from.iteratedTuples);
		this.tupleEvaluationFrames.setupForParallelLambdaProcessing(from.tupleEvaluationFrames);		
		this.declaredFunctionCallFrames.setupForParallelLambdaProcessing(from.declaredFunctionCallFrames);
		this.constFuncSnapshots.setupForParallelLambdaProcessing(from.constFuncSnapshots);
		
		this.references.putAll(from.references);
		
		this.resolvedDefaultsAsCalcMembers = from.resolvedDefaultsAsCalcMembers;
		this.resolvedDefaults = from.resolvedDefaults;
		this.currentIteratedTupleUsageValidity = from.currentIteratedTupleUsageValidity;		
		this.currentInstruction = from.currentInstruction;
		this.currentNode = from.currentNode;
		this.statsFrozen = from.statsFrozen;
	}

	@Override
	public boolean isCancelling() {
		return this.sContext.isCancelling();
	}

	@Override
	public void assertNotCancelling(String message) {
		this.sContext.assertNotCancelling(message);
	}

	/**
	 * Picks the cube a static declared function runs against. Inside a SELECT it is the underlying
	 * cube of the current one. Otherwise it is the cube named on the function node, or else the
	 * only cube visible under the schema permissions. With zero or several visible cubes, a
	 * factless placeholder cube is used whose measures dimension throws
	 * STATIC_FUNCTION_MISSING_CUBE, so the error only appears if measures are touched.
	 */
	public GFStaticFunctionEvalContext asStaticFunctionContext(final GFStaticDeclaredFunctionCallNode functionNode) {
		// others
		OlapSchema schema = this.sContext.getSchema();

		// cube
		OlapCube cube;

		if ( functionNode.isInSelect() ) {
			// declared function
			OlapCube currentCube = this.evalContext.getCube();
			cube = currentCube.getUnderlying();
		} else {
			// function & calculated member
			String cubeName = functionNode.getCubeName();
			if ( cubeName != null ) {
				cube = this.evalContext.lookupCubeByMdxIdentifier(cubeName);
				// An unknown cube name fails at once with CUBE_UNKNOWN_FUNCTION, naming the
				// schema, the cube and the function.
				if ( cube == null ) {
					throw new OlapEvaluationException(this.getErrorLocation(), OlapErrorCode.CUBE_UNKNOWN_FUNCTION, schema.getName(), cubeName, functionNode.getFunctionName());
				}
			} else {
				IOlapSchemaPermission perms = this.getSchemaPermissions();
				List<OlapCube> cubes = schema.getCubes(perms);
				if ( cubes.size() == 1 ) {
					cube = cubes.get(0);
				} else {
					OlapInstrLocationRange locationRange = functionNode.getLocationRange();
					String prefix = "static function [" + functionNode.getFunctionName() + "] ";
					cube = new OlapFactlessCube(locationRange, prefix, schema) {
                        @Override
						public OlapMeasuresDimension getMeasuresDimension() {
							throw new OlapEvaluationException(GFContext.this.getErrorLocation(), OlapErrorCode.STATIC_FUNCTION_MISSING_CUBE, functionNode.getFunctionName());
						}
					};
				}
			}
		}

		// A separate statement context is built for the chosen cube. It adopts this statement's
		// extra execution lock so both run under the same lock.
		OlapMdxStatementWithCubeSelectExecutionContext statementContext = new OlapMdxStatementWithCubeSelectExecutionContext(this.sContext.getRequestContext(), this.sContext.getRequestContext().getOlapEngineProperties(), this.sContext.getAnnotations(), this.sContext.getInstrExecListener(), schema, cube, true);
		statementContext.adoptMdxExtraExecutionLOCK(this.sContext);
		
		OlapStaticFunctionEvaluationContext eContext = new OlapStaticFunctionEvaluationContext(statementContext, cube);

		return new GFStaticFunctionEvalContext(eContext);
	}

	//
	// CONST FUNCTION SNAPSHOTS
	//

	public GFContext onConstDeclaredFunctionStarted(OlapConstDeclaredFunction function) {
		// The snapshot constructor moves the current stacks aside and empties them, so the const
		// function body cannot see the caller's named sets, iterated tuples or frames. Each call
		// must be paired with onConstDeclaredFunctionCompleted.
		this.constFuncSnapshots.push(new ConstDeclaredSnapshot(this, function));

		return this;
	}

	public void onConstDeclaredFunctionCompleted() {
		// Pops the most recent snapshot and puts its stacks and mini-tuple evaluator back, undoing
		// the emptying done at start.
		ConstDeclaredSnapshot snapshot = this.constFuncSnapshots.pop();

		snapshot.restoreTo(this);
	}

	//
	//
	//

	@Override
	public String getUsage() {
		return this.evalContext.getUsage();
	}

	@Override
	public boolean isForAuthExpression() {
		return this.evalContext.isForAuthExpression();
	}

	@Override
	public boolean isForSubSelectExpression() {
		return this.evalContext.isInSubQuery();
	}

	@Override
	public boolean isForCellPropertyExpression() {
		return false;
	}

	@Override
	public int getInternalTupleListCount() {
		// Authorization expressions get no limit (Integer.MAX_VALUE); all other usages take the
		// count configured on the statement context.
		if ( isForAuthExpression() ) {
			return Integer.MAX_VALUE;
		}

		return this.sContext.getInternalTupleListCount();
	}

	@Override
	public int getInternalTupleListCountCJ() {
		// Same rule as getInternalTupleListCount, applied to the CJ count.
		if ( isForAuthExpression() ) {
			return Integer.MAX_VALUE;
		}

		return this.sContext.getInternalTupleListCountCJ();
	}

	@Nullable
	public ClassLoader getNativeFunctionsClassLoader() {
		return this.sContext.getNativeFunctionsClassLoader();
	}

	public GFEvalTupleVisibility getEvalTupleVisibility() {
		return this.evalContext.getEvalTupleVisibility();
	}

	public boolean hasInstrExecListener() {
		return getInstrExecListener() != null;
	}

	@Override
	@Nullable
	public OlapInstrExecListener getInstrExecListener() {
		return this.sContext.getInstrExecListener();
	}

	public void stopInstrExecListening(@Nullable GFNode iterableNode) {
		this.sContext.stopInstrExecListening(iterableNode);
	}

	public boolean isInstrExecListening() {
		return this.sContext.isInstrExecListening();
	}

	public void setInstrExecListening(boolean value) {
		this.sContext.setInstrExecListening(value);
	}

	public GFCalcMemberEvalContext asCalcMemberEvalContext() {
		return new GFCalcMemberEvalContext(this);
	}

	public OlapRoleDefaultCalcMembers getDefaultAsCalcMembersFromPermissions() {
		// Resolved lazily and cached for the life of this context. A null answer is not cached, so
		// the statement context is asked again on the next call.
		if ( this.resolvedDefaultsAsCalcMembers == null ) {
			this.resolvedDefaultsAsCalcMembers = this.sContext.getDefaultAsCalcMembersFromPermissions();
		}

		return this.resolvedDefaultsAsCalcMembers;
	}

	public OlapRoleDefaultMembers getDefaultsFromPermissions(@Nullable IOlapFactMeasureGroupManagerForEval measureGroup) {
		// Only the result that does not depend on a measure group is cached. A specific measure
		// group always goes back to the statement context.
		if ( measureGroup == null ) { // cached, measure group independent
			if ( this.resolvedDefaults == null ) {
				this.resolvedDefaults = this.sContext.getDefaultsFromPermissions(null);
			}

			return this.resolvedDefaults;
		} else {
			OlapRoleDefaultMembers defaults = this.sContext.getDefaultsFromPermissions(measureGroup);

			return defaults;
		}	
	}
	public void processTupleEvaluationFrames(OlapStack.Processor<GFTupleEvaluationFrame> processor) {
		// Skips the walk entirely when no frame has been pushed.
		if ( !this.tupleEvaluationFrames.isEmpty() ) {
			this.tupleEvaluationFrames.process(processor);
		}
	}

	public OlapEngineRequestContext getRequestContext() {
		return this.evalContext.getRequestContext();
	}

	public IOlapPrepareContext getPrepareContext() {
		return this;
	}

	@Override
	public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
		return this.evalContext.getMemberPropertyEvalContext();
	}

	public OlapEvaluationContext getEvalContext() {
		return this.evalContext;
	}

	public OlapMdxStatementExecutionContext getStatementExecutionContext() {
		return this.sContext;
	}

	@Override
	public void assertEntityUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
		this.evalContext.assertEntityUsage(id, entity);
	}

	@Override
	public String getUnderlyingCubeName(OlapNameContext nameContext) {
		return this.evalContext.getUnderlyingCubeName(nameContext);
	}

	@Override
	@Nullable
	public OlapEntity lookupCurrent(String key) {
		return this.evalContext.lookupCurrent(key);
	}

	@Override
	@Nullable
	public Object markAsNamedSet() {
		return this.asNamedSets.mark();
	}

	@Override
	public void pushAsNameSet(OlapAsNamedSetPreparedInstr instr) {
		this.asNamedSets.push(instr);
	}

	@Override
	public void resetAsNamedSetToMark(@Nullable Object mark) {
		this.asNamedSets.resetToMark((OlapAsNamedSetPreparedInstr) mark);
	}

	/**
	 * Tries the evaluation context first. If that finds nothing, it walks the prepared named-set
	 * stack for a case-insensitive name match, and the first match stops the walk. When neither
	 * finds the name, the result is the null entity rather than Java null.
	 */
	@Override
	public OlapNonScalarEntity lookupAsNamedSet(String identifier) {
		OlapTupleSet set = this.evalContext.lookupAsNamedSet(identifier);
		if ( set != null ) {
			return set;
		}

		// Starts at OlapNullEntity.INSTANCE so a miss needs no extra branch.
		final CdMutableRef<OlapNonScalarEntity> ref = new CdMutableRef<OlapNonScalarEntity>(OlapNullEntity.INSTANCE);
		this.asNamedSets.process(namedSet -> {			
			String setName = namedSet.getName();
			if ( identifier.equalsIgnoreCase(setName) ) {	
				ref.value = namedSet.asEntityForLookup();
				return false;
			}
			return true;
		});

		return ref.value;
	}

	//

	@Nullable
	public Object markAsNamedSet_() {
		return this.asNamedSets_.mark();
	}

	public void pushAsNameSet_(OlapTupleSet instr) {
		this.asNamedSets_.push(instr);
	}

	public void resetAsNamedSetToMark_(@Nullable Object mark) {
		this.asNamedSets_.resetToMark((OlapTupleSet) mark);
	}

	@Nullable
	public OlapTupleSet lookupAsNamedSet_(String identifier) {
		final CdMutableRef<OlapTupleSet> ref = new CdMutableRef<OlapTupleSet>();
		this.asNamedSets_.process(namedSet -> {			
			String setName = namedSet.getName();
			if ( identifier.equalsIgnoreCase(setName) ) {	
				ref.value = namedSet;
				return false;
			}
			return true;
		});

		return ref.value;
	}

	@Override
	public boolean isDimensionOrHierarchyPrefix(OlapEntityIdentifier id) {
		return this.evalContext.isDimensionOrHierarchyPrefix(id);
	}

	@Override
	@Nullable
	public OlapIntrinsicMemberProperty getIntrinsicProperty(String propertyName) {
		return this.evalContext.getIntrinsicProperty(propertyName);
	}

	@Override
	@Nullable
	public OlapDeclaredFunction lookupDeclaredFunction(String functionName) {
		return this.evalContext.lookupDeclaredFunction(functionName);
	}

	@Override
	@Nullable
	public OlapFunction lookupRegularFunction(String functionName) {
		return this.evalContext.lookupRegularFunction(functionName);
	}

	@Override
	@Nullable
	public OlapInstrLocationRange getErrorLocation() {
		// Prefers the current node's range, then the current instruction's, then the evaluation
		// context's, so errors point at the most specific code being run.
		if ( this.currentNode != null ) {
			OlapInstrLocationRange res = this.currentNode.getLocationRange();

			return res;
		}
		if ( this.currentInstruction != null ) {
			OlapInstrLocationRange res = this.currentInstruction.getLocationRange();
			return res;
		}
		
		OlapInstrLocationRange res = this.evalContext.getErrorLocation();
		return res;
	}

	@Override
	public IOlapEvaluationExceptionContext snapshotForError() {
		IOlapEvaluationExceptionContext snapshot = IOlapEvaluationExceptionContext.snapshotForError(this);

		return snapshot;
	}

	@Override
	public boolean isConstrained() {
		// This context always answers false. A wrapped evaluation context that claims to be
		// constrained is treated as an internal setup error.
		if ( this.evalContext.isConstrained() ) {
			throw new RuntimeException("internal error: inconsistent CONSTRAINED context setup");
		}

		return false;
	}

	@Override
	public <T> T onConstrainedViolation() {		
		// Always throws in this class; because of the generic return, callers can use it in
		// expression position.
		throw new RuntimeException("internal error: inconsistent CONSTRAINED context setup");
	}

	@Override
	public boolean isDimensionalityCheck() {
		return this.evalContext.isDimensionalityCheck();
	}

	public boolean isOnDemand() {
		return false;
	}

	public boolean isCellEvaluation() {
		return this.evalContext.isCellEvaluation();
	}

	@Override
	public boolean isAcceptingFunctionCall(OlapFunction function) {
		return this.evalContext.isAcceptingFunctionCall(function);
	}

	@Override
	public OlapProperties getRequestProperties() {
		return this.evalContext.getRequestProperties();
	}

	public Locale getOlapEngineLocale() {
		OlapEngineComponent component = this.evalContext.getRequestContext().getOlapEngineComponent();

		return component.getLocale();
	}

	@Override
	public Locale getLocale() {
		return this.evalContext.getLocale();
	}

	public Locale getLocaleForFormattingNumeric(Locale locale) {
		return this.evalContext.getLocaleForFormattingNumeric(locale);
	}

	public LocalDateTime getNowForRequest() {
		return this.evalContext.getNowForRequest();
	}

	public LocalDate getTodayForRequest() {
		return this.evalContext.getTodayForRequest();
	}

	public String getUserName() {
		return this.evalContext.getUserName();
	}

	@Override
	public OlapNameContext getNameContext() {
		return this.evalContext.getNameContext();
	}

	@Nullable
	public IOlapBigBrotherMgr getBigBrother() {
		return this.evalContext.getServerMonitoring();
	}

	public OlapRequestCategoryMemberManager getRequestCategoryMemberManager() {
		return this.evalContext.getRequestCategoryMemberManager();
	}

	public List<OlapDimension> getAllDimensions() {
		return this.evalContext.getAllDimensions();
	}

	public int getHierarchyCount() {
		return this.evalContext.getHierarchyCount();
	}

	@Nullable
	public OlapHierarchy getDefaultTimeHierarchy() {
		return this.evalContext.getDefaultTimeHierarchy();
	}

	public OlapTupleSet<OlapTuple> getAxis(int number) {
		return this.evalContext.getAxis(number);
	}

	@Nullable
	public OlapTupleSet<OlapTuple> getSubSelectAxis(int number) {

		return this.evalContext.getSubSelectAxis(number);
	}

	@Nullable
	public OlapTupleSet<OlapTuple> getSlicerSet() {
		return this.evalContext.getSlicerSet();
	}

	public OlapSchema getSchema() {
		return this.evalContext.getSchema();
	}

	public OlapCube getCube() {		
		return this.evalContext.getCube();
	}

	public String getUnderlyingCubeName() {		
		return this.evalContext.getUnderlyingCubeName(getNameContext());
	}

	public OlapEvalResultCellValue getCellValue() {
		throw new OlapEvaluationException(this, OlapErrorCode.CURRENT_CELL_VALUE_CONTEXT_ERROR);
	}

	@Override
	public OlapTupleDimensionalityCache getTupleDimensionalityCache() {		
		return this.evalContext.getTupleDimensionalityCache();
	}

	public IOlapSchemaPermission getSchemaPermissions() {
		return this.evalContext.getSchemaPermissions();
	}

	public IOlapSchemaPermission getSchemaPermissionsWithoutPerspective() {
		return this.evalContext.getSchemaPermissionsWithoutPerspective();
	}

	@Override
	public IOlapDimensionsPermission getDimensionsPermissions() {
		return this.evalContext.getDimensionsPermissions();
	}

	public IOlapHierarchyPermission getHierarchyPermissions(OlapHierarchy hierarchy) {
		return this.evalContext.getHierarchyPermissions(hierarchy);
	}

	public IOlapHierarchyPermission getHierarchyPermissionsWithoutPerspective(OlapHierarchy hierarchy) {
		return this.evalContext.getHierarchyPermissionsWithoutPerspective(hierarchy);
	}

	public OlapNonScalarEntity lookupHierarchy(int position) {
		return this.evalContext.lookupHierarchy(position);
	}

	@Override
	public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext, int lookup, OlapEntityIdentifier identifier) {
		// The lookup argument is not forwarded; every lookup uses OlapMdxEntityLookupKinds.ALL.
		return this.evalContext.lookupEntityByMdxIdentifier(nameContext, OlapMdxEntityLookupKinds.ALL, identifier);
	}

	public List<OlapUserMeasureMember> lookupUserDefinedMeasures(@Nullable OlapMemberFilter filter) {
		return this.evalContext.lookupUserDefinedMeasures(filter);
	}

	@Nullable
	public OlapFunction lookupFunction(String name) {
		return this.evalContext.lookupFunction(name);
	}

	//
	// DECLARED FUNCTIONS - ARGUMENTS
	//

	@Nullable
	public OlapEntity lookupDeclaredFunctionArgument(int index) {
		// Arguments come only from the frame that peek returns. Outside any declared function
		// call, the result is null.
		if ( !this.declaredFunctionCallFrames.isEmpty() ) {
			OlapDeclaredFunctionCallFrame frame = this.declaredFunctionCallFrames.peek();
			return frame.getDeclaredFunctionArgument(index);
		}

		return null;
	}

	public Object pushFunctionCallFrame(String function, @Nullable OlapEntity[] args) {
		// The frame is pushed before the depth check. Callers must keep the returned frame and
		// hand it to popFunctionCallFrame, which compares identities.
		OlapDeclaredFunctionCallFrame frame = new OlapDeclaredFunctionCallFrame(function, args);
		this.declaredFunctionCallFrames.push(frame);

		assertNoFunctionCycle(function);

		return frame;
	}

	public void popFunctionCallFrame(Object ref) {
		OlapDeclaredFunctionCallFrame frame = this.declaredFunctionCallFrames.pop();
		// A mismatch means the pushes and pops of declared function frames were not paired.
		if ( ref != frame ) {
			throw new RuntimeException("internal error: inconsistent declared function evaluation");
		}
	}

	private void assertNoFunctionCycle(String functionName) {
		// Fires when the depth reaches the limit. With a limit of 100, the push that brings the
		// stack to 100 frames throws.
		if ( this.declaredFunctionCallFrames.size() >= this.declaredFunctionCallFramesMaxSize ) {
			// too much evaluation frames, producing some XMLA error with some trace
			List<String> cycle = computeDeclaredFunctionCycle();
			String errMessage = createFunctionCycleErrorMessage(functionName, cycle);

			throw new OlapFunctionStackOverflowEvaluationException(this, cycle, errMessage);
		}
	}

	/**
	 * Collects function names in process order until a name repeats, then appends the repeated
	 * name and reverses the list. For frames visited as f, g, h, g, the list becomes f, g, h, g
	 * and then g, h, g, f. If no name repeats, every name is kept in process order and the list is
	 * not reversed.
	 */
	private List<String> computeDeclaredFunctionCycle() {
		final List<String> cycle = new ArrayList<String>();

		this.declaredFunctionCallFrames.process(frame -> {
			String function = frame.getFunctionName();
			if ( !cycle.contains(function) ) {
				cycle.add(function);
				return true;
			} else {
				cycle.add(function);
				Collections.reverse(cycle);

				return false;
			}
		});

		return cycle;
	}

	private static String createFunctionCycleErrorMessage(String functionName, List<String> cycle) {
		// Produces text such as "Function 'f' stack overflow (...) ( g h g f)", where each name is
		// preceded by one space.
		StringBuilder sb = new StringBuilder("Function '" + functionName + "' stack overflow (see icCube.functionMaxEvaluationFrameStackSize XMLA property) (");
		for ( String item : cycle ) {
			sb.append(" ").append(item);
		}
		sb.append(")");

		return sb.toString();
	}

	//
	// FILTERS
	//

	@Override
	@Nullable
	public OlapMemberFilter getMemberFilter() {
		return this.evalContext.getMemberFilter();
	}

	@Override
	@Nullable
	public OlapTupleFilter getMemberTupleFilter() {
		return this.evalContext.getMemberTupleFilter();
	}

	@Nullable
	public OlapTupleFilter getTupleFilter() {
		return this.evalContext.getTupleFilter();
	}

	@Nullable
	public OlapMemberFilter getSchemaPermissionsMemberFilter() {
		return this.evalContext.getSchemaPermissionsMemberFilter();
	}

	@Nullable
	public OlapSlicerFilter getSlicerTupleFilter() {
		return this.evalContext.getSlicerTupleFilter();
	}

	@Nullable
	public OlapSlicerFilter getSlicerTupleFilterForSetFiltering() {
		return this.evalContext.getSlicerTupleFilterForSetFiltering();
	}

	public List<OlapMember> getAllCalculatedMembers() {
		return this.evalContext.getAllCalculatedMembers();
	}

	//
	// MEMBERS
	//

	@Override
	@Nullable
	public OlapMember getNullableCurrentMember(OlapHierarchy hierarchy) {
		// Index 0 selects a single member. The cast assumes that index 0 never yields a set.
		return (OlapMember) getNullableCurrentMember(hierarchy, 0);
	}

	@Nullable
	public OlapNonScalarEntity getNullableCurrentMember(OlapHierarchy hierarchy, int index) {
		return _getOlapNonScalarEntity(hierarchy, index, true);
	}

	@Nullable
	public OlapNonScalarEntity getNullableContextMember(OlapHierarchy hierarchy, int index) {
		// Under a visual sub-select, members come from the full evaluation tuple, falling back to
		// a one-item list holding the default member. Index -1 asks for the single member and
		// fails with CONTEXT_MEMBER_MULTIPLE_MEMBERS if there are several. Any other index returns
		// null when it is out of range.
		if ( hasVisualSubselect() ) { // case of a VISUAL sub-select
			List<OlapMember> entities = getContextMembersList(hierarchy);
			if ( index == -1 ) {
				if ( entities.size() > 1 ) {
					throw new OlapEvaluationException(this, OlapErrorCode.CONTEXT_MEMBER_MULTIPLE_MEMBERS, hierarchy.getUniqueName(getNameContext()));
				}
				return entities.get(0);
			}
			return CdCollections.getSafe(entities, index, null);
		}

		return _getOlapNonScalarEntity(hierarchy, index, false);
	}

	/**
	 * Each source is consulted only when the previous one returned null. Auto-exist is tried only
	 * when useAutoExist is set and the hierarchy is not a base one, and its result may still be
	 * null. For attribute hierarchies, the base hierarchy is resolved recursively without
	 * auto-exist, and its member is mapped through getAttributeMember.
	 */
	private OlapNonScalarEntity _getOlapNonScalarEntity(OlapHierarchy hierarchy, int index, boolean useAutoExist) {
		// lookup order: mini tuple evaluation stack, evaluation stack, slicer,
		// auto-exist (optional), base hierarchy for attribute hierarchies, default member

		// current entity (mini tuple evaluation stack)
		OlapNonScalarEntity cEntity = getNullableCurrentEntityFromMiniEvaluationStack(hierarchy, index);

		if ( cEntity != null ) {
			return cEntity;
		}

		// current entity (evaluation stack)
		cEntity = getNullableCurrentEntityFromEvaluationStack(hierarchy, index);
		if ( cEntity != null ) {
			return cEntity;
		}

		// evaluation context - try from slicer
		OlapResSlicer slicer = this.evalContext.getSlicer();

		// evaluation context - try from slicer/subselect
		OlapMember cMember = this.evalContext.getNullableCurrentMemberFromSlicer(hierarchy, slicer);
		if ( cMember != null ) {
			return cMember;
		}

		// case of a non-base hierarchy
		if ( useAutoExist && !hierarchy.isBase() ) {
			// auto-exist
			cMember = getAutoExistMember(hierarchy);
		}

		// try the current member of the base hierarchy (to support attribute hierarchies)
		if ( cMember == null ) {
			if ( hierarchy.isAttributeHierarchy() ) {
				cEntity = _getOlapNonScalarEntity(hierarchy.getDimension().getBaseHierarchy(), index, false);
				if ( cEntity instanceof OlapMember ) {
					cMember = ((OlapMember) cEntity).getAttributeMember(hierarchy);
				}
			}
		}

		// default member
		if ( cMember == null ) {
			cMember = getNullableDefaultMember(hierarchy);
		}
		return cMember;
	}

	private OlapMember getNullableDefaultMember(OlapHierarchy hierarchy) {
		return hierarchy.getNullableDefaultMember(getMemberFilter());
	}

	private boolean hasVisualSubselect() {
		return this.sContext.getSubSelectCube() != null &&
			this.sContext.getSubSelectCube().isVisual();
	}

	public OlapNonScalarEntity getDeclaredMembers(OlapHierarchy hierarchy) {
		// Uses no default fallback, so an empty context gives an empty set.
		List<OlapMember> members = _getContextMembers(hierarchy, false);
		return OlapSetFactory.instance(members);
	}

	public OlapNonScalarEntity getContextMembers(OlapHierarchy hierarchy) {
		List<OlapMember> members = getContextMembersList(hierarchy);
		return OlapSetFactory.instance(members);
	}

	public List<OlapMember> getContextMembersList(OlapHierarchy hierarchy) {

		return _getContextMembers(hierarchy, true);
	}

	/**
	 * Builds a full evaluation tuple from the current state and reads this hierarchy's members
	 * from it. When defaults are requested, an empty result becomes a one-item list holding the
	 * default member, which may itself be null.
	 */
	public List<OlapMember> _getContextMembers(OlapHierarchy hierarchy, boolean withDefaults) {
		GFEvalTupleBuilder builder = new GFEvalTupleBuilderFull(this);
		GFEvalTuple evalTuple = builder.build(true);

		List<OlapMember> members = evalTuple.getContextMembers(getMemberFilter(), hierarchy);

		return withDefaults && members.isEmpty() ? new CdSingleItemList<OlapMember>(getNullableDefaultMember(hierarchy)) : members;
	}

	@Nullable
	private OlapNonScalarEntity getNullableCurrentEntityFromMiniEvaluationStack(OlapHierarchy hierarchy, int index) {
		final OlapNonScalarEntity[] cMember = new OlapNonScalarEntity[1];
		processMiniTupleEvaluationFrames(item -> {
			OlapNonScalarEntity member = index == -1 ? item.getMembers(hierarchy) : item.getMember(hierarchy, index);
			if ( member != null ) {
				cMember[0] = member;
				return false;
			}
			return true;
		});

		return cMember[0];
	}

	@Nullable
	private OlapNonScalarEntity getNullableCurrentEntityFromEvaluationStack(OlapHierarchy hierarchy, int index) {
		final OlapNonScalarEntity[] cMember = new OlapNonScalarEntity[1];
		this.tupleEvaluationFrames.process(item -> {
			OlapNonScalarEntity member = index == -1 ? item.tuple().getMembers(hierarchy) : item.tuple().getMember(hierarchy, index);
			if ( member != null ) {
				cMember[0] = member;
				return false;
			}
			return true;
		});

		return cMember[0];
	}

	@Nullable
	private OlapMember getAutoExistMember(OlapHierarchy hierarchy) {

		OlapHierarchy baseHierarchy = hierarchy.getDimension().getFactIndexingHierarchy();

		OlapMember baseHierarchyMember = getNullableCurrentMemberFromEvaluationStack_autoExist(baseHierarchy);

		if ( baseHierarchyMember == null ) {
			OlapResSlicer slicer = this.evalContext.getSlicer();

			// evaluation context - auto-exist on slicer
			baseHierarchyMember = this.evalContext.getNullableCurrentMemberFromSlicer(baseHierarchy, slicer);
		}

		if ( baseHierarchyMember != null && hierarchy.isAttributeHierarchy() ) {
			return baseHierarchyMember.getAttributeMember(hierarchy);
		}

		// otherwise ask to "auto-exist" resolver
		// NOTE: auto-exist here is not always "base" one

		OlapTuple forExist = getNullableCurrentTupleFromEvaluationStack_autoExist(hierarchy.getDimension());

		OlapMember current = OlapExistHelper.autoExists(getNameContext(), baseHierarchyMember, hierarchy, forExist);
		return current;
	}

	private void processMiniTupleEvaluationFrames(OlapStack.Processor<GFMiniTupleEvaluationFrame> processor) {
		if ( this.miniTupleEvaluators == null ) {
			return;
		}

		this.miniTupleEvaluators.processMiniTupleEvaluationFrames(processor);
	}

	@Nullable
	private OlapMember getNullableCurrentMemberFromEvaluationStack_autoExist(OlapHierarchy hierarchy) {
		final OlapMember[] cMember = new OlapMember[1];
		processMiniTupleEvaluationFrames(item -> {
			OlapMember member = item.getMember(hierarchy);
			if ( member != null ) {
				cMember[0] = member;
				return false;
			}

			return true;
		});
		if ( cMember[0] != null ) {
			return cMember[0];
		}

		this.tupleEvaluationFrames.process(item -> {
			OlapMember member = item.tuple().getMember(hierarchy);
			if ( member != null ) {
				cMember[0] = member;
				return false;
			}

			return true;
		});

		return cMember[0];
	}

	@Nullable
	private OlapTuple getNullableCurrentTupleFromEvaluationStack_autoExist(OlapDimension dimension) {
		OlapBitSet dimensionality = new OlapBitSet();
		List<OlapMember> cMembers = new ArrayList<OlapMember>();

		processMiniTupleEvaluationFrames(item -> {

			for ( int ii = 0; ii < item.getMemberCount_(); ii++ ) {
				OlapMember member = item.getMember_(ii);

				if ( member.getDimension().equals(dimension) ) {
					OlapHierarchy hierarchy = member.getHierarchy();
					int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
					if ( !dimensionality.get(hierarchyIdx) ) {
						dimensionality.set(hierarchyIdx);
						cMembers.add(member);
					}
				}
			}

			return true;
		});

		this.tupleEvaluationFrames.process(item -> {
			OlapTuple tuple = item.tuple();

			for ( int ii = 0; ii < tuple.getMemberCount(); ii++ ) {
				OlapMember member = tuple.getMember(ii);

				if ( member.getDimension().equals(dimension) ) {
					OlapHierarchy hierarchy = member.getHierarchy();
					int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
					if ( !dimensionality.get(hierarchyIdx) ) {
						dimensionality.set(hierarchyIdx);
						cMembers.add(member);
					}
				}
			}

			return true;
		});

		if ( cMembers.isEmpty() ) {
			return null;
		}

		if ( cMembers.size() == 1 ) {
			return cMembers.get(0);
		}

		// Two or more members are combined into a new tuple through the statement's dimensionality
		// cache.
		return OlapTupleFactory.instance(this, getTupleDimensionalityCache(), null, cMembers);
	}

	public void assertDimensionality(OlapTuple left, OlapTuple right) {
		OlapTupleDimensionalityHelper.assertDimensionality(this.evalContext, left, right);
	}

	//
	//
	//

	public void addVisualTotalsCluster(OlapVisualTotalsCluster cluster) {
		this.evalContext.addVisualTotalsCluster(cluster);
	}

	public void doNotUseResultCache() {
		this.evalContext.doNotUseResultCache();
	}

	public void markForDrilldownStop() {
		this.evalContext.markForDrilldownStop();
	}

	public OlapEntityIdentifier compileIdentifier(String name) throws CdMdxScannerException, MdxParserException {
		return this.evalContext.compileIdentifier(name);
	}

	@Nullable("if the property cannot be found")
	public OlapScalarEntity evalPropertyValue(OlapMember member, String propName, boolean typed) {
		// 1. intrinsic property?
		OlapIntrinsicMemberProperty intrinsicProperty = OlapIntrinsicMemberProperties.getIntrinsicProperty(propName);
		if ( intrinsicProperty == null ) {
			// 2. user-defined property?
			if ( member.hasUserDefinedProperty(propName) ) {
				OlapMemberFilter memberFilter = getMemberFilter();
				OlapScalarEntity res = member.getPropertyValue(memberFilter, propName);
				if ( res == null ) {
					return OlapEmptyEntity.INSTANCE;
				}
				return typed ? res : new OlapStringEntity<>(res.asString());
			} else {
				return null;
			}
		} else {
			OlapScalarEntity value = intrinsicProperty.eval(this.evalContext.getMemberPropertyEvalContext(), member);
			if ( typed || value instanceof OlapAbstractStringEntity ) {
				return value;
			} else {
				if ( value.isMdxNull() ) {
					return new OlapStringEntity<>("");
				} else {
					return new OlapStringEntity<>(value.asString());
				}
			}
		}
	}

	//
	//
	//

	public OlapTuple completeTupleForElementValue(OlapTuple tuple) {
		final List<OlapMember> members = new ArrayList<OlapMember>();
		final OlapBitSet membersDim = new OlapBitSet();

		// current facts tuple
		for ( int ii = 0; ii < tuple.getMemberCount(); ii++ ) {
			OlapMember member = tuple.getMember(ii);
			OlapHierarchy hierarchy = member.getHierarchy();

			members.add(member);
			membersDim.set(hierarchy.getTupleDimensionalityIndex());
		}

		// fill missing dimensionality (mini-tuple and facts evaluation stacks)
		processMiniTupleEvaluationFrames(item -> {
			for ( int ii = 0; ii < item.getMemberCount_(); ii++ ) {
				OlapMember stackMember = item.getMember_(ii);
				OlapHierarchy stackMemberHierarchy = stackMember.getHierarchy();

				completeWithStackMember(members, membersDim, item, stackMember, stackMemberHierarchy);
			}

			return true;
		});

		this.tupleEvaluationFrames.process(item -> {
			OlapTuple stackTuple = item.tuple();
			for ( int ii = 0; ii < stackTuple.getMemberCount(); ii++ ) {
				OlapMember stackMember = stackTuple.getMember(ii);
				OlapHierarchy stackMemberHierarchy = stackMember.getHierarchy();

				completeWithStackMember(members, membersDim, stackTuple, stackMember, stackMemberHierarchy);
			}

			return true;
		});

		OlapTuple completed = OlapTupleFactory.instance(this, this.sContext.getTupleDimensionalityCache(), null, members);
		return completed;
	}

	@Nullable
	public OlapTuple completeTupleForExisting() {
		final List<OlapMember> members = new ArrayList<OlapMember>();
		final OlapBitSet membersDim = new OlapBitSet();

		// fill existing (mini-tuple evaluation stack)
		processMiniTupleEvaluationFrames(item -> {
			for ( int ii = 0; ii < item.getMemberCount_(); ii++ ) {
				OlapMember stackMember = item.getMember_(ii);
				OlapHierarchy stackMemberHierarchy = stackMember.getHierarchy();

				completeWithStackMember(members, membersDim, item, stackMember, stackMemberHierarchy);
			}

			return true;
		});

		// fill existing (facts evaluation stack)
		this.tupleEvaluationFrames.process(item -> {
			OlapTuple stackTuple = item.tuple();
			for ( int ii = 0; ii < stackTuple.getMemberCount(); ii++ ) {
				OlapMember stackMember = stackTuple.getMember(ii);
				OlapHierarchy stackMemberHierarchy = stackMember.getHierarchy();

				completeWithStackMember(members, membersDim, stackTuple, stackMember, stackMemberHierarchy);
			}

			return true;
		});

		OlapTuple completed = OlapTupleFactory.instance(this, this.sContext.getTupleDimensionalityCache(), null, members);
		return completed;
	}

	public void setCellMeasure(OlapMember cellMeasure) {
		// default implementation is empty
	}

	public void setCellPropertyValueForCalcMember(OlapMember member) {
		OlapCellProperties properties = member.getCellProperties();
		// A member without cell properties leaves the stored values untouched.
		if ( properties != null ) {
			List<OlapCellPropertyValue> propertyValues = properties.getCellPropertyValues();
			setCellPropertyValues(propertyValues);
		}
	}

	/**
	 * Stores each value under its property and the current measure vector position, skipping
	 * values flagged as ignored for calculated member setup. Existing entries are kept: if two
	 * calculated members set the same property at position 2, the first one's value stays.
	 */
	private void setCellPropertyValues(List<OlapCellPropertyValue> propertyValues) {
		if ( propertyValues == null ) {
			return;
		}

		for ( int idx = 0; idx < propertyValues.size(); idx++ ) {
			OlapCellPropertyValue propertyValue = propertyValues.get(idx);
			if ( propertyValue.isIgnoredForCalcMemberPropsSetup() ) {
				continue;
			}
			OlapCellProperty property = propertyValue.getProperty();
			Map<Integer, OlapCellPropertyValue> values = this.cellPropertyValues.computeIfAbsent(property, k -> new HashMap<>());

			int pos = cellMeasureVectorPos();
			if ( !values.containsKey(pos) ) {
				values.put(pos, propertyValue);
			}
		}
	}

	@Nullable
	public OlapCellPropertyValue getCellPropertyValueForCalcMember(OlapCellProperty property, int cellMeasureVectorPos) {
		Map<Integer, OlapCellPropertyValue> values = this.cellPropertyValues.get(property);
		if ( values == null ) {
			return null;
		}

		OlapCellPropertyValue value = values.get(cellMeasureVectorPos);
		return value;
	}

	//
	//
	//

	public void pushCellMeasureVectorPos(int pos) {
		this.cellMeasureVectorPos.push(pos);
	}

	public void popCellMeasureVectorPos() {
		this.cellMeasureVectorPos.pop();
	}

	private int cellMeasureVectorPos() {
		// Returns the first entry found that is not -1, or -1 when the stack is empty or holds
		// only -1 entries. An invalid push therefore does not hide a valid outer position.
		final CdMutableInt pos = new CdMutableInt(-1); // means invalid
		this.cellMeasureVectorPos.process(item -> {
			if ( item.intValue() != -1 ) {
				pos.value = item;
				return false;
			}
			return true;
		});

		return pos.value;
	}

	public List<OlapCellPropertyValue> getCalcMemberCellPropertyValues() {
		// Gathers at most one value per stored property for the current position. It returns an
		// empty list, not null, when nothing matches.
		List<OlapCellPropertyValue> values = null;

		int vectorPos = cellMeasureVectorPos();
		Set<OlapCellProperty> props = this.cellPropertyValues.keySet();
		for ( OlapCellProperty prop : props ) {
			OlapCellPropertyValue value = getCellPropertyValueForCalcMember(prop, vectorPos);
			if ( value != null ) {
				if ( values == null ) {
					values = new ArrayList<OlapCellPropertyValue>();
				}

				values.add(value);
			}
		}

		return values != null ? values : Collections.emptyList();
	}

	public void setCalcMemberCellPropertyValues(List<OlapCellPropertyValue> propertyValues) {
		setCellPropertyValues(propertyValues);
	}

	//
	//
	//

	public static class Mark {

		@Nullable
		private final OlapAsNamedSetPreparedInstr asNamedSetsMark;
		@Nullable
		private final OlapTupleSet asNamedSetsMark_;
		@Nullable
		private final OlapIteratedTuple iteratedTuplesMark;
		@Nullable
		private final GFTupleEvaluationFrame tupleEvaluationFramesMark;
		@Nullable
		private final GFMiniTupleEvaluator miniTupleEvaluatorsMark;
		@Nullable
		private final GFMiniTupleEvaluationFrame miniTupleEvaluatorsMark_;
		@Nullable
		private final OlapDeclaredFunctionCallFrame declaredFunctionCallFramesMark;

		/**
		 * Holds one mark per stack, plus the mini-tuple evaluator reference and a mark of that
		 * evaluator's own frames, so resetToMark can rewind them together.
		 */
		public Mark(@Nullable OlapAsNamedSetPreparedInstr asNamedSetsMark, @Nullable OlapTupleSet asNamedSetsMark_, @Nullable OlapIteratedTuple iteratedTuplesMark, @Nullable GFTupleEvaluationFrame tupleEvaluationFramesMark, @Nullable GFMiniTupleEvaluator miniTupleEvaluatorsMark, @Nullable GFMiniTupleEvaluationFrame miniTupleEvaluatorsMark_, @Nullable OlapDeclaredFunctionCallFrame declaredFunctionCallFramesMark) {
			this.asNamedSetsMark = asNamedSetsMark;
			this.asNamedSetsMark_ = asNamedSetsMark_;
			this.iteratedTuplesMark = iteratedTuplesMark;
			this.tupleEvaluationFramesMark = tupleEvaluationFramesMark;
			this.miniTupleEvaluatorsMark = miniTupleEvaluatorsMark;
			this.miniTupleEvaluatorsMark_ = miniTupleEvaluatorsMark_;
			this.declaredFunctionCallFramesMark = declaredFunctionCallFramesMark;			
		}
	}

	@Nullable
	public Mark mark() {

		OlapAsNamedSetPreparedInstr asNamedSetsMark = this.asNamedSets.mark();
		OlapTupleSet asNamedSetsMark_ = this.asNamedSets_.mark();
		OlapIteratedTuple iteratedTuplesMark = this.iteratedTuples.mark();
		GFTupleEvaluationFrame tupleEvaluationFramesMark = this.tupleEvaluationFrames.mark();

		GFMiniTupleEvaluator miniTupleEvaluatorsMark = this.miniTupleEvaluators;
		GFMiniTupleEvaluationFrame miniTupleEvaluatorsMark_ = miniTupleEvaluatorsMark != null ? miniTupleEvaluatorsMark.mark() : null;

		OlapDeclaredFunctionCallFrame declaredFunctionCallFramesMark = this.declaredFunctionCallFrames.mark();

		if ( (asNamedSetsMark == null) && (asNamedSetsMark_ == null) && (iteratedTuplesMark == null) && (tupleEvaluationFramesMark == null) && (miniTupleEvaluatorsMark == null) && (miniTupleEvaluatorsMark_ == null) && (declaredFunctionCallFramesMark == null) ) { // OPT
			return null;
		}

		return new Mark(asNamedSetsMark, asNamedSetsMark_, iteratedTuplesMark, tupleEvaluationFramesMark, miniTupleEvaluatorsMark, miniTupleEvaluatorsMark_, declaredFunctionCallFramesMark);
	}

	public void resetToMark(@Nullable Mark mark) {
		// Rewinds each stack to its mark. It reinstates the mini-tuple evaluator before rewinding
		// that evaluator's frames. Facts sub-cubes, cell measure positions and const snapshots are
		// not part of a mark and are left as they are.
		if ( (mark != null) ) {
			this.asNamedSets.resetToMark(mark.asNamedSetsMark);
			this.asNamedSets_.resetToMark(mark.asNamedSetsMark_);
			this.iteratedTuples.resetToMark(mark.iteratedTuplesMark);
			this.tupleEvaluationFrames.resetToMark(mark.tupleEvaluationFramesMark);

			this.miniTupleEvaluators = mark.miniTupleEvaluatorsMark;
			if ( this.miniTupleEvaluators != null ) {
				this.miniTupleEvaluators.resetToMark(mark.miniTupleEvaluatorsMark_);
			}

			this.declaredFunctionCallFrames.resetToMark(mark.declaredFunctionCallFramesMark);
		}
	}

	public void addStatementCachedObject(Object key, Object formatter) {
		this.evalContext.addStatementCachedObject(key, formatter);
	}

	@Nullable
	public Object getStatementCachedObject(Object key) {
		return this.evalContext.getStatementCachedObject(key);
	}

	public void setupAggregationTypeOn() {
		// Starts a fresh capture by clearing any type and member recorded earlier.
		this.setupAggregationTypeOn = true;
		this.aggregationType = null;
		this.aggregationTypeMember = null;
	}

	public boolean isSetupAggregationTypeOn() {
		return this.setupAggregationTypeOn;
	}

	public void setupAggregationType(@Nullable OlapMember member) {
		// Fails unless capture was started. Only the first non-null member is recorded; later ones
		// are ignored until setupAggregationTypeOn runs again.
		if ( !this.setupAggregationTypeOn ) {
			throw new RuntimeException("internal error: inconsistent setup of the aggregation type!");
		}

		if ( member != null && this.aggregationType == null ) {
			this.aggregationType = member.getHierarchyAggregationType();
			this.aggregationTypeMember = member;
		}
	}

	//

	@Nullable
	public OlapAggregationType getAggregationType() {
		return this.aggregationType;
	}

	@Nullable
	public OlapMember getAggregationTypeMember() {
		return this.aggregationTypeMember;
	}

	//
	//
	//

	public final OlapEntity executeNameToSetMdxExpression(final GFTupleEvaluator evaluator, final GFFunctionArgs args, final OlapFunction function, final int argumentIndex, String mdx, final String mdxHash) throws OlapEvaluationException {
		OlapEntity res = doExecuteMdxExpression(this, evaluator, args, function, argumentIndex, mdx, mdxHash);

		return res;
	}

	public final <T> T executeStrToMdxExpression(final GFTupleEvaluator evaluator, boolean constrained, final GFFunctionArgs args, final OlapFunction function, final int argumentIndex, String mdx, final String mdxHash, final IGFStrToFunctionCallback<T> callback) throws OlapEvaluationException {
		// When constrained is set, the MDX runs in a GFConstrainedEvalContext that wraps this one.
		// The callback receives both this context and the one actually used. An MDX null result
		// goes to onEntityNull instead of onEntity.
		final GFContext cContext;

		if ( constrained ) {
			cContext = createConstrainedContext(function);
		} else {
			cContext = this;
		}

		OlapEntity res = cContext.doExecuteMdxExpression(this, evaluator, args, function, argumentIndex, mdx, mdxHash);
		if ( res.isMdxNull() ) {
			return callback.onEntityNull();
		}
		return callback.onEntity(this, evaluator, cContext, res);
	}

	public GFConstrainedEvalContext createConstrainedContext(OlapFunction function) {
		return new GFConstrainedEvalContext(this, function);
	}

	private OlapEntity doExecuteMdxExpression(final GFContext funContext, final GFTupleEvaluator funEvaluator, final GFFunctionArgs args, final OlapFunction function, final int argumentIndex, String mdx, final String mdxHash) {
		// On failure, the exception's location is moved onto the range of the first function
		// argument. The computed end equals from plus the range length, which is the argument's
		// end offset.
		try {
			OlapEntity res = doExecuteMdxExpressionX(funContext, funEvaluator, function, argumentIndex, mdx, mdxHash);

			return res;
		} catch ( OlapException ex ) {
			// relocate the error onto the function argument
			OlapInstrLocationRange argRange = args.getFunctionArgumentRange(0);
			if ( argRange != null ) {
				int from = argRange.from();
				int to = argRange.from() + (argRange.to() - argRange.from());

				ex.updateLocationRange(from, to);
			}

			throw ex;
		}
	}

	private OlapEntity doExecuteMdxExpressionX(final GFContext funContext, final GFTupleEvaluator funEvaluator, final OlapFunction function, final int argumentIndex, final String mdx, final String mdxHash) {
		// Each call rejects blank text, builds a compilation context and compiles the MDX. It then
		// prepares the instruction against this context and builds and runs a node tree with the
		// given evaluator. A constrained-enabled instruction in a constrained context goes through
		// onConstrainedViolation. Scanner and parser errors become function errors through
		// onMdxError, and a read failure becomes an internal error.
		try {
			if ( mdx == null || mdx.trim().isEmpty() ) {
				throw new RuntimeException("internal error: " + function.getName() + " - inconsistent empty MDX support");
			}

			final OlapEngineComponent olapEngine = getRequestContext().getOlapEngineComponent();
			final OlapModuleMethodsRepository moduleMethodsRepository = olapEngine.getModuleMethodsRepository();

			OlapCompilationContext ccontext = new OlapCompilationContext(this.sContext.getXmlaCaller(), getRequestContext().getMdxDefaultRequestedCellProperties(), getRequestProperties(), olapEngine.getFunctionRepository(), moduleMethodsRepository);
			OlapInstr instr = compileMdxExpression(ccontext, mdx, mdxHash);
			if ( instr.isConstrainedEnabled() && isConstrained() ) {
				onConstrainedViolation();
			}

			OlapPreparedInstr prepared = instr.prepare(getPrepareContext());
			GFNode tree = prepared.buildGFTree(new GFNodeBuildContext(hasInstrExecListener()), false);
			OlapEntity entity = tree.execute(this, funEvaluator);

			return entity;
		} catch ( CdMdxException scanError ) {
			return onMdxError(funContext, function, scanError);
		} catch ( IOException ex ) {
			throw new RuntimeException("internal error: could not read the MDX statement", ex);
		}
	}

	protected OlapInstr compileMdxExpression(OlapCompilationContext ccontext, String mdx, String mdxHash) throws IOException, CdMdxScannerException, MdxParserException {
		// Overridable. It parses the text as a value expression, using the request properties, the
		// function repository and the schema's function repository snapshot.
		MdxParsingContext pcontext = new MdxParsingContext(ccontext.getProperties(), ccontext.getFunctionRepository(), getSchema().getFunctionRepositorySnapshot());
		MdxExpression expr = MdxParser.parseValueExpression(pcontext, mdx, mdxHash);

		return ccontext.compile(expr);
	}

	protected OlapEntity onMdxError(final IOlapEvaluationExceptionContext funContext, final OlapFunction function, final CdMdxException scanError) {
		// Always throws. The scanner or parser error's code and parameters are rethrown as a
		// function error placed at the calling function's location, and the return type only lets
		// callers write return onMdxError(...).
		final CdError error = scanError.getError();
		final CdErrorCode code = scanError.getErrorCode();
		final CdErrorLocation location = scanError.getLocation();
		final OlapInstrLocationRange functionLocation = funContext.getErrorLocation();

		final OlapFunctionError<CdErrorLocation, CdErrorCode> functionError = new OlapFunctionError<CdErrorLocation, CdErrorCode>(functionLocation, function.getName(), code, error.getParams());
		throw new OlapFunctionEvaluationException(functionError);
	}

	//
	//
	//

	public Object pushIteratedTuple(OlapTupleSet namedSet, OlapTuple tuple, int ordinal) {
		// The new item doubles as the token for popIteratedTuple, which checks that the popped
		// item is the same instance.
		OlapIteratedTuple item = new OlapIteratedTuple(namedSet, tuple, ordinal);
		this.iteratedTuples.push(item);

		return item;
	}

	public void popIteratedTuple(Object ref) {
		OlapIteratedTuple prev = this.iteratedTuples.pop();
		if ( ref != prev ) {
			throw new RuntimeException("internal error: inconsistent iterated tuple evaluation");
		}
	}

	public OlapTuple getIteratedTuple(final OlapTupleSet set) {
		// Fails while usage is invalidated. It finds the frame iterating over exactly this set
		// instance, compared by identity rather than by name.
		if ( this.currentIteratedTupleUsageValidity != 0 ) {
			throw new OlapEvaluationException(this, OlapErrorCode.CURRENT_ITERATED_TUPLE_USAGE, set.getName());
		}

		final CdMutableRef<OlapIteratedTuple> tuple = new CdMutableRef<OlapIteratedTuple>();
		this.iteratedTuples.process(iTuple -> {
			OlapTupleSet iteratedTupleSet = iTuple.getSet();
			if ( iteratedTupleSet == set ) {
				tuple.value = iTuple;
				return false;
			}
			return true;
		});

		if ( tuple.value != null ) {
			return tuple.value.getTuple();
		}
		// Inside a const declared function, the snapshot has emptied the stacks, so the error
		// names that function instead of reporting a plain scope error.
		if ( this.constFuncSnapshots.isEmpty() ) {						
			throw new OlapEvaluationException(this, OlapErrorCode.NAMED_SET_NOT_IN_SCOPE, set.getName());
		} else {
			ConstDeclaredSnapshot snapshot = this.constFuncSnapshots.peek();
			throw new OlapFunctionEvaluationException(this, snapshot.getFunction(), OlapErrorCode.CONST_FUNCTION_AS_NAMED_SET_USAGE, set.getName());
		}
	}

	public <T> T errorForMissingAsNamedSet(String name) {
		// The generic return exists only so callers can throw in expression position; both
		// branches throw.
		if ( this.constFuncSnapshots.isEmpty() ) {						
			throw new OlapEvaluationException(this, OlapErrorCode.NAMED_SET_NOT_IN_SCOPE, name);
		} else {
			ConstDeclaredSnapshot snapshot = this.constFuncSnapshots.peek();
			throw new OlapFunctionEvaluationException(this, snapshot.getFunction(), OlapErrorCode.CONST_FUNCTION_AS_NAMED_SET_USAGE, name);
		}
	}

	public OlapNumericEntity getIteratedTupleOrdinal(final OlapTupleSet set) {
		// Same search as getIteratedTuple but returns the ordinal. Its not-found error does not
		// distinguish const declared functions.
		if ( this.currentIteratedTupleUsageValidity != 0 ) {
			throw new OlapEvaluationException(this, OlapErrorCode.CURRENT_ITERATED_TUPLE_USAGE, set.getName());
		}

		final CdMutableRef<OlapIteratedTuple> tuple = new CdMutableRef<OlapIteratedTuple>();
		this.iteratedTuples.process(iTuple -> {
			OlapTupleSet iteratedTupleSet = iTuple.getSet();
			if ( iteratedTupleSet == set ) {
				tuple.value = iTuple;
				return false;
			}
			return true;
		});

		if ( tuple.value != null ) {
			return tuple.value.getOrdinal();
		}
		throw new OlapEvaluationException(this, OlapErrorCode.NAMED_SET_NOT_IN_SCOPE, set.getName());
	}

	public void invalidateCurrentIteratedTupleUsage() {
		// Calls must balance with validateCurrentIteratedTupleUsage and may nest: two
		// invalidations need two validations before iterated tuples can be read again.
		this.currentIteratedTupleUsageValidity++;
	}

	public void validateCurrentIteratedTupleUsage() {
		this.currentIteratedTupleUsageValidity--;
	}

	//
	//
	//

	public GFTupleEvaluationFrame pushEvaluatedTuple(List<OlapMemberOrigin> origins, OlapTuple tuple) {
		GFTupleEvaluationFrame res = pushEvaluatedTuple(origins, tuple, null);
		
		return res;
	}

	public GFTupleEvaluationFrame pushEvaluatedTuple(List<OlapMemberOrigin> origins, OlapTuple tuple, @Nullable OlapCalculatedMember calcMember) {
		// A frame counts as inside a calculated member when one is given, or when the mini-tuple
		// evaluator or the top tuple frame already is. Nested plain tuples therefore inherit the
		// flag.
		boolean inCalcMemberEvaluation = isInCalcMemberEvaluation(calcMember);
		GFTupleEvaluationFrame frame = new GFTupleEvaluationFrame(inCalcMemberEvaluation, origins, tuple, calcMember);

		return pushEvaluatedTuple(frame);
	}

	private GFTupleEvaluationFrame pushEvaluatedTuple(GFTupleEvaluationFrame frame) {
		// The push happens before the depth check so that cycle computation sees the new frame.
		// Only frames that carry a calculated member are checked.
		this.tupleEvaluationFrames.push(frame);

		OlapCalculatedMember calcMember = frame.calcMember();
		if ( calcMember != null ) {
			assertNoCalcMemberCycle(calcMember);
		}

		return frame;
	}

	public void popEvaluatedTuple(GFTupleEvaluationFrame ref) {
		GFTupleEvaluationFrame frame = this.tupleEvaluationFrames.pop();
		// A mismatch means tuple evaluation pushes and pops were not paired.
		if ( ref != frame ) {
			throw new RuntimeException("internal error: inconsistent tuple evaluation");
		}
	}

	//
	//
	//

	public boolean isInCalcMemberEvaluation() {
		return isInCalcMemberEvaluation(null);
	}

	public boolean isInCalcMemberEvaluation(@Nullable OlapCalculatedMember calcMember) {
		if ( calcMember != null ) {
			return true;
		}
		if ( this.miniTupleEvaluators != null ) {
			if ( this.miniTupleEvaluators.isInCalcMemberEvaluation() ) {
				return true;
			}
		}

		if ( !this.tupleEvaluationFrames.isEmpty() ) {
			GFTupleEvaluationFrame frame = this.tupleEvaluationFrames.peek();
			return frame.isInCalcMemberEvaluation();
		}

		return false;
	}

	//
	//
	//

	public GFMiniTupleEvaluator pushMiniTupleEvaluator(GFMiniTupleEvaluator evaluator) {
		// Not a stack: the caller must keep the returned previous evaluator and pass it to
		// popMiniTupleEvaluator, which reinstates it.
		GFMiniTupleEvaluator prev = this.miniTupleEvaluators;
		this.miniTupleEvaluators = evaluator;

		return prev;
	}

	public void popMiniTupleEvaluator(GFMiniTupleEvaluator evaluator) {
		this.miniTupleEvaluators = evaluator;
	}

	@Nullable
	public GFTupleEvaluationFrame pushMiniTupleAsEvaluatedTuple() {
		// Turns the current mini-tuple frame into a regular frame and pushes it, with the
		// calculated member depth check. With no evaluator or no frame it returns null, and the
		// matching pop then does nothing.
		if ( this.miniTupleEvaluators == null ) {
			return null;
		}

		GFMiniTupleEvaluationFrame miniFrame = this.miniTupleEvaluators.peekMiniTupleFrame();
		if ( miniFrame == null ) {
			return null;
		}

		GFTupleEvaluationFrame frame = miniFrame.asTupleEvaluationFrame(this);
		
		return pushEvaluatedTuple(frame);
	}

	public void popMiniTupleAsEvaluatedTuple(@Nullable GFTupleEvaluationFrame ref) {
		if ( ref == null ) {
			return;
		}

		// Pops the top frame whenever the token is non-null, without the identity comparison made
		// by popEvaluatedTuple.
		this.tupleEvaluationFrames.pop();
	}

	//
	//
	//

	public void assertNoCalcMemberCycleX(final OlapCalculatedMember cmember) {
		// Depth check for the mini-tuple evaluator chain. The size comes from the evaluator and is
		// compared with the same limit used for tuple frames; no evaluator means no check.
		if ( this.miniTupleEvaluators == null ) {
			return;
		}

		int size = this.miniTupleEvaluators.miniTupleStackSizeR();

		if ( size >= this.tupleEvaluationFrameMaxSize ) {						
			// too much evaluation frames, producing some XMLA error with some trace
			List<OlapCalculatedMember> cycle = computeCalcMemberCycleX();
			String errMessage = createCalcMemberCycleErrorMessage(cmember, cycle);

			throw new OlapCalcMemberStackOverflowEvaluationException(this, cycle, errMessage);			
		}
	}

	public List<OlapCalculatedMember> computeCalcMemberCycleX() {
		final List<OlapCalculatedMember> cycle = new ArrayList<OlapCalculatedMember>();

		if ( this.miniTupleEvaluators != null ) {
			// Cycle gathering is left to the evaluator chain; with no evaluator the list stays
			// empty.
			this.miniTupleEvaluators.computeCalcMemberCycleR(cycle);
		}

		return cycle;
	}

	private void assertNoCalcMemberCycle(final OlapCalculatedMember cmember) {
		// Fires when the frame count reaches the limit. With a limit of 3, the push that brings
		// the stack to three frames throws.
		if ( this.tupleEvaluationFrames.size() >= this.tupleEvaluationFrameMaxSize ) {
			// too much evaluation frames, producing some XMLA error with some trace
			List<OlapCalculatedMember> cycle = computeCalcMemberCycle();
			String errMessage = createCalcMemberCycleErrorMessage(cmember, cycle);

			throw new OlapCalcMemberStackOverflowEvaluationException(this, cycle, errMessage);
		}
	}

	/**
	 * Skips frames without a calculated member and collects the rest until one repeats, appending
	 * the repeat and stopping. For example, A, B, A gives A, B, A. Unlike the function variant,
	 * this list is not reversed.
	 */
	private List<OlapCalculatedMember> computeCalcMemberCycle() {
		final List<OlapCalculatedMember> cycle = new ArrayList<OlapCalculatedMember>();

		this.tupleEvaluationFrames.process(frame -> {
			if ( frame.calcMember() == null ) {
				return true;
			}
			if ( cycle.contains(frame.calcMember()) ) {
				cycle.add(frame.calcMember());
				return false;
			} else {
				cycle.add(frame.calcMember());

				return true;
			}
		});

		return cycle;
	}

	private String createCalcMemberCycleErrorMessage(OlapCalculatedMember cmember, List<OlapCalculatedMember> cycle) {
		OlapNameContext nameContext = getNameContext();
		// The cycle names are joined by single spaces inside the parentheses, for example "(A B
		// A)".
		StringBuilder sb = new StringBuilder("Calculated member " + cmember.getUniqueName(nameContext) + " stack overflow (see icCube.calcMemberMaxEvaluationFrameStackSize XMLA property) detected at (");
		for ( int cc = 0; cc < cycle.size(); cc++ ) {
			OlapCalculatedMember calculatedMember = cycle.get(cc);
			if ( cc > 0 ) {
				sb.append(" ");
			}
			sb.append(calculatedMember.getName(nameContext));
		}

		sb.append(")");
		return sb.toString();
	}

	//
	//
	//

	public boolean isDrillthroughActive() {
		return this.evalContext.isDrillthroughActive();
	}

	@Nullable
	public OlapTuple getCellTupleForDrillthrough() {
		return this.evalContext.getCellTupleForDrillthrough();
	}

	@Nullable
	public OlapCalculatedMember getCurrentCalcMemberForDrillthrough() {
		// Mini-tuple frames are searched before tuple frames, and the first calculated member
		// found is returned.
		final OlapCalculatedMember[] cMember = new OlapCalculatedMember[1];
		processMiniTupleEvaluationFrames(item -> {
			OlapCalculatedMember member = item.calcMember();
			if ( member != null ) {
				cMember[0] = member;
				return false;
			}
			return true;
		});
		if ( cMember[0] != null ) {
			return cMember[0];
		}

		this.tupleEvaluationFrames.process(item -> {
			OlapCalculatedMember cm = item.calcMember();

			if ( cm != null ) {
				cMember[0] = cm;
				return false;
			}

			return true;
		});

		return cMember[0];		
	}

	public void pushCurrentTupleForDrillthrough(GFFactsEvalTuple tuple) {
		this.currentTupleForDrillthrough.push(tuple);
	}

	public GFFactsEvalTuple popCurrentTupleForDrillthrough() {
		return this.currentTupleForDrillthrough.pop();
	}

	@Nullable
	private GFFactsEvalTuple peekCurrentTupleForDrillthrough() {
		if ( this.currentTupleForDrillthrough.isEmpty() ) {
			return null;
		}

		return this.currentTupleForDrillthrough.peek();
	}

	@Nullable
	public GFFactsEvalTuple getCurrentCalcMemberTupleForDrillthrough() {
		GFFactsEvalTuple tuple = peekCurrentTupleForDrillthrough();

		return tuple;
	}

	@Nullable
	public GFNode getCurrentCalcMemberInstrForDrillthrough() {
		// The current node is returned only while some frame carries a calculated member.
		if ( getCurrentCalcMemberForDrillthrough() != null ) {
			GFNode node = peekCurrentNode();
			return node;
		}

		return null;
	}

	//
	// SET EVALUATION
	//

	public GFSetEvaluator createSetEvaluator(GFLambdaTupleEvaluator evaluator, OlapTuple lambdaTuple, OlapTuple iTuple, boolean noEmptyEvaluation) {
		// Merges the iterated tuple into the lambda tuple, builds the evaluation tuple and picks
		// an evaluator. A filtered-out tuple gets the empty evaluator. The raw evaluator is used
		// when only the iterated tuple carries a measure, or when the measure's aggregation needs
		// a rollup hierarchy. All other cases go to cluster aggregation.
		assertWithTupleEvaluation();

		OlapTuple lambdaTupleI = completeLambdaTupleWithIteratedTuple(lambdaTuple, iTuple);

		// 1. setup evaluation tuple
		GFEvalTuple evalTuple = setupEvalTuple(noEmptyEvaluation, false, lambdaTupleI);

		if ( evalTuple.isFilteredOut() ) {
			return new GFEmptySetEvaluator(this, evaluator);
		}

		// 2. calculated members are not supported here
		OlapCalculatedMember calcMember = evalTuple.getHighestPriorityMember();
		if ( calcMember != null ) {
			// OPT: for now, do not support this case	 				
			throw new RuntimeException("internal error: unexpected calculated (complete) tuple " + lambdaTuple);
		}

		if ( iTuple.isMeasure() && !lambdaTuple.isMeasure() ) {
			// OPT: lambdaTuple does not involve any measure... this is not helpful to try to use cluster processing
			return new GFRawSetEvaluator(this, evaluator, lambdaTuple, noEmptyEvaluation);
		} else {
			// On this path the evaluation tuple is expected to be a facts tuple; the cast depends
			// on it.
			GFFactsEvalTuple evalTupleF = (GFFactsEvalTuple) evalTuple;

			OlapMeasureMember measure = evalTupleF.getMeasure();
			OlapAggregationType aggrType = measure.getHierarchyAggregationType();

			if ( aggrType.isRollupHierarchyRequired() ) {
				return new GFRawSetEvaluator(this, evaluator, lambdaTuple, noEmptyEvaluation);
			} else {
				// The aggregation type is recorded only on the cluster path, and only while
				// capture is on.
				if ( isSetupAggregationTypeOn() ) {
					setupAggregationType(measure);
				}

				GFFactsEvalTuple tuple = createSetEvaluatorTuple(evalTupleF, lambdaTuple, iTuple);

				OlapBitSet tupleD = createSetEvaluatorTupleD(lambdaTuple, iTuple);

				// delegate to cluster aggregation
				GFSetEvaluator evaluatorS = M_ClusterTupleAggregator.createSetEvaluator(this, evaluator, lambdaTuple, tuple, tupleD);

				return evaluatorS;
			}
		}
	}

	/**
	 * For example, with lambda tuple (Year) and iterated tuple (Year, Country, Measure): Measure
	 * is skipped and Year is already in the lambda tuple, so only Country is replaced by its facts
	 * all member.
	 */
	private GFFactsEvalTuple createSetEvaluatorTuple(GFFactsEvalTuple evalTuple, OlapTuple lambdaTuple, IOlapMembers iTuple) {
		OlapTupleDimensionality lambdaTupleDimensionality = lambdaTuple.getTupleDimensionality();

		for ( int ii = 0, count = iTuple.getMemberCount(); ii < count; ii++ ) {
			OlapMember iMember = iTuple.getMember(ii);
			OlapHierarchy iHierarchy = iMember.getHierarchy();

			if ( iHierarchy.isMeasures() ) {
				continue;
			}

			if ( lambdaTupleDimensionality.isIn(iHierarchy) ) {
				continue;
			}

			// UPDATE TUPLE
			evalTuple = evalTuple.replaceMemberForSetEvaluation(iMember, iHierarchy.getAllMember4Facts());
		}

		return evalTuple;
	}

	//

	public OlapBitSet createSetEvaluatorTupleD(OlapTuple lambdaTuple, IOlapMembers iTuple) {
		// Marks exactly the hierarchies that createSetEvaluatorTuple replaces; in that example,
		// only Country's dimensionality index is set.
		final OlapBitSet hierarchies = new OlapBitSet();

		OlapTupleDimensionality lambdaTupleDimensionality = lambdaTuple.getTupleDimensionality();		

		for ( int ii = 0, count = iTuple.getMemberCount(); ii < count; ii++ ) {
			OlapMember iMember = iTuple.getMember(ii);
			OlapHierarchy iHierarchy = iMember.getHierarchy();

			if ( iHierarchy.isMeasures() ) {
				continue;
			}
			if ( lambdaTupleDimensionality.isIn(iHierarchy) ) {
				continue;
			}

			hierarchies.set(iHierarchy.getTupleDimensionalityIndex());
		}

		return hierarchies;
	}

	//
	//
	//

	public OlapScalarEntity toValue(GFTupleEvaluator evaluator, OlapEntity entity) {
		// Entities that cannot become a scalar fail with SCALAR_ENTITY_TYPE_MISMATCH, naming their
		// friendly type.
		if ( !entity.isToValueApplicable(this, evaluator) ) {
			throw new OlapEvaluationException(this, OlapErrorCode.SCALAR_ENTITY_TYPE_MISMATCH, entity.getFriendlyTypeName());
		}

		OlapScalarEntity res = entity.toValue(this, evaluator);
		return res;
	}

	public OlapScalarEntity isEmptyValue(GFTupleEvaluator evaluator, OlapTuple tuple) {
		// A filtered-out tuple answers the empty entity without consulting the evaluator.
		if ( tuple.isFilteredOut() ) {
			return OlapEmptyEntity.INSTANCE;
		}

		OlapScalarEntity isEmpty = evaluator.getValueForNonEmpty(this, tuple);
		return isEmpty;
	}

	public OlapTuple completeLambdaTupleWithIteratedTuple(OlapTuple lambdaTuple, IOlapMembers iTuple) {
		// Lambda tuple members come first, and iterated tuple members are appended only for
		// hierarchies the lambda tuple lacks, so the lambda tuple wins on overlap. For example,
		// lambda (Year 2020) with iterated (Year 2019, Country FR) gives (2020, FR).
		OlapTupleDimensionality lambdaTupleDimensionality = lambdaTuple.getTupleDimensionality();

		List<OlapMember> members = new ArrayList<OlapMember>();
		OlapBitSet hierarchies = new OlapBitSet();
		for ( int ii = 0, count = lambdaTuple.getMemberCount(); ii < count; ii++ ) {
			OlapMember member = lambdaTuple.getMember(ii);
			OlapHierarchy hierarchy = member.getHierarchy();

			members.add(member);
			hierarchies.set(hierarchy.getTupleDimensionalityIndex());
		}

		for ( int ii = 0, count = iTuple.getMemberCount(); ii < count; ii++ ) {
			OlapMember member = iTuple.getMember(ii);
			OlapHierarchy hierarchy = member.getHierarchy();

			if ( !lambdaTupleDimensionality.isIn(hierarchy) ) {
				members.add(member);
				hierarchies.set(hierarchy.getTupleDimensionalityIndex());
			}
		}

		OlapTuple tuple_ = OlapTupleFactory.instance(this, this.sContext.getTupleDimensionalityCache(), null, members);

		return tuple_;
	}

	/**
	 * With no frames, or frames without a calculated member, the blank tuple is evaluated.
	 * Otherwise each member of the evaluation tuple is replaced by the hierarchy's current member.
	 * If that member is the calculated member itself or is missing, the default member is used
	 * instead, and a hierarchy without a default is an error.
	 */
	public OlapScalarEntity computeCurrentTuple(GFTupleEvaluator evaluator) {
		// 1. if empty evaluation stack: evaluate the blank tuple
		if ( this.tupleEvaluationFrames.isEmpty() ) {
			OlapScalarEntity res = evaluator.getValue(this, OlapBlankTuple.INSTANCE, false);
			return res;
		}

		// 2. outside of a calculated member: evaluate the blank tuple
		OlapCalculatedMember calcMember = getCurrentCalcMember();
		if ( calcMember == null ) {
			OlapScalarEntity res = evaluator.getValue(this, OlapBlankTuple.INSTANCE, false);
			return res;
		}

		// 3. setup evaluation tuple
		GFEvalTuple evalTuple = setupEvalTuple(false, false, OlapBlankTuple.INSTANCE);
		if ( evalTuple.isFilteredOut() ) {
			return OlapEmptyEntity.INSTANCE;
		}

		// 4. switch members from calculated member dimensionality
		List<OlapMember> ctMembers = new ArrayList<OlapMember>();

		for ( int ii = 0; ii < evalTuple.getMemberCount(); ii++ ) {
			OlapMember member = evalTuple.getMember(ii);
			OlapHierarchy hierarchy = member.getHierarchy();

			OlapMember cMember = getNullableCurrentMember(hierarchy);
			if ( OlapMember.equal(cMember, calcMember) || cMember == null ) {
				// do not use members from a calculated member
				cMember = getNullableDefaultMember(hierarchy);
				if ( cMember == null ) {
					throw new OlapEvaluationException(this, OlapErrorCode.HIERARCHY_MISSING_DEFAULT_MEMBER, hierarchy.getUniqueName(getNameContext()));
				}
			}
			ctMembers.add(cMember);
		}

		OlapTuple cTuple = OlapTupleFactory.instance(this, getTupleDimensionalityCache(), null, ctMembers);

		OlapScalarEntity res = evaluator.getValue(this, cTuple, false);
		return res;
	}

	private OlapCalculatedMember getCurrentCalcMember() {
		// Same search order as getCurrentCalcMemberForDrillthrough: mini-tuple frames first, then
		// tuple frames.
		final OlapCalculatedMember[] cMember = new OlapCalculatedMember[1];
		processMiniTupleEvaluationFrames(item -> {
			OlapCalculatedMember member = item.calcMember();
			if ( member != null ) {
				cMember[0] = member;
				return false;
			}
			return true;
		});

		if ( cMember[0] != null ) {
			return cMember[0];
		}

		this.tupleEvaluationFrames.process(item -> {
			OlapCalculatedMember member = item.calcMember();

			if ( member != null ) {
				cMember[0] = member;
				return false;
			}

			return true;
		});

		return cMember[0];		
	}

	public void assertWithTupleEvaluation() {
		// Tuple evaluation needs an evaluation-enabled statement and an underlying cube with
		// facts. Both failures report FACTLESS_CUBE_EVAL_TUPLE_EX with the usage.
		if ( !this.sContext.isWithEval() ) {
			throw new OlapEvaluationException(this, OlapErrorCode.FACTLESS_CUBE_EVAL_TUPLE_EX, sContext.getUsage());
		}

		OlapCube cube = this.sContext.getCube().getUnderlying();
		if ( cube.isFactless() ) {
			throw new OlapEvaluationException(this, OlapErrorCode.FACTLESS_CUBE_EVAL_TUPLE_EX, sContext.getUsage());
		}
	}

	//
	//
	//

	public OlapScalarEntity computeFactsTupleFromFacts(GFFactsEvalTuple evalTuple) {
		OlapScalarEntity res = OlapFactsRollupSolver.evalTuple(this, evalTuple);
		return res;
	}

	public void setupContextForMeasure(GFFactsEvalTuple evalTuple) {
		// Axis tuples set the cell measure, which does nothing in this base class. Other tuples
		// register the measure's cell properties. The aggregation type is captured while capture
		// is on.
		OlapMeasureMember measure = evalTuple.getMeasure();

		if ( evalTuple.isFromAxis() ) {
			setCellMeasure(measure);
		} else {
			setCellPropertyValueForCalcMember(measure);
		}
		if ( isSetupAggregationTypeOn() ) {
			setupAggregationType(measure);
		}
	}

	//
	//
	//

	protected boolean isCalcMemberContext() {
	    return false;
    }

	private void completeWithStackMember(final List<OlapMember> members, OlapBitSet membersDim, GFMiniTupleEvaluationFrame stackTuple, OlapMember stackMember, OlapHierarchy stackMemberHierarchy) {
		// Acts only for a hierarchy not yet covered. If the frame holds a set for that hierarchy,
		// each of its one-member tuples is added; otherwise the single member is added.
		// Multi-member tuples and other entity kinds are internal errors. The hierarchy is then
		// marked so that later frames cannot add to it.
		if ( !membersDim.get(stackMemberHierarchy.getTupleDimensionalityIndex()) ) {
			OlapEntity stackMembers = stackTuple.getMembers(stackMemberHierarchy);
			if ( stackMembers instanceof OlapListTupleSet ) {
				OlapListTupleSet stackMembers_ = (OlapListTupleSet) stackMembers;

				for ( int kk = 0; kk < stackMembers_.size(); kk++ ) {
					OlapTuple stackTuple_ = stackMembers_.getItem(kk);

					if ( stackTuple_.getMemberCount() != 1 ) {
						throw new RuntimeException("internal error: inconsistent tuple: " + stackTuple);
					}

					members.add(stackTuple_.getMember(0));
				}
			} else if ( stackMembers instanceof OlapMember ) {
				members.add(stackMember);
			} else {
				throw new RuntimeException("internal error: inconsistent tuple: " + stackTuple);
			}

			membersDim.set(stackMemberHierarchy.getTupleDimensionalityIndex());
		}
	}

	private void completeWithStackMember(final List<OlapMember> members, OlapBitSet membersDim, OlapTuple stackTuple, OlapMember stackMember, OlapHierarchy stackMemberHierarchy) {
		// Same rule as the mini-tuple variant, applied to a regular tuple frame.
		if ( !membersDim.get(stackMemberHierarchy.getTupleDimensionalityIndex()) ) {
			OlapEntity stackMembers = stackTuple.getMembers(stackMemberHierarchy);
			if ( stackMembers instanceof OlapListTupleSet ) {
				OlapListTupleSet stackMembers_ = (OlapListTupleSet) stackMembers;

				for ( int kk = 0; kk < stackMembers_.size(); kk++ ) {
					OlapTuple stackTuple_ = stackMembers_.getItem(kk);

					if ( stackTuple_.getMemberCount() != 1 ) {
						throw new RuntimeException("internal error: inconsistent tuple: " + stackTuple);
					}

					members.add(stackTuple_.getMember(0));
				}
			} else if ( stackMembers instanceof OlapMember ) {
				members.add(stackMember);
			} else {
				throw new RuntimeException("internal error: inconsistent tuple: " + stackTuple);
			}

			membersDim.set(stackMemberHierarchy.getTupleDimensionalityIndex());
		}
	}

	//
	//
	//

	public GFEvalTuple setupEvalTuple(boolean noEmptyEvaluation, boolean fromAxis, OlapTuple tuple) {
		// The origin is AXIS for axis tuples. Otherwise it is CALC_MEMBER in a calculated member
		// context (never, in this base class) and OTHER elsewhere. The per-member origins array
		// passed to the builder is always null here.
		OlapMemberOrigin tupleOrigin;
		OlapMemberOrigin[] tupleOrigins = null;

		if ( fromAxis ) {
		    tupleOrigin = OlapMemberOrigin.AXIS;
	    } else {
			if ( isCalcMemberContext() ) {
				tupleOrigin = OlapMemberOrigin.CALC_MEMBER;
			} else {
				tupleOrigin = OlapMemberOrigin.OTHER;
			}
		}

		GFEvalTupleBuilder builder = new GFEvalTupleBuilder(this, noEmptyEvaluation, tupleOrigin, tupleOrigins, tuple);
		GFEvalTuple eTuple = builder.build(false);

		return eTuple;
	}

	//
	//
	//

	@Nullable
	public OlapChainTupleFilter createChainTupleFilterForExisting() {
		// Builds a current-tuple filter from the stack context and lets the evaluation context
		// chain it with its own filters. A null tuple passes a null filter.
		OlapTuple tuple = completeTupleForExisting();
		OlapCurrentTupleFilter currentTupleFilterForExisting;

		if ( tuple == null ) {
			currentTupleFilterForExisting = null;
		} else {
			currentTupleFilterForExisting = new OlapCurrentTupleFilter(getStatementExecutionContext().getTupleDimensionalityCache(), tuple);
		}

		return this.evalContext.createChainTupleFilterForExisting(currentTupleFilterForExisting);
	}

	//
	// SUB SELECT
	//

	public S_RequestSubCubeDef getOrCreateFactsSubCube(OlapSubCubeEntity entity) {
		S_RequestSubCubeDef subCubeDef = this.sContext.getOrCreateFactsSubCube(entity);

		return subCubeDef;
	}

	//

	public void pushFactsSubCube(S_RequestSubCubeDef factsSubCube) {
		// Must pair with popFactsSubCube, which checks that the same instance comes back off the
		// stack.
		this.factsSubCubes.push(factsSubCube);
	}

	public void popFactsSubCube(S_RequestSubCubeDef factsSubCube) {
		if ( factsSubCube != this.factsSubCubes.pop() ) {
			throw new CdShouldNotBeHereProgrammingException();
		}
	}

	@Nullable
	public List<S_RequestSubCubeRef> getFactsSubCubes() {
		if ( this.factsSubCubes.isEmpty() ) {
			return null;
		}

		final List<S_RequestSubCubeRef> subCubeRefs = new ArrayList<S_RequestSubCubeRef>(this.factsSubCubes.size());
		this.factsSubCubes.process(subCube -> {			
			S_RequestSubCubeRef subCubeRef = subCube.getRef();
			subCubeRefs.add(subCubeRef);
			
			return true;
		});

		return subCubeRefs;
	}

	// INSTRUCTIONS

	protected void clearCurrentInstruction() {
		this.currentInstruction = null;
	}

	public OlapPreparedInstr pushCurrentInstruction(@Nullable OlapPreparedInstr instr) {
		// Returns the previous instruction so the caller can restore it through
		// popCurrentInstruction. The current instruction feeds getErrorLocation when no node is
		// set.
		OlapPreparedInstr prev = this.currentInstruction;
		this.currentInstruction = instr;

		return prev;
	}

	public void popCurrentInstruction(OlapPreparedInstr instr) {
		this.currentInstruction = instr;
	}

	@Nullable
	public OlapPreparedInstr peekCurrentInstruction() {
		return this.currentInstruction;
	}

	// NODES

	protected void clearCurrentNode() {
		this.currentNode = null;
	}

	@Nullable
	public GFNode pushCurrentNode(@Nullable GFNode node) {
		GFNode prev = this.currentNode;
		this.currentNode = node;

		return prev;
	}

	public void popCurrentNode(@Nullable GFNode node) {
		this.currentNode = node;
	}

	@Nullable
	public GFNode peekCurrentNode() {
		return currentNode;
	}

	//
	//
	//

	public N_FactPageAggregationHelper factPageAggregationHelper() {
		N_FactPageAggregationHelper dtContext = this.sContext.factPageAggregationHelper(this);

		return dtContext;
	}

	//
	// REFERENCES
	//

	@Override
	public void clearReferences() {
		this.references.clear();
	}
	
	@Override
	public OlapPreparedInstrRef getReference(OlapInstr instr) {
		OlapPreparedInstrRef res = this.references.get(instr);

		return res;
	}

	@Override
	public OlapPreparedInstrRef setReference(OlapInstr instr) {
		// Creates a fresh reference for each instruction. A second call for the same instruction
		// before clearReferences is an internal error.
		OlapPreparedInstrRef res = new OlapPreparedInstrRef();

		if ( this.references.put(instr, res) != null ) {
			throw new RuntimeException("internal error: duplicated referenced instr.");
		}

		return res;
	}

	//
	// FROZEN STATS
	//

	public void freezeStats() {
		this.statsFrozen = true;
	}

	public void unfreezeStats() {
		this.statsFrozen = false;
	}

	public boolean isStatsFrozen() {
		return this.statsFrozen;
	}

	//
	//
	//

	public boolean isJavaMdxNativesActivated() {
		OlapEngineRequestContext context = getRequestContext();

		return context.isJavaMdxNativesActivated();
	}

	public List<OlapMember> getSliceSubselectDefinedMembers(OlapHierarchy hierarchy) {
		// Members defined on the slicer win when there are any. Otherwise the sub-select filter's
		// members are used, or an empty list when neither filter exists.
		OlapSlicerFilter slicerTupleFilter = getSlicerTupleFilter();
		if ( slicerTupleFilter != null ) {
			List<OlapMember> members = slicerTupleFilter.getDefinedMembers(hierarchy);
			if ( !members.isEmpty() ) {
				return members;
			}
		}

		OlapSubSelectTupleFilter subSelectTupleFilter = this.evalContext.getSubSelectTupleFilter();
		if ( subSelectTupleFilter != null ) {
			return subSelectTupleFilter.getDefinedMembers(hierarchy);
		}

		return Collections.emptyList();
	}

	public S_NonEmptyBehaviorFactoryContext createNonEmptyBehaviorContext(OlapTupleDimensionality dimensionality) {
		return this.sContext.createNonEmptyBehaviorContext(dimensionality);
	}

	public void pushCurrentValue(OlapScalarEntity<?> value) {
		// Stores the constant form of the value. There is one slot rather than a stack:
		// popCurrentValue sets it to null.
		this.currentValue = value.asConstant();
	}

	public void popCurrentValue() {
		this.currentValue = null;
	}

	public OlapScalarEntity<?> getCurrentValue() {
		return this.currentValue;
	}

	@Nullable
	public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(OlapTuple tuple, OlapMeasureMember measure) {
		// Asks the measure's fact manager for a filter bound to this context and tuple; the result
		// may be null.
		IOlapFactMeasureGroupManagerForEval facts = measure.getFactManager();

		return facts.getFastNonEmptyFilter(this, tuple);
	}

	//
	// ZIP processing mode
	//

	public void markForZip() {
		// A plain flag: markForZip and unmarkForZip do not nest or count.
		this.forZip = true;
	}

	public void unmarkForZip() {
		this.forZip = false;
	}

	public boolean isForZip() {
		return this.forZip;
	}

	//
	// MISC
	//

	private static class ConstDeclaredSnapshot implements IOlapLambdaProcessingEnabled<ConstDeclaredSnapshot> {
		private final OlapConstDeclaredFunction function;
		private final OlapStack<OlapAsNamedSetPreparedInstr> asNamedSets;
		private final OlapStack<OlapTupleSet> asNamedSets_;
		private final OlapStack<S_RequestSubCubeDef> factsSubCubes;
		private final OlapStack<OlapIteratedTuple> iteratedTuples;
		private final OlapStack<GFTupleEvaluationFrame> tupleEvaluationFrames;
		private final GFMiniTupleEvaluator miniTupleEvaluators;
		private final OlapStack<OlapDeclaredFunctionCallFrame> declaredFunctionCallFrames;

		/**
		 * Saves each stack with saveEx, then empties it, and detaches the mini-tuple evaluator so
		 * the const function body starts from an empty context. Cell properties, the current node
		 * and the current instruction are left untouched.
		 */
		public ConstDeclaredSnapshot(GFContext context, OlapConstDeclaredFunction function) {
			super();

			this.function = function;
			this.asNamedSets = context.asNamedSets.saveEx();
			context.asNamedSets.clear();

			this.asNamedSets_ = context.asNamedSets_.saveEx();
			context.asNamedSets_.clear();
			this.factsSubCubes = context.factsSubCubes.saveEx();
			context.factsSubCubes.clear();
			this.iteratedTuples = context.iteratedTuples.saveEx();
			context.iteratedTuples.clear();
			this.tupleEvaluationFrames = context.tupleEvaluationFrames.saveEx();
			context.tupleEvaluationFrames.clear();
			this.miniTupleEvaluators = context.miniTupleEvaluators;
			context.miniTupleEvaluators = null;
			this.declaredFunctionCallFrames = context.declaredFunctionCallFrames.saveEx();
			context.declaredFunctionCallFrames.clear();
		}

		/**
		 * Used only by forks. It keeps the two named-set stacks and leaves every other saved stack
		 * and the evaluator null.
		 */
		private ConstDeclaredSnapshot(OlapConstDeclaredFunction function, OlapStack<OlapAsNamedSetPreparedInstr> asNamedSets, OlapStack<OlapTupleSet> asNamedSets_) {
			super();

			this.function = function;
			this.asNamedSets = asNamedSets;
			this.asNamedSets_ = asNamedSets_;
			this.factsSubCubes = null;
			this.iteratedTuples = null;
			this.tupleEvaluationFrames = null;
			this.miniTupleEvaluators = null;
			this.declaredFunctionCallFrames = null;
		}

		@Override
		public ConstDeclaredSnapshot forkForParallelLambdaProcessing() {
			OlapStack<OlapAsNamedSetPreparedInstr> asNamedSetsF = new OlapStack<OlapAsNamedSetPreparedInstr>();
			OlapStack<OlapTupleSet> asNamedSetsF_ = new OlapStack<OlapTupleSet>();

			asNamedSetsF.setupForParallelLambdaProcessing(this.asNamedSets);
			asNamedSetsF_.setupForParallelLambdaProcessing(this.asNamedSets_);

			return new ConstDeclaredSnapshot(this.function, asNamedSetsF, asNamedSetsF_);
		}

		public void restoreTo(GFContext context) {
			// Puts each saved stack back with restore and reattaches the saved mini-tuple
			// evaluator.
			context.asNamedSets.restore(this.asNamedSets);
			context.asNamedSets_.restore(this.asNamedSets_);
			context.factsSubCubes.restore(this.factsSubCubes);
			context.iteratedTuples.restore(this.iteratedTuples);
			context.tupleEvaluationFrames.restore(this.tupleEvaluationFrames);
			context.miniTupleEvaluators = this.miniTupleEvaluators;
			context.declaredFunctionCallFrames.restore(this.declaredFunctionCallFrames);
        }

		public String getFunction() {
			// Supplies the function name used in CONST_FUNCTION_AS_NAMED_SET_USAGE errors.
			return this.function.getName();
        }
		
	}
}
