/*
 * Common base for the CASE and IIF instructions. They run through a prepared form that is
 * evaluated in an OlapEvaluationContext.
 */
package rallemex.iccube.olap.eval.scase;

import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

/**
 * Conditional instructions (CASE/IIF).
 */
public abstract class OlapConditionalInstr
        extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

    public OlapConditionalInstr(final OlapInstrLocationRange range) {
        super(range);
    }

    /**
     * Every conditional subclass is marked as worth profiling.
     */
    @Override
    public boolean isWorthProfiling() {
        return true;
    }

}
