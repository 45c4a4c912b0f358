/*
 * Base class for MDX evaluation instructions. Each instance holds a source location range and a
 * parent link that can be set only once. It runs either by being prepared into an
 * OlapPreparedInstr that is evaluated in a GF context, or by direct doExecute, with optional
 * listener notifications around each path. The class also provides the helpers that statements use
 * to define calculated members, category members and user measures: they resolve anchors through
 * context lookups, check scope and name clashes, and report failures as OlapEvaluationException
 * through onInstrExecutionError. A subclass picks its path with isExecutedWithPreparedInstr and
 * must override the matching doPrepare or doExecute, because both base versions throw.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdErrorLocation;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactory;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorNode;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapFactlessCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapRegularCategoryMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateCategoryHierarchyEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateMeasureEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapDynamicCategoryMemberFormulaEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapLookupCategoryMemberAnchorEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapStaticCategoryMemberFormulaEvaluationContext;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * CTXT is the execution context passed to execute. It must also be an OlapEvaluationContext when
 * the prepared path is taken, because executeWithPreparedInstr casts it.
 */
public abstract class OlapInstr<CTXT extends OlapInstrExecutionContext> {

	/**
	 * Source span of this instruction. getMdx, getMdxForDrillthrough and the error contexts built
	 * by createErrorContext all read it.
	 */
	private final OlapInstrLocationRange range;
	/**
	 * Stays null until setParent is called. After that it can only be cleared through
	 * detachFromParent, never replaced directly.
	 */
	@Nullable
	private  OlapInstr parent;

	protected OlapInstr(OlapInstrLocationRange range) {
		this.range = range;
	}

	// INSTRUCTIONS

	public boolean isSubCubeXyz() {
		//TODO 3- consider instead of isTupleSetXyz 
		return false;
	}

	// EXCEPTIONS

	public static <T> T onInstrExecutionError(IOlapEvaluationExceptionContext context,
		OlapErrorCode errorCode, Serializable...params) {

		// Always throws. The generic return type lets any method write `return
		// onInstrExecutionError(...)` whatever its own return type is, which the calc, category
		// and measure helpers below rely on.
		throw new OlapEvaluationException(context, errorCode, params);
	}

	// === CALC MEMBERS ==================================================================================================

	public static OlapCalculatedMember createCalcMember(OlapCreateCalcMemberEvaluationContext context, 
		boolean definedAtSelectStatementLevel, long declarationOrder, OlapInstrLocationRange idRange, OlapEntityIdentifier anchorId,
		String name, OlapInstr formula, OlapCellProperties properties, @Nullable String definedUniqueName) {

		// The anchor is resolved and the member is created first. The non-empty behavior is
		// attached afterwards, so an unknown measure group is only reported once anchor and name
		// checks have passed.
		OlapCalculatedMember calcMember = doCreateCalcMember(context, definedAtSelectStatementLevel, declarationOrder, idRange, anchorId, name, formula, properties, definedUniqueName);

		// A null or empty list means no non-empty behavior was declared, and the member is
		// returned without one.
		List<OlapEntityIdentifier> measureOrMeasureGroupNames = properties.getNonEmptyBehavior();
		if (measureOrMeasureGroupNames == null || measureOrMeasureGroupNames.isEmpty())
			return calcMember;

		// confdef nonempty behavior
		for (OlapEntityIdentifier measureOrMeasureGroupName : measureOrMeasureGroupNames) {
			// If any entry is the "one" marker, the whole behavior becomes
			// S_NonEmptyBehavior.one() and the other entries are not resolved. For example, [Foo]
			// followed by the marker yields one(), and [Foo] is never checked.
			if (isOne(measureOrMeasureGroupName)) {
				calcMember.setDefinedNonEmptyBehavior(S_NonEmptyBehavior.one());
				return calcMember;
			}
		}

		// Entries are resolved in order. The first one that resolves to neither a measure nor a
		// measure group aborts with an error that lists every visible measure group.
		List<S_NonEmptyBehaviorNode> neFacts = new ArrayList<>();
		for (OlapEntityIdentifier measureOrMeasureGroupName : measureOrMeasureGroupNames) {
			S_NonEmptyBehaviorNode facts = resolveMeasureOrMeasureGroupForNEB(context, measureOrMeasureGroupName);
			if (facts == null) {
				return onInstrExecutionError(context, OlapErrorCode.CALC_MEMBER_NON_EMPTY_BEHAVIOR_UNKNOWN_MEASURE_GROUP, name, measureOrMeasureGroupName.asMdxString(), measureGroupNames(context));
			} else {
				neFacts.add(facts);
			}
		}
		// All resolved nodes are combined into a single behavior for the member.
		calcMember.setDefinedNonEmptyBehavior(S_NonEmptyBehaviorFactory.createForCellProperties(neFacts));
		return calcMember;
	}

	/**
	 * Only a one-part identifier can match. Its name is compared with the marker's MDX value using
	 * case-sensitive equals, so two-part identifiers always return false.
	 */
	private static boolean isOne(OlapEntityIdentifier measureOrMeasureGroupName) {
		String one = S_NonEmptyBehavior.one().asMdxResult().value();
		if (measureOrMeasureGroupName.getPartCount() == 1) {
			String name = measureOrMeasureGroupName.getLastPartAsName();
			return one.equals(name);
		}
		return false;
	}

