/*
 * Base for ic3run statement instructions. It fixes the shared parts of every such command: the
 * "ic3run" label for errors and the debugger, a READ schema-access lock, the need for facts, and
 * an execution context built from the engine properties overridden by the statement's own.
 * Subclasses supply accept and doExecute, and they extend the label with their own suffix.
 */
package rallemex.iccube.olap.eval.command;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapExecCommandStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapExecCommandStatementInstr extends OlapStatementInstr<OlapExecCommandStatementExecutionContext> {
	
	/*
	 * ic3run <cmd>
	 */

	public OlapExecCommandStatementInstr(OlapInstrLocationRange range) {
		super(range);
	}

	@Override
	public String typeForError() {
		// Subclasses append to this, e.g. "ic3run result_cache clear".
		return "ic3run";
	}

	@Override
	public abstract void accept(OlapInstrVisitor v);

	@Override
	public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
		// Every ic3run command runs under a READ lock unless a subclass overrides this.
		return IcCubeSchemaAccessLockMode.READ;
	}

	@Override
	protected OlapExecCommandStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
			@Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
		// The statement's properties, which may be null, are layered over the engine-wide
		// properties. The resulting set belongs to this execution context only.
		OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
		return new OlapExecCommandStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
	}

	@Override
	public boolean requiresFacts() {
		// Every command built on this base reports that it needs facts, even when it touches only
		// caches or requests.
		return true;
	}

	@Override
	protected abstract OlapEntity doExecute(OlapExecCommandStatementExecutionContext context);

	@Override
	public String toStringForDebugger() {
		return "ic3run";
	}

}
