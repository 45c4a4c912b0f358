/*
 * Set evaluation context whose behaviour hangs on one dynamic flag fixed at construction, with the
 * cube taken from the given statement context. The flag decides several answers together:
 * isDynamicSetEvaluation, the opposite isStatic, DYNAMIC or STATIC tuple visibility, and whether a
 * GFDynamicSetEvalContext or a GFStaticSetEvalContext is created. Forks keep the flag.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFDynamicSetEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFStaticSetEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapExcelSetEvaluationContext extends OlapSetFormulaEvaluationContext {
    /**
     * Every mode-dependent method reads this flag, so they always agree with one another.
     */
    private final boolean dynamic;

    public OlapExcelSetEvaluationContext(OlapMdxStatementExecutionContext sContext, boolean dynamic) {
        // The cube is read from the statement context at construction, and a fork reads it again
        // the same way.
        super(sContext, sContext.getCube());
        this.dynamic = dynamic;
    }

    @Override
    public String getUsage() {
        // For example, with dynamic false the label is "(Excel) set evaluation : STATIC".
        return "(Excel) set evaluation : " + (dynamic ? "DYNAMIC" : "STATIC");
    }

    @Override
    public boolean isDynamicSetEvaluation() {
        return dynamic;
    }

    @Override
    public boolean isStatic() {
        return !dynamic;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return dynamic ? GFEvalTupleVisibility.DYNAMIC : GFEvalTupleVisibility.STATIC;
    }

    @Override
    public boolean isDimensionalityCheck() {
        OlapProperties props = getRequestProperties();
        // The dimensionality check comes from the request properties in both modes, not from the
        // flag.
        return props.isDimensionalityCheck();
    }

    @Override
    public GFContext createGFContext() {
        // The GF context type matches the tuple visibility and isStatic answers for the same flag.
        return dynamic ? new GFDynamicSetEvalContext(this) : new GFStaticSetEvalContext(this);
    }

    @Override
    public OlapEvaluationContext doForkForParallelLambdaProcessing() {
        // Only the statement context and the flag are passed on, so the fork takes its cube from
        // the statement context.
        return new OlapExcelSetEvaluationContext(statementExecutionContext, dynamic);
    }
}
