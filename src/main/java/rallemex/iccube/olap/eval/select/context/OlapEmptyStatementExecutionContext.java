/*
 * Builds the execution context for an empty MDX statement. Unlike the DROP and DEFINE contexts
 * here, it forwards caller-supplied annotations, which may be null, to
 * OlapMdxStatementExecutionContext along with the request context, properties, optional listener
 * and schema. getUsage returns a fixed label.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapEmptyStatementExecutionContext extends OlapMdxStatementExecutionContext {

    public OlapEmptyStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties, @Nullable MdxAnnotation[] annotations, @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        // Annotations and listener are both nullable and are passed on unchanged.
        super(requestContext, requestProperties, annotations, instrExecListener, schema);
    }

    @Override
    public String getUsage() {
        return "empty MDX statement";
    }
}
