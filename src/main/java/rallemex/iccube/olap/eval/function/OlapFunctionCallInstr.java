/*
 * Base instruction for an MDX function call, holding the call notation and function name while
 * subclasses supply the arguments and the function lookup. Preparation resolves the function,
 * checks that the context accepts it, copies the arguments in order, rejects a count outside the
 * function's range, and then hands off to OlapFunction.prepare with this instruction as the call.
 * Errors raised here are OlapFunctionEvaluationException carrying the function name.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class OlapFunctionCallInstr extends OlapCallInstr {

    private final Notation notation;
    private final String functionName;

    public OlapFunctionCallInstr(
            OlapInstrLocationRange range,
            Notation notation,
            String functionName
    ) {
        super(range);
        this.notation = notation;
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public abstract int getArgCount();

    public abstract OlapInstr getArg(int argIndex);

    @Nullable
    public OlapInstrLocationRange getFunctionArgumentRange(int argIndex) {
        // Out-of-range indices give null instead of throwing.
        if (argIndex >= 0 && argIndex < getArgCount()) {
            return getArg(argIndex).getLocationRange();
        }
        return null;
    }

    @Nullable
    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        OlapFunction function = resolveFunction(context);
        // Usage is checked before arity, so a call the context rejects reports MDX_FUNCTION_USAGE
        // even when its argument count is also wrong.
        assertUsage(context, function);
        OlapInstr[] args = new OlapInstr[getArgCount()];
        for (int ii = 0; ii < args.length; ++ii) {
            args[ii] = getArg(ii);
        }
        if (!function.getArgsInfo().inRange(args.length)) {
            // The error context uses the English locale and default naming values.
            IOlapEvaluationExceptionContext errContext = createErrorContext(Locale.ENGLISH, OlapNameContext.DEFAULT_VALUES, false);
            String expected = function.getArgsInfo().to + "," + function.getArgsInfo().from;
            throw new OlapFunctionEvaluationException(
                    errContext,
                    getFunctionName(),
                    OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT, args.length, expected);
        }
        return function.prepare(context, this, args);
    }

    public int getLambdaLimit() {
        return -1;
    }

    protected abstract OlapFunction resolveFunction(IOlapPrepareContext context);

    protected void assertUsage(IOlapPrepareContext context, OlapFunction function) {
        // When the context rejects the function, the error carries the context's current usage as
        // its parameter.
        if (!context.isAcceptingFunctionCall(function)) {
            throw new OlapFunctionEvaluationException(
                    context, functionName,
                    OlapErrorCode.MDX_FUNCTION_USAGE, context.getUsage());
        }
    }

    @Override
    public String toStringForDebugger() {
        return functionName + "()";
    }

    @Override
    public String toString() {
        return functionName;
    }

    public enum Notation {
        FUNCTION_REGULAR,
        FUNCTION_POST_FIXED,
        FUNCTION_SET_ITEM_OPERATOR
    }
}
