/*
 * Builds the execution context for a DROP * statement. The constructor forwards the request
 * context, properties, optional instruction listener and schema to
 * OlapMdxStatementExecutionContext, and getUsage returns a fixed label.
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
public class OlapDropAllStatementExecutionContext extends OlapMdxStatementExecutionContext {

    public OlapDropAllStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties, @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        // Annotations are passed as null; the listener may also be null.
        super(requestContext, requestProperties,null, instrExecListener, schema);
    }

    @Override
    public String getUsage() {
        return "DROP *";
    }
}
