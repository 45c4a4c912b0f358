/*
 * Count call taking no arguments. Its preparation resolves and checks the function, then wraps it
 * in an OlapCountDimensionsFunctionCallPreparedInstr with empty argument arrays.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.eval.execinstr.OlapCountDimensionsFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCountFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapCountDimensionsFunctionCallInstr extends OlapNoArgFunctionCallInstr {
    /**
     * Shared empty arrays: there are no arguments to prepare, so one instance serves every
     * preparation instead of allocating new arrays each time.
     */
    private static final OlapInstr[] C_ARGS = new OlapInstr[0];
    private static final OlapPreparedInstr[] C_PREPARED_ARGS = new OlapPreparedInstr[0];

    public OlapCountDimensionsFunctionCallInstr(OlapInstrLocationRange range,
                                                Notation notation,
                                                OlapCountFunction function) {
        super(range, notation, function);
    }

    @Override
    protected @Nullable OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        OlapFunction function = resolveFunction(context);
        // Resolution and the usage check run first; the prepared instruction is built only after
        // both return.
        assertUsage(context, function);
        return new OlapCountDimensionsFunctionCallPreparedInstr(this, C_ARGS, function, C_PREPARED_ARGS);
    }
}
