/*
 * Base for call instructions that run through a prepared form against an OlapEvaluationContext. By
 * default each reports itself as worth profiling, and visitor dispatch is left to the subclass.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public abstract class OlapCallInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {
    public OlapCallInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public boolean isWorthProfiling() {
        return true;
    }

    @Override
    public abstract void accept(OlapInstrVisitor v);
}
