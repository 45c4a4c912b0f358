/*
 * Runs the "DEFINE DEFAULT MEMBER" script statement, which resolves a member identifier and makes
 * that member the default of its own hierarchy. The WRITE lock mode is inherited from
 * OlapCreateStatementInstr. Setup builds a context with engine properties overridden by the
 * statement's properties. Execution checks the builder permission and returns a placeholder in
 * prepare mode. Otherwise it resolves the identifier through a dedicated evaluation context,
 * rejects anything that is not a member, sets the default, calls onScriptStatementApplied and
 * returns the member's unique name.
 */
package rallemex.iccube.olap.eval.define;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.OlapResCreateCalcMemberBlankStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResDefineDefaultMemberBlankStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapDefineDefaultMemberEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapDefineDefaultMemberStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * An instruction to define the default member for hierarchy.
 * </p>
 *
 */
public class OlapDefineDefaultMemberStatementInstr extends OlapCreateStatementInstr<OlapDefineDefaultMemberStatementExecutionContext> {
	/**
	 * Kept unresolved; it is looked up against the current schema each time doExecute runs.
	 */
	private final OlapEntityIdentifier id;

	/**
	 * Creates an evaluation instruction for "DEFINE DEFAULT MEMBER" statement.
	 *
	 * @param range
	 * 		the statement range location
	 * @param id
	 * 		the member identifier
	 */
	public OlapDefineDefaultMemberStatementInstr(OlapInstrLocationRange range, OlapEntityIdentifier id) {
		super(range);
		this.id = id;
	}

	@Override
	public String typeForError() {
		return "DEFINE DEFAULT MEMBER";
	}

	/**
	 * Unlike DROP *, the visitor is not called back, so visitors never see this instruction.
	 */
	@Override
	public void accept(OlapInstrVisitor v) {
		// Nothing to visit
	}

	@Override
	protected OlapDefineDefaultMemberStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
		OlapProperties props = requestContext.getOlapEngineProperties().override(properties);

		return new OlapDefineDefaultMemberStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
	}

	@Override
	protected OlapEntity doExecute(OlapDefineDefaultMemberStatementExecutionContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		OlapSchema schema = context.getSchema();

		// Checked before the prepare-mode branch, so preparing also requires builder rights.
		if (!perms.isBuilderEnabled()) {
			throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
		}

		if (context.isPrepareExecutionMode()) {
			// Prepare mode returns a placeholder marked "preparing" without resolving the
			// identifier or touching any hierarchy.
			return new OlapResCreateCalcMemberBlankStatementDataSet(schema.getName(), "?", "preparing");
		}

		// The evaluation context is bound to this statement's location range, so lookup errors
		// point at the statement.
		OlapDefineDefaultMemberEvaluationContext eContext = new OlapDefineDefaultMemberEvaluationContext(getLocationRange(), context);

		// The lookup may return any entity kind allowed by ALL_BUT_SET; only a member passes the
		// check below.
		OlapNonScalarEntity entity = eContext.lookupEntityByMdxIdentifier(context.getNameContext(), OlapMdxEntityLookupKinds.ALL_BUT_SET, id);
		if (!(entity instanceof OlapMember member)) {
			// The error carries the identifier text and the friendly type name of the entity that
			// was actually found.
			throw new OlapEvaluationException(context, OlapErrorCode.DEFINE_DEFAULT_MEMBER_TYPE_MISMATCH, id.asString(), entity.getFriendlyTypeName());
		}

		// The hierarchy is taken from the member itself, so the statement never names it
		// separately.
		OlapHierarchy hierarchy = member.getHierarchy();
		hierarchy.setDefaultMember(member);

		// This call is not in a finally block, so it is only reached once the default member has
		// actually been set.
		onScriptStatementApplied(context, schema, true);

		// The result reports the member's unique name in the request's name context, not the
		// identifier as written.
		return new OlapResDefineDefaultMemberBlankStatementDataSet(schema.getName(), "?", member.getUniqueName(context.getNameContext()));
	}

	/**
	 * Gets the referenced member identifier to set as default for a hierarchy.
	 *
	 * @return the member identifier
	 */
	public OlapEntityIdentifier getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toStringForDebugger() {
		return "DEFINE DEFAULT MEMBER : " + id.asString();
	}

}
