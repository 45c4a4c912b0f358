/*
 * Base for MDX statement instructions, which builds the execution context for a request.
 * setupExecutionContext first checks the schema access lock. It then reads an optional user
 * annotation and uses an impersonated request context or the caller's own. Both paths end in
 * doSetupExecutionContext, which subclasses must override because the base throws. The defaults
 * are no annotations, a statement that is not empty, and no result caching.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxUserAnnotation;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.function.OlapExecutedWithoutPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapStatementInstr<CTXT extends OlapInstrExecutionContext> extends OlapExecutedWithoutPreparedInstr<CTXT>
		implements IExecuteStatementInstr {

	public OlapStatementInstr(OlapInstrLocationRange range) {
		super(range);
	}

	public abstract boolean requiresFacts();

	@Nullable
	public MdxAnnotation[] getAnnotations() {
		return null;
	}

	protected boolean isEmptyStatement() {
		return false;
	}

	@Override
	public boolean isResultCacheEnabled() {
		return false;
	}

	@Override
	public abstract IcCubeSchemaAccessLockMode getSchemaAccessLockMode();

	/**
	 * Empty statements and builder requests skip the lock check. Every other statement must
	 * already hold the lock mode that getSchemaAccessLockMode returns on this schema before a
	 * context is built.
	 */
	public final CTXT setupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema, boolean forBuilder) {
		// ensure correct lock status
		if (!isEmptyStatement() && !forBuilder) {
			final IcCubeSchemaAccessLockMode mode = getSchemaAccessLockMode();
			requestContext.assertSchemaAccessLock(mode, schema.getName());
		}

		// A role is impersonated only when the requesting user is an administrator. A
		// non-administrator's request is logged and runs as the caller's own role, without an
		// error.
		final String roleName = setupActualRoleNameForImpersonation();
		if (roleName != null) {
			final OlapPrincipal requestUser = requestContext.getUser();
			if (requestUser.isAdministrator()) {
				OlapLoggers.MDX_EVALUATION.info("[mdx] impersonation requested for role '" + roleName + "'");
				return setupExecutionContextForImpersonation(requestContext, properties, instrExecutionListener, schema, roleName);
			} else {
				OlapLoggers.MDX_EVALUATION.info("[mdx] impersonation for role '" + roleName + "' ignored ( requires administrator credentials - actual role is '" + requestUser.getRoleName() + "' )");
			}
		}
		return setupExecutionContextForRequestUser(requestContext, properties, instrExecutionListener, schema);
	}

	@Nullable
	protected String setupActualRoleNameForImpersonation() {
		// The first MdxUserAnnotation found supplies the role name, and later ones are ignored.
		// The result is null when there are no annotations or none of them is a user annotation.
		String roleName = null;
		final MdxAnnotation[] annotations = getAnnotations();
		if (annotations != null) {
			for (MdxAnnotation annotation : annotations) {
				if (annotation instanceof MdxUserAnnotation) {
					final MdxUserAnnotation userAnnotation = (MdxUserAnnotation) annotation;
					roleName = userAnnotation.getRoleName();
					break;
				}
			}
		}
		return roleName;
	}

	protected CTXT setupExecutionContextForRequestUser(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
		return doSetupExecutionContext(requestContext, properties, instrExecutionListener, schema);
	}

	protected CTXT setupExecutionContextForImpersonation(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema, String roleName) {
		// The impersonated request context replaces the caller's one for the rest of context
		// setup, so permissions come from the impersonated role.
		final OlapEngineRequestContext requestContext_ = requestContext.impersonate(roleName, null);
		final OlapRolePermissions      permissions_    = requestContext_.getCurrentPermissions();
		OlapLoggers.MDX_EVALUATION.info("[mdx] impersonation : executing the MDX statement with role '" + permissions_.getRoleName() + "'");
		return doSetupExecutionContext(requestContext_, properties, instrExecutionListener, schema);
	}

	/**
	 * Reaching this base version means the subclass did not override it, and it always throws.
	 */
	protected CTXT doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
		throw new CdDoNotCallMeProgrammingException();
	}
}
