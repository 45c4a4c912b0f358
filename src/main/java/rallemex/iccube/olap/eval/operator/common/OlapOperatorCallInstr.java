/*
 * Base for call instructions that invoke an operator; the subclass supplies the operator, and both
 * debugger and toString output show only that operator's MDX name.
 */
package rallemex.iccube.olap.eval.operator.common;

import rallemex.iccube.olap.eval.function.OlapCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public abstract class OlapOperatorCallInstr extends OlapCallInstr {

    protected OlapOperatorCallInstr(OlapInstrLocationRange range) {
        super(range);
    }

    public abstract OlapOperator getOperator();

    public final OlapOperatorName getOpName() {
        return getOperator().getName();
    }

    @Override
    public String toStringForDebugger() {
        return getOpName().mdx();
    }
    @Override
	public String toString() {
        return getOpName().mdx();
    }
}
