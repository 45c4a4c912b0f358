/*
 * Statement-level context for a CREATE TABLE_AGGREGATOR request. It is built from request data and
 * a schema only, with no cube; OlapSetTableAggregatorEvaluationContext pairs it with a regular
 * cube when formulas are evaluated.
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
public class OlapSetTableAggregatorStatementExecutionContext extends OlapMdxStatementExecutionContext {
  public OlapSetTableAggregatorStatementExecutionContext(OlapEngineRequestContext requestContext,
                                                         OlapProperties requestProperties,
                                                         @Nullable OlapInstrExecListener instrExecListener,
                                                         OlapSchema schema) {
    // No cube is passed at this level; it comes from each evaluation context created on top of
    // this one.
    super(requestContext, requestProperties, null, instrExecListener, schema);
  }

  @Override
  public String getUsage() {
    return "CREATE TABLE_AGGREGATOR";
  }
}
