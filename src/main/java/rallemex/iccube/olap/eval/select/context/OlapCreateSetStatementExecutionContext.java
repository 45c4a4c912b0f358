/*
 * Statement execution context for CREATE SET statements. It passes the request context,
 * properties, optional instruction listener and schema to the MDX statement parent, with null as
 * the third argument. It overrides only the usage label.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapCreateSetStatementExecutionContext extends OlapMdxStatementExecutionContext {

	public OlapCreateSetStatementExecutionContext(
			OlapEngineRequestContext requestContext,
			OlapProperties requestProperties,
			@Nullable
			OlapInstrExecListener instrExecListener,
			OlapSchema schema) {
		super(requestContext, requestProperties, null, instrExecListener, schema);
	}

	@Override
	public String getUsage() {
		return "CREATE SET";
	}
}
