/*
 * Declares the Divide function with two or three arguments, all typed as values. Each call is
 * handed to OlapDivideFunctionCallPreparedInstr at prepare time, so this class does no evaluation
 * itself.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.execinstr.OlapDivideFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * Divide(numerator, denominator [, alternateResult]): the division, or the alternate result (empty
 * when omitted) for a null or zero denominator. The evaluation lives in the prepared instruction.
 */
public class OlapDivideFunction extends OlapScalarEntityFunction {
    public static final String NAME = "Divide";

    /**
     * At least two and at most three arguments, the third being the optional alternate result.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // The switch has only a default branch, so positions 0, 1 and 2 are all VALUE.
            return switch (pos) {
                default -> OlapFunctionArgumentType.VALUE;
            };
        }
    };

    public OlapDivideFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context,
                                                      OlapFunctionCallInstr callInstr,
                                                      OlapInstr[] args,
                                                      OlapPreparedInstr[] pArgs) {
        // The call, the raw arguments, this function and the prepared arguments all go to the
        // prepared instruction, which does the evaluation.
        return new OlapDivideFunctionCallPreparedInstr(callInstr, args, this, pArgs);
    }
}