	/**
	 * Tries the identifier as a measure first. A measure whose cube has a fact manager gives a
	 * node that pairs its group's manager with the measure itself. Otherwise resolution falls back
	 * to reading the identifier as a measure group name.
	 */
	private static @Nullable S_NonEmptyBehaviorNode resolveMeasureOrMeasureGroupForNEB(OlapCreateCalcMemberEvaluationContext context, OlapEntityIdentifier measureOrMeasureGroupName) {
		OlapNonScalarEntity entity = context.lookupEntityByMdxIdentifier(context.getNameContext(), OlapMdxEntityLookupKinds.CUBE_ENTITY, measureOrMeasureGroupName);
		if (entity instanceof OlapMeasureMember measure) {
			String group = measure.getMeasureGroupName();
			OlapCube cube = measure.getCube();
			OlapFactCubeManager factManager = cube.getNullableCubeFactManager();
			if (factManager != null) {
				OlapFactMeasureGroupBaseManager resolved = factManager.getFactManager(group);
				return new S_NonEmptyBehaviorNode(resolved, measure);
			}
		}
		return resolveMeasureGroupForNEB(context, measureOrMeasureGroupName);
	}

	/**
	 * Key identifiers never resolve. One part means the group name is looked up in every cube
	 * visible under the schema permissions, and the first cube that has it wins. Two parts mean
	 * cube name then group name. Three or more parts return null.
	 */
	private static @Nullable S_NonEmptyBehaviorNode resolveMeasureGroupForNEB(OlapCreateCalcMemberEvaluationContext context, OlapEntityIdentifier measureOrMeasureGroupName) {
		if (measureOrMeasureGroupName.isKey())
			return null;

		OlapSchema schema = context.getSchema();

		if (measureOrMeasureGroupName.getPartCount() == 1) {
			List<OlapCube> cubes = schema.getCubes(context.getSchemaPermissions());
			for (OlapCube cube : cubes) {
				OlapFactCubeManager fm = cube.getNullableCubeFactManager();
				if (fm != null) {
					OlapFactMeasureGroupBaseManager facts = fm.getFactManager(measureOrMeasureGroupName.getLastPartAsName());
					if (facts != null)
						return new S_NonEmptyBehaviorNode(facts);
				}
			}
		}

		if (measureOrMeasureGroupName.getPartCount() == 2) {
			OlapCube cube = schema.lookupCubeByName(context.getSchemaPermissions(), context.getNameContext(), measureOrMeasureGroupName.getPartAsName(0));
			if (cube != null) {
				OlapFactCubeManager fm = cube.getNullableCubeFactManager();
				if (fm != null) {
					OlapFactMeasureGroupBaseManager facts = fm.getFactManager(measureOrMeasureGroupName.getLastPartAsName());
					if (facts != null)
						return new S_NonEmptyBehaviorNode(facts);
				}
			}
		}

		return null;
	}

