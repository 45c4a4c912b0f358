/*
 * Set formula evaluation context that always reports a dynamic set evaluation. Its dimensionality
 * check follows the request properties, and it creates a GFDynamicSetEvalContext bound to itself.
 * Forks are rebuilt from the same statement context and cube.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFDynamicSetEvalContext;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapDynamicSetFormulaEvaluationContext extends OlapSetFormulaEvaluationContext {

    public OlapDynamicSetFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
        super(scontext, cube);
    }

    @Override
    public boolean isDynamicSetEvaluation() {
        return true;
    }

    @Override
    public boolean isDimensionalityCheck() {
        // The properties are read on every call, so the answer follows the request rather than
        // being fixed when the context is built.
        OlapProperties props = getRequestProperties();
        return props.isDimensionalityCheck();
    }

    @Override
    public GFDynamicSetEvalContext createGFContext() {
        return new GFDynamicSetEvalContext(this);
    }

    @Override
    public OlapEvaluationContext doForkForParallelLambdaProcessing() {
        // Uses the statement context and cube fields inherited from the superclass.
        return new OlapDynamicSetFormulaEvaluationContext(statementExecutionContext, cube);
    }
}
