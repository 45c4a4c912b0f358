/*
 * Abstract base for prepared math function calls. It adds no state or behaviour and only forwards
 * the call, argument instructions, function and prepared arguments to
 * OlapFunctionCallPreparedInstr. Subclasses such as OlapMinusNFunctionCallPreparedInstr supply
 * their own tree building.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public abstract class OlapMathFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {
    public OlapMathFunctionCallPreparedInstr(
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            OlapPreparedInstr[] args) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
    }
}
