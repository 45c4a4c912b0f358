/*
 * Single-argument count call that prepares into an OlapCountLevelsFunctionCallPreparedInstr. It
 * resolves and checks the function, copies its arguments into an array, prepares each one in the
 * same context and passes both the raw and prepared arrays along, index for index.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.eval.execinstr.OlapCountLevelsFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCountFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapCountLevelsFunctionCallInstr extends OlapSingleArgFunctionCallInstr {
    public OlapCountLevelsFunctionCallInstr(OlapInstrLocationRange range,
                                            Notation notation,
                                            OlapCountFunction function,
                                            OlapInstr arg) {
        super(range, notation, function, arg);
    }

    @Override
    protected @Nullable OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        OlapFunction function = resolveFunction(context);
        assertUsage(context, function);
        // getArgCount sets the array size, so the copy follows whatever count the superclass
        // reports rather than assuming one argument.
        OlapInstr[] args = new OlapInstr[getArgCount()];
        for (int ii = 0; ii < args.length; ii++) {
            args[ii] = getArg(ii);
        }
        OlapPreparedInstr[] pArgs = new OlapPreparedInstr[args.length];
        for (int ii = 0; ii < pArgs.length; ii++) {
            // Arguments are prepared in order, so pArgs[i] always corresponds to args[i].
            OlapPreparedInstr pArg = args[ii].prepare(context);
            pArgs[ii] = pArg;
        }
        return new OlapCountLevelsFunctionCallPreparedInstr(this, args, function, pArgs);
    }
}
