/*
 * Statement execution context for CREATE FUNCTION statements. It hands the request context,
 * properties, the nullable listener and schema to the MDX statement parent, with null as the third
 * argument. It also reports whether Java MDX natives are activated.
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
public class OlapCreateFunctionStatementExecutionContext extends OlapMdxStatementExecutionContext {

	public OlapCreateFunctionStatementExecutionContext(
			OlapEngineRequestContext requestContext,
			OlapProperties requestProperties,
			@Nullable
			OlapInstrExecListener instrExecListener,
			OlapSchema schema) {
		super(requestContext, requestProperties, null, instrExecListener, schema);
	}

	@Override
	public String getUsage() {
		return "CREATE FUNCTION";
	}

	public boolean isJavaMdxNativesActivated() {
		// Answered by the request context on every call, not cached here.
		return getRequestContext().isJavaMdxNativesActivated();
	}
}
