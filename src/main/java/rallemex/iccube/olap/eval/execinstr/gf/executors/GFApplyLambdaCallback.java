/*
 * Defines the base callback that a lambda-applying function supplies to receive the results of
 * evaluating a lambda over each tuple of a set, and turn them into one final entity. The executor
 * calls init once, reads processingMode, then calls initX with the chosen path; the single-thread
 * path also calls onBeforeSetBatchEvaluation. It polls stopIterationOrdinal before every tuple,
 * and the callback is handed on to the lambda tuple evaluator, which reaches the per-value hooks.
 * After iteration, onDone builds the result and onFinally always runs last. Most hooks default to
 * no-ops, while the type-mismatch helpers always throw an evaluation exception located at the
 * offending argument or at the whole call.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;

import org.jetbrains.annotations.Nullable;

public abstract class GFApplyLambdaCallback<NODE extends GFApplyLambdaNode> {

    /**
     * Error location for the whole call, used when no argument-specific instruction exists.
     */
    private final OlapFunctionCallInstr functionCallInstr;
    /**
     * Indexed by argument number; slots may be null or flagged as missing arguments.
     */
    private final OlapInstr[] functionCallArgInstrs;
    private final OlapFunction function;
    /**
     * Names the lambda argument in mismatch errors raised without an argument number.
     */
    private final String lambdaArgName;

    public GFApplyLambdaCallback(OlapFunctionCallInstr functionCallInstr,
                                 OlapInstr[] functionCallArgInstrs,
                                 OlapFunction function, String lambdaArgName) {
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.lambdaArgName = lambdaArgName;
    }

    /**
     * The executor only tries the multi-threaded path when this returns PARALLEL; any other mode
     * runs single-threaded.
     */
    public abstract OlapLambdaCallbackMode processingMode();

    /**
     * Called once with the evaluated set before the processing mode is read.
     */
    public void init(GFContext context, OlapTupleSet set, NODE lambdaArg, GFFunctionArgs args) {
    }

    /**
     * Called once after the path is chosen: parallel is true for the multi-threaded path and false
     * for the single-threaded one.
     */
    public void initX(GFContext context, boolean parallel, OlapTupleSet set, NODE lambdaArg, GFFunctionArgs args) {
    }

    public void onBeforeSetBatchEvaluation(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator) {
    }

    /**
     * A value of -1 means no limit; otherwise the executor stops before any tuple whose ordinal
     * exceeds it, e.g. 3 lets ordinals 1 to 3 through and stops at 4. It is re-read before every
     * tuple, so it may change during iteration.
     */
    public int stopIterationOrdinal() {
        return -1; // no early stop
    }

    public void onBeforeLambdaExecution(GFContext context, OlapTuple iTuple) {
    }

    public void onAfterLambdaExecution(GFContext context) {
    }

    /**
     * Empty lambda results are ignored unless overridden.
     */
    public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {

    }

    public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
    }

    /**
     * The two-value variant has no default, so a subclass that receives pairs of values must
     * override it.
     */
    public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value1, OlapScalarEntity value2) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Non-scalar lambda results are rejected with a type-mismatch error that names the lambda
     * argument, so callbacks that accept sets or tuples must override this.
     */
    public void onNonScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapEntity value) {
        onFunctionArgTypeMismatchError(context, "non-scalar", value.getFriendlyTypeName());
    }

    /**
     * Its result becomes the return value of the executor's execute; it is not called if iteration
     * throws.
     */
    public abstract OlapEntity onDone(GFContext context);

    /**
     * Runs after onDone, or after a failure, so it suits releasing per-run state.
     */
    public void onFinally(GFContext context) {
    }

    /**
     * The generic return type lets callers write return onFunctionArgTypeMismatchError(...) from a
     * method of any return type; it never returns normally.
     */
    protected <T> T onFunctionArgTypeMismatchError(GFContext context, int argNb, String expectedType, String actualType) {
        return onFunctionArgTypeMismatchError(context, argNb, expectedType, actualType, null);
    }

    protected <T> T onFunctionArgTypeMismatchError(GFContext context,
                                                   int argNb, String expectedType, String actualType,
                                                   @Nullable String extraInfo) {
        // A null extraInfo is passed on as an empty string.
        throw new OlapFunctionEvaluationException(
            getErrorContext(context, argNb),
            function.getName(),
            OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
            argNb, expectedType, actualType, extraInfo == null ? "" : extraInfo);
    }

    /**
     * Blames the whole call and names the argument by lambdaArgName; extra info is passed as null
     * here, unlike the numbered variant.
     */
    protected <T> T onFunctionArgTypeMismatchError(GFContext context, String expectedType, String actualType) {
        throw new OlapFunctionEvaluationException(
            getErrorContext(context),
            function.getName(),
            OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
            lambdaArgName, expectedType, actualType,
            null);
    }

    private IOlapEvaluationExceptionContext getErrorContext(GFContext context) {
        return functionCallInstr.createErrorContext(
            context.getLocale(),
            context.getNameContext(),
            context.isDimensionalityCheck());
    }

    /**
     * Points the error at the argument's own instruction when it is present, and otherwise falls
     * back to the whole function call.
     */
    private IOlapEvaluationExceptionContext getErrorContext(GFContext context, int argNb) {
        if (!isMissingArg(argNb)) {
            return functionCallArgInstrs[argNb]
                .createErrorContext(
                    context.getLocale(),
                    context.getNameContext(),
                    context.isDimensionalityCheck());
        }
        return getErrorContext(context);
    }

    /**
     * An argument counts as missing when its number is out of range (e.g. -1, or equal to the
     * array length), when its slot is null, or when it is flagged as a missing argument.
     */
    private boolean isMissingArg(int argNb) {
        return argNb < 0 || argNb >= functionCallArgInstrs.length
            || functionCallArgInstrs[argNb] == null
            || functionCallArgInstrs[argNb].isMissingFunctionArgument();
    }

    protected int argsSize() {
        return functionCallArgInstrs.length;
    }
}
