/*
 * Wraps another evaluation context so that one function runs with restricted access. Cube access,
 * entity lookups (cube entities, user-defined measures, calculated members, sets), the prefix
 * check, the static flag and tuple visibility are passed to the wrapped context. The overridden
 * accessors for user name, identifier compilation, member property context, hierarchies,
 * dimensions, calculated members, axes and visual totals all end in onConstrainedViolation. That
 * call throws an error carrying the constrained function's name. The parent gets the wrapped
 * context's statement execution context and subquery flag, so statement-level state inherited from
 * the parent matches the wrapped context.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsCluster;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapConstrainedEvaluationContext extends OlapEvaluationContext {

	/**
	 * The context that every permitted call is forwarded to. The constructor dereferences it at
	 * once, so it must not be null.
	 */
	private final OlapEvaluationContext	decorated;
	/**
	 * Used only for its name, which goes into the error thrown on a violation.
	 */
	private final OlapFunction			function;

	public OlapConstrainedEvaluationContext(OlapEvaluationContext decorated, OlapFunction function) {
		// Takes the statement execution context and subquery flag from the wrapped context, so
		// inherited code sees the same statement as the wrapped context.
		super(decorated.statementExecutionContext, decorated.isInSubQuery());

		this.decorated = decorated;
		this.function = function;
	}

	@Override
	public String getUsage() {
		return "constrained";
	}

	@Override
	public OlapCube getCube() {
		return decorated.getCube();
	}

	@Override
	protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier id) {
		return decorated.lookupCubeEntityByMdxIdentifier(nameContext, id);
	}

	@Override
	public boolean isDimensionOrHierarchyPrefix(OlapEntityIdentifier id) {
		return decorated.isDimensionOrHierarchyPrefix(id);
	}

	@Override
	public boolean isConstrained() {
		// Always true here, so callers can check this before reaching an accessor that would
		// throw.
		return true;
	}

	@Override
	public <T> T onConstrainedViolation() {
		// The generic return type lets each restricted override write "return
		// onConstrainedViolation()" whatever its declared type. The method never returns normally;
		// it throws with this context, the function name and CONSTRAINED_VIOLATED.
		throw new OlapFunctionEvaluationException(this, function.getName(), OlapErrorCode.CONSTRAINED_VIOLATED);
	}

	@Override
	public OlapConstrainedEvaluationContext createConstrainedExecutionContext(OlapFunction function) {
		// A constrained context is never wrapped again. Asking for one throws a programming
		// exception, not a constrained-violation error.
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public String getUserName() {
		return onConstrainedViolation();
	}

	@Override
	public OlapEntityIdentifier compileIdentifier(String id) {
		return onConstrainedViolation();
	}

	@Override
	public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
		return onConstrainedViolation();
	}

	@Override
	public int getHierarchyCount() {
		// T is inferred as Integer here, but nothing is ever unboxed because the call always
		// throws.
		return onConstrainedViolation();
	}

	@Nullable
	@Override
	public OlapHierarchy getDefaultTimeHierarchy() {
		// Declared @Nullable but never returns anything, null included; the call always throws.
		return onConstrainedViolation();
	}

	@Override
	public List<OlapDimension> getAllDimensions() {
		return onConstrainedViolation();
	}

	@Override
	public OlapNonScalarEntity lookupHierarchy(int number) {
		return onConstrainedViolation();
	}

	@Override
	public OlapNonScalarEntity lookupUserDefinedMeasureByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier id) {
		// Looking up user-defined measures, calculated members and named sets by identifier is
		// still allowed and goes to the wrapped context.
		return decorated.lookupUserDefinedMeasureByMdxIdentifier(nameContext, id);
	}

	@Override
	public List<OlapUserMeasureMember> lookupUserDefinedMeasures(@Nullable OlapMemberFilter filter) {
		return decorated.lookupUserDefinedMeasures(filter);
	}

	@Override
	public OlapNonScalarEntity lookupCalculatedMemberByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier id) {
		return decorated.lookupCalculatedMemberByMdxIdentifier(nameContext, id);
	}

	@Override
	public OlapNonScalarEntity lookupSetByMdxIdentifier(OlapEntityIdentifier id) {
		return decorated.lookupSetByMdxIdentifier(id);
	}

	@Override
	public List<OlapMember> getAllCalculatedMembers() {
		return onConstrainedViolation();
	}

	@Override
	public OlapTupleSet<OlapTuple> getAxis(int axisNum) {
		return onConstrainedViolation();
	}

	@Override
	public void addVisualTotalsCluster(OlapVisualTotalsCluster visualTotalsCluster) {
		// A void method. The call is made only for its exception.
		onConstrainedViolation();
	}

	@Override
	public boolean isStatic() {
		// Static evaluation and tuple visibility come from the wrapped context and are never fixed
		// by this wrapper.
		return decorated.isStatic();
	}

	@Override
	public GFEvalTupleVisibility getEvalTupleVisibility() {
		return decorated.getEvalTupleVisibility();
	}
}
