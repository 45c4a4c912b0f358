/*
 * Builds the execution context for a DEFINE DEFAULT MEMBER statement. The constructor passes the
 * request context, properties, optional instruction listener and schema to
 * OlapMdxStatementExecutionContext, with null annotations. getUsage returns a fixed label, and
 * isWithEval is overridden to return false.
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
public class OlapDefineDefaultMemberStatementExecutionContext extends OlapMdxStatementExecutionContext {

    public OlapDefineDefaultMemberStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties, @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        // Annotations are always null for this statement, whatever the caller has.
        super(requestContext, requestProperties,null, instrExecListener, schema);
    }

    @Override
    public String getUsage() {
        return "DEFINE DEFAULT MEMBER";
    }

    @Override
    public boolean isWithEval() {
        // Among the statement contexts shown, only this one overrides isWithEval.
        return false;
    }
}
