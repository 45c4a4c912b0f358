/*
 * Axis evaluation context for an axis that is not a sub-select: it passes false to the shared axis
 * constructor and overrides only forking and GF-context creation.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFTopLevelAxisEvalContext;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapTopLevelAxisEvaluationContext extends OlapAxisEvaluationContext {

    public OlapTopLevelAxisEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapAxisInstr axisInstr) {
        super(scontext, axisInstr, false);
    }

    @Override
    protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
        // Rebuilt from the same statement context and axis instruction, since this class holds no
        // state of its own.
        return new OlapTopLevelAxisEvaluationContext(statementExecutionContext, axisInstr);
    }

    @Override
    public GFContext createGFContext() {
        return new GFTopLevelAxisEvalContext(this);
    }
}
