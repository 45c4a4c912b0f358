/*
 * Base instruction flagged to execute through a prepared form. Subclasses inherit
 * isExecutedWithPreparedInstr returning true, and the context type is bounded by
 * OlapEvaluationContext.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public abstract class OlapExecutedWithPreparedInstr<CTXT extends OlapEvaluationContext> extends OlapInstr<CTXT> {
    public OlapExecutedWithPreparedInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public boolean isExecutedWithPreparedInstr() {
        return true;
    }

}
