/*
 * Declares the CoalesceEmpty function, which takes one or more value arguments. It leaves all
 * evaluation to OlapCoalesceEmptyFunctionCallPreparedInstr, which receives the function itself,
 * the original argument instructions and their prepared forms.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.execinstr.OlapCoalesceEmptyFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapCoalesceEmptyFunction extends OlapScalarEntityFunction {
    public static final String NAME = "CoalesceEmpty";
    /**
     * Integer.MAX_VALUE as the upper bound leaves the argument count open. The switch has only a
     * default branch, so every position, whatever its index, is typed VALUE.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> OlapFunctionArgumentType.VALUE;
            };
        }
    };

    public OlapCoalesceEmptyFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(final IOlapPrepareContext context,
                                                      final OlapFunctionCallInstr callInstr,
                                                      final OlapInstr[] args,
                                                      final OlapPreparedInstr[] pArgs) {
        // No evaluation happens in this class. The prepared instruction receives this function and
        // both argument arrays unchanged.
        return new OlapCoalesceEmptyFunctionCallPreparedInstr(
                callInstr,
                args,
                this,
                pArgs
        );
    }
}
