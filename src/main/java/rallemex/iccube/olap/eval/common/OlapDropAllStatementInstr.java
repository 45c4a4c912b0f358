/*
 * Runs the "DROP *" script statement, which removes every dynamically defined element from the
 * schema: declared functions, calculated members, user measures, set declarations, category
 * hierarchies and actions. The statement asks for the WRITE schema access lock mode. Setup builds
 * an execution context whose engine properties are overridden by the statement's own properties.
 * Execution checks the builder permission first. In prepare mode it then returns a placeholder
 * result; otherwise it runs the six removals in a fixed order and calls onScriptStatementApplied
 * whether or not they succeed.
 */
package rallemex.iccube.olap.eval.common;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.result.OlapResDropAllBlankStatementDataSet;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapDropAllStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * An instruction to clear all schema dynamically defined elements.
 * </p>
 *
 */
public class OlapDropAllStatementInstr extends OlapScriptCommandStatementInstr<OlapDropAllStatementExecutionContext> {

	/**
	 * Creates an evaluation instruction for "DROP *" statement.
	 *
	 * @param range
	 * 		the statement range location
	 */
	public OlapDropAllStatementInstr(OlapInstrLocationRange range) {
		super(range);
	}

	@Override
	public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
		// WRITE rather than a read mode, because execution deletes elements from the shared
		// schema.
		return IcCubeSchemaAccessLockMode.WRITE;
	}

	@Override
	public String typeForError() {
		return "DROP *";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toStringForDebugger() {
		return "DROP *";
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		v.visit(this);
	}

	@Override
	protected OlapDropAllStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
		// Properties given with the statement take precedence over the engine-wide defaults for
		// this execution only.
		OlapProperties props = requestContext.getOlapEngineProperties().override(properties);

		return new OlapDropAllStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
	}

	@Override
	protected OlapEntity doExecute(OlapDropAllStatementExecutionContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// The permission check runs before the prepare-mode check, so a role without builder
		// rights fails even when only preparing the statement.
		if (!perms.isBuilderEnabled()) {
			throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
		}

		OlapSchema schema = context.getSchema();

		// Prepare mode returns the same result type as a real run but leaves the schema untouched.
		if (context.isPrepareExecutionMode()) {
			return new OlapResDropAllBlankStatementDataSet(schema.getName(), "?");
		}

		try {
			// The error location and schema permissions are read once and passed to each removal,
			// so every removal reports errors against the same statement range.
			OlapInstrLocationRange errorLocation = context.getErrorLocation();
			IOlapSchemaPermission schemaPermissions = context.getSchemaPermissions();

			// If one removal throws, the removals after it are skipped while those already done
			// stay applied.
			schema.removeAllDeclaredFunctions(errorLocation, schemaPermissions);
			schema.removeAllCalcMembers(errorLocation, schemaPermissions);
			schema.removeAllUserMeasures(errorLocation, schemaPermissions);
			schema.removeAllSetDeclarations(errorLocation, schemaPermissions);
			schema.removeAllCategoryHierarchies(errorLocation, schemaPermissions);
			schema.removeAllActions(errorLocation, schemaPermissions);
		} finally {
			// Because this sits in finally, it runs even after a removal has thrown, always with
			// true, and the exception still propagates afterwards.
			onScriptStatementApplied(context, schema, true);
		}

		return new OlapResDropAllBlankStatementDataSet(schema.getName(), "?");
	}

}