	/**
	 * Builds the group list shown in the unknown-group error. Group names are MDX-escaped, and the
	 * cube prefix appears only when more than one cube is visible. For example, one cube with
	 * groups A and B gives "[A],[B]", and two cubes give "[Sales].[A],[Sales].[B],[Stock].[C]".
	 */
	private static String measureGroupNames(OlapCreateCalcMemberEvaluationContext context) {
		OlapSchema schema = context.getSchema();
		List<OlapCube> cubes = schema.getCubes(context.getSchemaPermissions());
		boolean singleCube = (cubes.size() == 1);

		StringBuilder sb = new StringBuilder();

		for (OlapCube cube : cubes) {
			@Nullable OlapFactCubeManager fm = cube.getNullableCubeFactManager();
			if (fm != null) {
				for (OlapFactMeasureGroupBaseManager facts : fm.getFactManagers()) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					if (!singleCube) {
						sb.append("[").append(cube.getNameX()).append("].");
					}
					sb.append("[").append(CdMdxUtils.escape(facts.getMeasureGroupName())).append("]");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Resolves anchorId with every lookup kind except sets and dispatches on the anchor's type to
	 * find the level or member the calculated member hangs under. A null or filtered-out anchor
	 * gives CALC_MEMBER_MISSING_ENTITY.
	 */
	private static OlapCalculatedMember doCreateCalcMember(OlapCreateCalcMemberEvaluationContext context, 
		boolean definedAtSelectStatementLevel, long declarationOrder, OlapInstrLocationRange idRange, OlapEntityIdentifier anchorId,
		String name, OlapInstr formula, OlapCellProperties properties, @Nullable String definedUniqueName) {

		OlapNonScalarEntity anchor =
			context.lookupEntityByMdxIdentifier(context.getNameContext(), OlapMdxEntityLookupKinds.ALL_BUT_SET, anchorId);

		if (!anchor.isMdxNull() && !anchor.isFilteredOut()) {

			if (anchor instanceof OlapDimension danchor) {

				// On the measures dimension the member is placed on the dimension's only level.
				if (danchor.isMeasures()) {
					OlapMeasuresDimension manchor = (OlapMeasuresDimension) danchor;
					OlapLevel lanchor = manchor.getLevel(); // measures level
					assertNotOverwritingExistingMember(context, lanchor, name);
					return OlapMemberFactory.createOlapCalculatedMember(context, 
						definedAtSelectStatementLevel, declarationOrder, name, lanchor, idRange, formula, properties, definedUniqueName);
				}
				else if (danchor.isSingleHierarchy(context.getDimensionsPermissions())) {
					// A dimension with exactly one permitted hierarchy anchors on that hierarchy's
					// first level. A dimension with several hierarchies falls through to the
					// CALC_MEMBER_ANCHOR_TYPE error below.
					OlapHierarchy hanchor = danchor.getSingleHierarchy(context.getDimensionsPermissions());
					OlapLevel lanchor = hanchor.getFirstLevel();
					assertNotOverwritingExistingMember(context, lanchor, name);
					return OlapMemberFactory.createOlapCalculatedMember(context, 
						definedAtSelectStatementLevel, declarationOrder, name, lanchor, idRange, formula, properties, definedUniqueName);
				}
			}

			else if (anchor instanceof OlapHierarchy hanchor) {
				// A hierarchy anchor places the member on its first level, like the
				// single-hierarchy dimension case.
				OlapLevel lanchor = hanchor.getFirstLevel();
				assertNotOverwritingExistingMember(context, lanchor, name);
				return OlapMemberFactory.createOlapCalculatedMember(context, 
					definedAtSelectStatementLevel, declarationOrder, name, lanchor, idRange, formula, properties, definedUniqueName);
			}

			else if (anchor instanceof OlapLevel lanchor) {
				// The name clash is checked before the depth test, so a clashing name on a deeper
				// level reports the overwrite error first.
				assertNotOverwritingExistingMember(context, lanchor, name);

				// only the top level may anchor a calculated member (no orphans)
				if (lanchor.getDepth() != 0) {
					OlapNameContext nameContext = context.getNameContext();
					// onInstrExecutionError throws, so the member is never created for a level
					// deeper than 0.
					onInstrExecutionError(context, OlapErrorCode.CALC_MEMBER_ORPHAN, name, lanchor.getUniqueName(nameContext));
				}
				return OlapMemberFactory.createOlapCalculatedMember(context, 
					definedAtSelectStatementLevel, declarationOrder, name, lanchor, idRange, formula, properties, definedUniqueName);
			}

			else if (anchor instanceof OlapMember manchor) {
				// A member on the last level would get a child with no level to live on.
				if (manchor.getLevel().isLast()) {
					// TODO 3- consider moving this to different phase
					if (manchor.getDimension().isFactIndexing() || !context.isGlobalContext()) {
						// This case is refused when the dimension indexes facts or when the
						// context is not global.
						OlapNameContext nameContext = context.getNameContext();
						return 
							onInstrExecutionError(context, OlapErrorCode.CALC_MEMBER_LAST_LEVEL, name, manchor.getUniqueName(nameContext));
					}
					else {
						// TODO adding a new level globally is not a good idea!
						int depth = manchor.getLevel().getDepth() + 1;
						// Otherwise a level one deeper is appended to the anchor's hierarchy. For
						// an anchor at depth 2 the new level is "Level-3" at depth 3. The level is
						// added before the overwrite check below, so it stays in the hierarchy
						// even if that check throws.
						OlapLevel newLevel =
							new OlapLevel(manchor.getHierarchy(), "Level-" + depth, null, depth, null, false, true, true, false);
						manchor.getHierarchy().addLevel(newLevel);
					}
				}
				// The name is checked against the anchor member's own children, because the new
				// member becomes one of them.
				assertNotOverwritingExistingMember(context, manchor, name);
				OlapCalculatedMember calcMember =
					OlapMemberFactory.createOlapCalculatedMember(context, 
						definedAtSelectStatementLevel, declarationOrder, name, manchor, idRange, formula, properties, definedUniqueName);

				return calcMember;
			}

			// Reached for a non-null anchor of any other kind, and for a multi-hierarchy
			// dimension.
			return onInstrExecutionError(context, OlapErrorCode.CALC_MEMBER_ANCHOR_TYPE, name, anchorId.asString(), anchor.getFriendlyTypeName());

		}
		else {
			return onInstrExecutionError(context, OlapErrorCode.CALC_MEMBER_MISSING_ENTITY, name, anchorId.asString());
		}
	}

	/**
	 * Uses the member's unfiltered lookup, so a child hidden by a filter still counts as a clash.
	 */
	private static void assertNotOverwritingExistingMember(
		OlapCreateCalcMemberEvaluationContext context, OlapMember member, String name) {

		OlapNameContext nameContext = context.getNameContext();
		OlapMember existingMember = member.unfilteredLookupMemberByName(nameContext, name);
		assertNullExistingMember(context, existingMember, name);
	}

	/**
	 * Level variant of the same check. It also looks up without filtering.
	 */
	private static void assertNotOverwritingExistingMember(
		OlapCreateCalcMemberEvaluationContext context, OlapLevel level, String name) {

		OlapNameContext nameContext = context.getNameContext();
		OlapMember existingMember = level.unfilteredLookupMemberByName(nameContext, name);
		assertNullExistingMember(context, existingMember, name);
	}

	/**
	 * Raises CALC_MEMBER_OVERWRITE_MEMBER with the clashing member's unique name. A null
	 * existingMember means the name is free.
	 */
	private static void assertNullExistingMember(OlapCreateCalcMemberEvaluationContext context,
		@Nullable OlapMember existingMember, String name) {
		if (existingMember != null) {
			OlapNameContext nameContext = context.getNameContext();
			onInstrExecutionError
				(context, OlapErrorCode.CALC_MEMBER_OVERWRITE_MEMBER, name, existingMember.getUniqueName(nameContext));
		}
	}

	// INSTRUCTIONS

	public abstract String typeForError();

	public @Nullable OlapInstr getParent() {
		return parent;
	}

	/**
	 * A second call throws even if it passes the same parent. Re-parenting requires
	 * detachFromParent first.
	 */
	public void setParent(OlapInstr parent) {
		// NO DETACHMENT, NO RE-ADOPTION
		if (this.parent != null) {
			throw new CdProgrammingException("Parent [" + this.parent.getClass().getName() + "] setup already!");
		}
		this.parent = parent;
	}

	/**
	 * Throws if there is no parent, so detach and set must alternate strictly.
	 */
	public void detachFromParent() {
		// detaching without a parent is a programming error
		if (parent == null) {
			throw new CdProgrammingException("No parent available in [" + getClass().getName() + "]!");
		}
		this.parent = null;
	}

	public abstract void accept(OlapInstrVisitor visitor);

	public OlapInstrLocationRange getLocationRange() {
		return range;
	}

	// EXECUTION ---------------------------------------------------------

	public final OlapPreparedInstr prepare(IOlapPrepareContext context) {
		// The listener is optional. Without one, doPrepare runs with no begin/end notifications.
		OlapInstrExecListener listener = context.getInstrExecListener();
		if (listener != null) {
			var pInstr = doPrepareAndListen(context, listener);
			return pInstr;
		}
		var pInstr = doPrepare(context);
		return pInstr;
	}

	/**
	 * Every beginInstrPrepare is matched by exactly one end call: endInstrPrepare on success, or
	 * endInstrPrepareOnError before the RuntimeException is rethrown unchanged.
	 */
	private OlapPreparedInstr doPrepareAndListen(IOlapPrepareContext context, OlapInstrExecListener listener) {
		listener.beginInstrPrepare(this);
		try {
			var pInstr = doPrepare(context);
			listener.endInstrPrepare(this, pInstr);
			return pInstr;
		}
		catch (RuntimeException ex) {
			listener.endInstrPrepareOnError(this, ex);
			throw ex;
		}
	}

	/**
	 * Default for instructions that take the direct path. Any subclass that returns true from
	 * isExecutedWithPreparedInstr must override this.
	 */
	protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
		throw new RuntimeException("internal error: " + getClass().getSimpleName() + " :prepare not implemented!");
	}

	public abstract boolean isExecutedWithPreparedInstr();

	/**
	 * Housekeeping runs whether execute returns or throws.
	 */
	public final OlapEntity executeWithHousekeeping(CTXT context) {
		try {
			return execute(context);
		}
		finally {
			context.performHousekeeping();
		}
	}

	/**
	 * The subclass flag fixes the path. The prepared path is always entered with
	 * markedForValueEvaluation set to false from here.
	 */
	public final OlapEntity execute(CTXT context) {
		OlapEntity res;
		if (isExecutedWithPreparedInstr()) {
			res = executeWithPreparedInstr(context, false);
		}
		else {
			res = executeWithoutPreparedInstr(context);
		}
		return res;
	}

	private OlapEntity executeWithPreparedInstr(CTXT context, boolean markedForValueEvaluation) {
		// The cast requires CTXT to be an OlapEvaluationContext. Each call builds a new GF context
		// and prepares again, because nothing prepared is kept on the instruction.
		GFContext gContext = ((OlapEvaluationContext) context).createGFContext();
		IOlapPrepareContext pContext = gContext.getPrepareContext();
		OlapPreparedInstr prepared = prepare(pContext);
		OlapEntity res = prepared.eval(gContext, markedForValueEvaluation);
		return res;
	}

	private OlapEntity executeWithoutPreparedInstr(CTXT context) {
		// The previous current instruction is saved and restored in finally, so nested executions
		// unwind to the right instruction even on error.
		OlapInstr prev = context.pushCurrentInstruction(this);
		try {
			OlapInstrExecListener listener = context.getInstrExecListener();
			return listener != null ?
				executeWithoutPreparedInstrAndListen(context, listener) :
				doExecuteWithoutPreparedInstr(context);
		}
		finally {
			context.popCurrentInstruction(prev);
		}
	}

	/**
	 * Same begin/end pairing as doPrepareAndListen, applied to direct execution.
	 */
	private OlapEntity executeWithoutPreparedInstrAndListen(CTXT context, OlapInstrExecListener listener) {
		listener.beginInstrExecute(this);
		try {
			OlapEntity entity = doExecuteWithoutPreparedInstr(context);
			listener.endInstrExecute(this, entity);
			return entity;
		}
		catch (RuntimeException ex) {
			listener.endInstrExecuteOnError(this, ex);
			throw ex;
		}
	}

	private OlapEntity doExecuteWithoutPreparedInstr(CTXT context) {
		// Cancellation is checked before every direct execution step. The constrained violation
		// hook fires only when both this instruction and the context opt in.
		context.assertNotCancelling("instr-execute");
		if (isConstrainedEnabled() && context.isConstrained()) {
			context.onConstrainedViolation();
		}

		OlapEntity entity = doExecute(context);

		return entity;
	}

	/**
	 * Default for instructions that take the prepared path. Reaching it means the path flag and
	 * the overridden method disagree.
	 */
	protected OlapEntity doExecute(CTXT context) {
		throw new RuntimeException("internal error: inconsistent instr. processing [" + getClass().getSimpleName() + "]");
	}

	// MISC

	public boolean isConstrainedEnabled() {
		// Instructions that should not trigger onConstrainedViolation override this to return
		// false.
		return true;
	}

	/**
	 * Overload for MDX-level error codes. It wraps the code in an OlapError at the context's error
	 * location before throwing.
	 */
	protected <T> T onInstrExecutionError(IOlapEvaluationExceptionContext context,
		CdMdxErrorCode errorCode, Serializable...params) {

		OlapError<CdErrorLocation, CdErrorCode> error =
			new OlapError<>(context.getErrorLocation(), errorCode, params);
		throw new OlapEvaluationException(error);
	}

	/**
	 * Always throws TYPE_MISMATCH with expected and actual type names. The generic return type
	 * serves the same purpose as in onInstrExecutionError.
	 */
	protected <T> T onInstrExecutionTypeMismatchError(IOlapEvaluationExceptionContext context,
		String expectedType, String actualType) {
		throw new OlapEvaluationException(context, OlapErrorCode.TYPE_MISMATCH, expectedType, actualType);
	}

	public boolean isNull() {
		return false;
	}

	public boolean isMissingFunctionArgument() {
		return false;
	}

	public abstract String toStringForDebugger();

	public boolean isWorthProfiling() {
		return false;
	}

	/**
	 * Both MDX accessors return the text of this instruction's location range. Subclasses may
	 * override either one.
	 */
	public String getMdx() {
		OlapInstrLocationRange range = getLocationRange();
		return range.asString();
	}

	public String getMdxForDrillthrough() {
		OlapInstrLocationRange range = getLocationRange();
		return range.asString();
	}

	// === CATEGORY MEMBERS ==================================================================================================

	protected OlapDimension lookupCategoryDimension(OlapMdxStatementExecutionContext context, OlapEntityIdentifier id) {

		// The dimension is the first identifier part, parts [0,1). For example,
		// [Geo].[Regions].[Europe] gives [Geo].
		OlapEntityIdentifier dimensionId = id.subIdentifier(0, 1);

		// A factless cube over the schema provides a cube-select context, so cube entities can be
		// looked up even when the statement has no cube.
		OlapCube cube = 
			new OlapFactlessCube(getLocationRange(), "create-category-hierarchy-", context.getSchema());
		OlapCreateCategoryHierarchyEvaluationContext evalContext =
			new OlapCreateCategoryHierarchyEvaluationContext(
				new OlapMdxStatementWithCubeSelectExecutionContext(
					context.getRequestContext(), context.getRequestProperties(), context.getAnnotations(),
					context.getInstrExecListener(), context.getSchema(), cube, true));

		OlapNonScalarEntity entity = 
			evalContext.lookupEntityByMdxIdentifier(evalContext.getNameContext(), OlapMdxEntityLookupKinds.CUBE_ENTITY, dimensionId);
		// Unknown or filtered-out identifiers are reported as an unknown dimension. Any other
		// entity kind gets the mismatch error below.
		if (entity.isMdxNull() || entity.isFilteredOut()) {
			throw new OlapEvaluationException(context, OlapErrorCode.CAT_HIERARCHY_DIMENSION_UNKNOWN, dimensionId.asString());
		}
	
		if (entity instanceof OlapDimension dimension) {
			return dimension;
		}
		else {
			throw new OlapEvaluationException(context, OlapErrorCode.CAT_HIERARCHY_DIMENSION_MISMATCH,
				dimensionId.asString(), entity.getFriendlyTypeName());
		}
	}

	protected String getCategoryHierarchyName(IOlapEvaluationExceptionContext errorContext, OlapEntityIdentifier id) { 

		// The hierarchy name is the second part, parts [1,2). For [Geo].[Regions].[Europe] this is
		// "Regions". A part that is not a single regular name is rejected.
		OlapEntityIdentifier hierarchyId = id.subIdentifier(1, 2);
		String hierarchyName = hierarchyId.asSingleRegularName();
		if (hierarchyName == null) {
			throw new OlapEvaluationException(errorContext, OlapErrorCode.CAT_HIERARCHY_NAME_INVALID, id.asString());
		}

		return hierarchyName;
	}

	protected OlapAbstractCategoryMember createCategoryMember(OlapMdxStatementExecutionContext context, OlapHierarchyScope scope, OlapEntityIdentifier id,
		boolean dynamicEvaluation, OlapInstr formula, OlapCategoryMemberProperties properties) {

		// The last part is the new member's name. The parent is the member named by all the parts
		// before it.
		String name = id.getLastPartAsName();
		OlapMember parent = lookupParentMember(context, scope, id, name);
		return new OlapRegularCategoryMember(context, this, scope, id, dynamicEvaluation, formula, properties, parent, name);
	}

	private OlapMember lookupParentMember(OlapMdxStatementExecutionContext context, OlapHierarchyScope scope, OlapEntityIdentifier id, String name) {

		OlapLookupCategoryMemberAnchorEvaluationContext evalContext;
		// A context that already selects a cube is reused. Otherwise a factless cube is built so
		// the anchor can still be looked up.
		if (context instanceof OlapMdxStatementWithCubeSelectExecutionContext) {
			evalContext = new OlapLookupCategoryMemberAnchorEvaluationContext(context);
		} else {

			OlapCube cube =
				new OlapFactlessCube(getLocationRange(), "create-category-member-", context.getSchema());
			evalContext =
				new OlapLookupCategoryMemberAnchorEvaluationContext(
					new OlapMdxStatementWithCubeSelectExecutionContext(
						context.getRequestContext(), context.getRequestProperties(), context.getAnnotations(),
						context.getInstrExecListener(), context.getSchema(), cube, true));
		}
		return doLookupParentMember(evalContext, scope, id, name);
	}

	private OlapMember doLookupParentMember(OlapLookupCategoryMemberAnchorEvaluationContext context, OlapHierarchyScope scope,
		OlapEntityIdentifier id, String name) {

		// Drops the last part. For example, [Geo].[Regions].[Europe].[North] gives the anchor
		// [Geo].[Regions].[Europe].
		OlapEntityIdentifier anchorId = id.subIdentifier(0, id.getPartCount() - 1);

		OlapNonScalarEntity anchor = 
			context.lookupEntityByMdxIdentifier(context.getNameContext(), OlapMdxEntityLookupKinds.ALL_BUT_SET, anchorId);
		if (anchor.isMdxNull() || anchor.isFilteredOut()) {
			return onInstrExecutionError(context, OlapErrorCode.CAT_MEMBER_ANCHOR_MISSING, id.asString());
		}

		if (!(anchor instanceof OlapMember)) {
			return onInstrExecutionError(context, OlapErrorCode.CAT_MEMBER_ANCHOR_INVALID_TYPE, id.asString(), anchor.getFriendlyTypeName());
		}
	
		// check hierarchy and scope match
		OlapMember mAnchor = (OlapMember) anchor;
		OlapHierarchy hierarchy = mAnchor.getHierarchy();
		// The requested scope must match the anchor hierarchy's scope. For example, a SESSION
		// category member cannot hang under a schema-based hierarchy.
		switch (scope) {
			case SCHEMA:
				if (!hierarchy.isSchemaBased()) {
					return onInstrExecutionError(context, OlapErrorCode.CAT_HIERARCHY_MISMATCH, id.asString(), 
						hierarchy.getScope(), OlapHierarchyScope.SCHEMA);
				}
				break;
			case SESSION:
				if (!hierarchy.isSessionBased()) {
					return onInstrExecutionError(context, OlapErrorCode.CAT_HIERARCHY_MISMATCH, id.asString(), 
						hierarchy.getScope(), OlapHierarchyScope.SESSION);
				}
				break;
			case REQUEST:
				if (!hierarchy.isRequestBased()) {
					return onInstrExecutionError(context, OlapErrorCode.CAT_HIERARCHY_MISMATCH, id.asString(), 
						hierarchy.getScope(), OlapHierarchyScope.REQUEST);
				}
				break;
	
			default:
				// Reached only for a scope value not handled above.
				throw new RuntimeException("internal error : unknown category member scope [" + scope + "]");
		}
	
		// anchor can't be calculated member
		if (mAnchor.isCalculated()) {
			// Calculated members cannot be parents of category members.
			return onInstrExecutionError(context, OlapErrorCode.CAT_MEMBER_ANCHOR_INVALID_CALC_MEMBER, id.asString());
		}

		// anchor should be in a hierarchy that accepts category members
		if (!mAnchor.getHierarchy().acceptCategoryMembers()) {
			// The hierarchy itself must allow category members.
			return onInstrExecutionError(context, OlapErrorCode.CAT_MEMBER_ANCHOR_INVALID_HIERARCHY, id.asString());
		}

		// must not overwrite an existing child
		OlapMemberFilter tupleFilter = context.getMemberFilter();
		// Children are read through the context's member filter. Names are compared
		// case-insensitively, so "north" clashes with an existing "North".
		OlapIterator<OlapMember> children = mAnchor.getChildren(tupleFilter);
		// The iterator is reset before reading. next() returns null once the children are
		// exhausted.
		children.reset();
		OlapMember child;
		while ((child = children.next()) != null) {
			if (child.getNameX().equalsIgnoreCase(name)) {
				return onInstrExecutionError(context, OlapErrorCode.CAT_MEMBER_OVERWRITE_MEMBER, id.asString());
			}
		}
		// OK
		return mAnchor;
	}

	/**
	 * Dynamic evaluation uses the caller's statement context and cube. Static evaluation builds
	 * its own statement context plus cluster contexts, and tears them down afterwards.
	 */
	public Object evaluateCategoryMemberFormula(
		OlapMdxStatementExecutionContext context, OlapHierarchyScope scope, OlapEntityIdentifier id,
		boolean dynamicEvaluation, OlapInstr formula) {

		S_MdxStatementRequestContextRef clusterContextRef = null;
		Object o;
		try {
			OlapEvaluationContext evalContext;
			if (dynamicEvaluation) {
				evalContext = setupCategoryMemberFormulaDynamicEvaluationContext(context, scope);
			}
			else {
				evalContext = setupCategoryMemberFormulaStaticEvaluationContext(context, scope);
				OlapMdxStatementExecutionContext sContext = evalContext.getStatementExecutionContext();
				// Only the static path creates a cluster context. On the dynamic path the
				// reference stays null and is still passed to deleteClusterContext.
				clusterContextRef = sContext.createClusterContext();
				sContext.createClusterStaticContext();
			}
			try {
				Object res = doEvaluateFormula(evalContext, id, formula);
				o = res;
			}
			finally {
				// Housekeeping is limited to the static context created here. The dynamic path
				// shares the caller's context and leaves it alone.
				if (!dynamicEvaluation) {
					OlapMdxStatementExecutionContext sContext = evalContext.getStatementExecutionContext();
					sContext.performHousekeeping();
				}
			}
		}
		finally {
			// Runs even when context setup or evaluation throws, so a created cluster context is
			// always deleted.
			context.deleteClusterContext(clusterContextRef);
		}
		return o;
	}

	/**
	 * Cube choice follows this order: the selected cube's underlying cube, then the schema's first
	 * cube, then a new factless cube when the schema has none.
	 */
	protected OlapEvaluationContext setupCategoryMemberFormulaStaticEvaluationContext(OlapMdxStatementExecutionContext sContext, OlapHierarchyScope scope) {
		OlapCube cube;
		if (sContext instanceof OlapMdxStatementWithCubeSelectExecutionContext) {
			cube = sContext.getCube().getUnderlying();
		} else {
			OlapSchema schema = sContext.getSchema();
			if (schema.getCubeCount() > 0) {
				cube = schema.getFirstCube();
			} else {
				cube = 
					new OlapFactlessCube(getLocationRange(), "eval-category-static-member-", schema); // last resort
			}
		}

		OlapProperties requestProperties;
		// Schema-scoped members are evaluated with the engine properties instead of the request
		// properties.
		if (scope == OlapHierarchyScope.SCHEMA) {
			requestProperties = sContext.getRequestContext().getOlapEngineProperties();
		}
		else {
			requestProperties = sContext.getRequestProperties();
		}

		OlapMdxStatementWithCubeSelectExecutionContext statementContext =
			new OlapMdxStatementWithCubeSelectExecutionContext(
				sContext.getRequestContext(), requestProperties, sContext.getAnnotations(),
				sContext.getInstrExecListener(), sContext.getSchema(), cube, true);
		statementContext.adoptMdxExtraExecutionLOCK(sContext);
		return new OlapStaticCategoryMemberFormulaEvaluationContext(statementContext, cube);
	}

	protected OlapEvaluationContext setupCategoryMemberFormulaDynamicEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapHierarchyScope scope) {
		OlapCube cube = scontext.getCube();
		return new OlapDynamicCategoryMemberFormulaEvaluationContext(scontext, cube);
	}

	/**
	 * A tuple set is returned as an iterator, and a single tuple is first wrapped into a one-tuple
	 * set. A subcube is returned as is. Any other result type is an error.
	 */
	private Object doEvaluateFormula(OlapEvaluationContext evalContext, OlapEntityIdentifier id, OlapInstr formula) {

		OlapEntity entity = formula.execute(evalContext);
		
		// TYPE: TUPLE SET
		if (entity instanceof OlapTupleSet) {
			return formulaAsSet(evalContext, id, formula, (OlapTupleSet) entity);
		}
	
		// TYPE: TUPLE
		if (entity instanceof OlapTuple) {
			return formulaAsSet(evalContext, id, formula, OlapSetFactory.instance((OlapTuple) entity));
		}
	
		// TYPE: SUBCUBE
		if (entity instanceof OlapSubCubeEntity) {
			return formulaAsSubCube(evalContext, id, formula, (OlapSubCubeEntity) entity);
		}
	
		return onInstrExecutionError(evalContext, OlapErrorCode.CAT_MEMBER_TUPLES_INVALID, id.asString(), entity.getFriendlyTypeName());
	}

	/**
	 * Walks every tuple and rejects the set if any member is calculated or a measure. The check
	 * runs the iterator to its end, so the returned iterator is positioned past the last tuple.
	 */
	private OlapIterator<? extends OlapTuple> formulaAsSet(OlapEvaluationContext evalContext, OlapEntityIdentifier id, OlapInstr formula, OlapTupleSet res) {

		OlapIterator<? extends OlapTuple> tuples = res.getIterator(true);

		boolean isEmpty = true;
		OlapTuple tuple;
		while ((tuple = tuples.next()) != null) {
			isEmpty = false;
			int count = tuple.getMemberCount();
			for (int ii = 0; ii < count; ii++) {
				OlapMember member = tuple.getMember(ii);
				if (member.isCalculated() || member.isMeasure()) {
					return onInstrExecutionError(evalContext, OlapErrorCode.CAT_MEMBER_WITH_CALC_MEMBER,
						id.asString(), ONames.uname4Log(member));
				}
			}
		}
	
		return tuples;
	}

	/**
	 * Returns the subcube unchanged, with no member checks.
	 */
	private OlapSubCubeEntity formulaAsSubCube(OlapEvaluationContext evalContext, OlapEntityIdentifier id, OlapInstr formula, OlapSubCubeEntity res) {
		// TODO check members are not in calculated set
		return res;
	}

	// === CALCULATED MEASURES ==========================================================================================

	public IOlapEvaluationExceptionContext createErrorContext(Locale locale, OlapNameContext nameContext, boolean dimensionalityCheck) {
		// Each call returns a new anonymous context that captures locale, name context and flag.
		// The error location always comes from this instruction. snapshotForError returns the same
		// object because none of these values change.
		return new IOlapEvaluationExceptionContext() {

			@Override public Locale getLocale() {
				return locale;
			}

			@Override public OlapNameContext getNameContext() {
				return nameContext;
			}

			@Override public OlapInstrLocationRange getErrorLocation() {
				return OlapInstr.this.getLocationRange();
			}

			@Override public IOlapEvaluationExceptionContext snapshotForError() {
				return this;
			}

			@Override public boolean isDimensionalityCheck() {
				return dimensionalityCheck;
			}
		};
	}

	/**
	 * Builds a user measure on the cube's measures level from a formula that names one regular
	 * measure. Aggregation type, format string, empty-is-zero and data type are inherited from
	 * that measure when the properties leave them unset.
	 */
	public OlapUserMeasureMember createUserMeasure(
		OlapCreateMeasureEvaluationContext context, @Nullable OlapHierarchy defaultTimeHierarchy, OlapCube cube, 
		boolean definedAtSelectStatementLevel, String measureName, OlapInstr formula, OlapCellProperties properties) {

		OlapLevel level = cube.getMeasuresDimension().getLevel();

		List<OlapMeasureMember> refMeasures = evalRefMeasures(context, measureName, formula);
		IOlapBuilderBaseFactsDef measureGroup = assertSingleMeasureGroup(context, measureName, refMeasures);

		// aggregation type
		OlapAggregationType hierarchyAggregationType = properties.getAggregationType();
		// Without an explicit aggregation type, exactly one referenced measure must exist to
		// supply it.
		if (hierarchyAggregationType == null) {
			if (refMeasures.size() != 1) {
				throw new OlapEvaluationException(context, OlapErrorCode.MEASURE_FORMULA_MISSING_AGGREGATION, measureName);
			}
			hierarchyAggregationType = refMeasures.get(0).getHierarchyAggregationType();
		}

		OlapHierarchy rollupHierarchy;
		// Aggregation types that need a rollup hierarchy take the default time hierarchy. Without
		// one, the measure is rejected.
		if (hierarchyAggregationType.isRollupHierarchyRequired()) {
			rollupHierarchy = defaultTimeHierarchy;
			if (rollupHierarchy == null) {
				throw new OlapEvaluationException(context, OlapErrorCode.INVALID_AGGREGATION_TYPE, hierarchyAggregationType, measureName);
			}
		}
		else {
			rollupHierarchy = null;
		}

		// Inheritance must run before isEmptyIsZero is read, so an inherited true value is used.
		inheritFormatString(properties, refMeasures);
		inheritEmptyIsZero(properties, refMeasures);
		boolean emptyIsZero = properties.isEmptyIsZero();

		OlapBuilderInputType cubeDataType = extractCubeDataType(refMeasures);
		OlapUserMeasureMember measure = new OlapUserMeasureMember(
				level, measureGroup, measureName, hierarchyAggregationType, rollupHierarchy,
			emptyIsZero, cubeDataType, properties, definedAtSelectStatementLevel, refMeasures);
		return measure;
	}

	private List<OlapMeasureMember> evalRefMeasures(OlapCreateMeasureEvaluationContext context, String measureName, OlapInstr formula) {

		// Only a bare identifier that executes to a regular measure is accepted. An expression
		// such as [A]+[B] gives MEASURE_FORMULA_NOT_SUPPORTED, so the returned list always has
		// exactly one element.
		if (formula instanceof OlapIdentifierInstr) {
			OlapEntity res = formula.execute(context);
			if (res instanceof OlapMeasureMember measure && measure.isRegular()) {
				return Collections.singletonList((OlapMeasureMember) res);
			}
		}
		throw new OlapEvaluationException(context, OlapErrorCode.MEASURE_FORMULA_NOT_SUPPORTED, measureName);
	}

	/**
	 * Groups are compared by identity, so two measures whose groups are different objects fail
	 * even if their names match. An empty list gives MEASURE_MISSING_MEASURES.
	 */
	private IOlapBuilderBaseFactsDef assertSingleMeasureGroup(OlapCreateMeasureEvaluationContext context, String measureName, List<OlapMeasureMember> measures) {
		IOlapBuilderBaseFactsDef measureGroup = null;
		for (OlapMeasureMember measure : measures) {
			if (measureGroup == null) {
				measureGroup = measure.getMeasureGroup();
			} else if (measureGroup != measure.getMeasureGroup()) {
				return onInstrExecutionError(context, OlapErrorCode.MEASURE_MULTIPLE_MEASURE_GROUPS, measureName, extractMeasureGroups(measures));
			}
		}
		if (measureGroup == null) {
			return onInstrExecutionError(context, OlapErrorCode.MEASURE_MISSING_MEASURES, measureName);
		}
		return measureGroup;
	}

	/**
	 * Formats each measure with its group for the error text. For example, two measures give
	 * "[Amount]@[Sales],[Qty]@[Stock]".
	 */
	private static String extractMeasureGroups(List<OlapMeasureMember> measures) {
		StringBuilder sb = new StringBuilder();
		for (int mm = 0; mm < measures.size(); mm++) {
			OlapMeasureMember measure = measures.get(mm);
			if (mm > 0) {
				sb.append(",");
			}
			sb.append("[").append(measure.getNameX()).append("]")
				.append("@")
				.append("[").append(measure.getMeasureGroupName()).append("]");
		}
		return sb.toString();
	}

	/**
	 * Copies the format string only when none is defined, there is exactly one referenced measure,
	 * and that measure has one.
	 */
	public static void inheritFormatString(OlapCellProperties properties, List<OlapMeasureMember> refMeasures) {
		if (properties.isFormatStringDefined()) {
			return;
		}
		if (refMeasures.size() != 1) {
			return;
		}
		OlapCellProperties refMeasureProperties = refMeasures.get(0).getCellProperties();
		if (refMeasureProperties != null) {
			OlapCellPropertyValue formatString = refMeasureProperties.getFormatString();
			if (formatString != null) {
				properties.setFormatString(formatString);
			}
		}
	}

	/**
	 * Can only set the flag to true. A referenced measure with false leaves the property
	 * undefined.
	 */
	public static void inheritEmptyIsZero(OlapCellProperties properties, List<OlapMeasureMember> refMeasures) {
		if (properties.isEmptyIsZeroDefined()) {
			return;
		}
		if (refMeasures.size() != 1) {
			return;
		}
		if (refMeasures.get(0).isEmptyIsZero()) {
			properties.setEmptyIsZero(true);
		}
	}

	/**
	 * Returns the shared data type of all referenced measures. Mixed types, for example one INT
	 * and one DOUBLE, or an empty list give DB_TYPE_UNKNOWN.
	 */
	private static OlapBuilderInputType extractCubeDataType(List<OlapMeasureMember> refMeasures) {
		OlapBuilderInputType dataType = null;
		for (OlapMeasureMember refMeasure : refMeasures) {
			OlapBuilderInputType type = refMeasure.getCubeDataType();
			if (dataType == null) {
				dataType = type;
			} else if (dataType != type) {
				dataType = OlapBuilderInputType.DB_TYPE_UNKNOWN;
				break;
			}
		}
		if (dataType == null) {
			dataType = OlapBuilderInputType.DB_TYPE_UNKNOWN;
		}
		return dataType;
	}

	// === NATIVE FUNCTIONS ==============================================================================================

	public boolean isNativeJava() {
		// Defaults for instructions that are not native functions. The source code accessor
		// returns null to match.
		return false;
	}

	public @Nullable MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
		return null;
	}

}
