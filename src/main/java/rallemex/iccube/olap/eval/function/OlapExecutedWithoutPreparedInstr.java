/*
 * Counterpart of the prepared-instruction base. Instructions extending it report false from
 * isExecutedWithPreparedInstr and may use any OlapInstrExecutionContext, not only an evaluation
 * context.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public abstract class OlapExecutedWithoutPreparedInstr<CTXT extends OlapInstrExecutionContext> extends OlapInstr<CTXT> {
    public OlapExecutedWithoutPreparedInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public boolean isExecutedWithPreparedInstr() {
        return false;
    }

}
