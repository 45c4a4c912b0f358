/*
 * Execution context for DROP ACTION statements: it forwards the request context, merged
 * properties, optional listener and target schema to the MDX statement base context, passing null
 * for the base's third argument, and labels its usage with the statement keyword.
 */
package rallemex.iccube.olap.eval.action;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapDropActionStatementExecutionContext extends OlapMdxStatementExecutionContext {
   public OlapDropActionStatementExecutionContext(
         OlapEngineRequestContext requestContext,
         OlapProperties requestProperties,
         @Nullable OlapInstrExecListener instrExecListener,
         OlapSchema schema
   ) {
      super(
            requestContext,
            requestProperties,
            null,
            instrExecListener,
            schema
      );
   }

   @Override
   public String getUsage() {
      return "DROP ACTION";
   }
}
