/*
 * Error raised while evaluating a user Java function; every path uses
 * USER_JAVA_FUNCTION_EVALUATION_GENERAL, with the message as the only parameter. The GFContext
 * constructors derive the error context from the function arguments, and every constructor ends in
 * the last one, which adds the function's name and the optional cause.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapJavaFunction;

import org.jetbrains.annotations.Nullable;

public class OlapUserFunctionEvaluationException extends OlapFunctionEvaluationException {
    private static final long serialVersionUID = -2847985129695151221L;

    public OlapUserFunctionEvaluationException(GFContext context, GFFunctionArgs args, OlapJavaFunction function, String message) {
        this(args.getErrorContext(context), function, message);
    }

    /**
     * Passes idx along to args.getErrorContext, unlike the constructor above, which asks for the
     * context of the arguments as a whole.
     */
    public OlapUserFunctionEvaluationException(GFContext context, GFFunctionArgs args, int idx, OlapJavaFunction function, String message) {
        this(args.getErrorContext(context, idx), function, message);
    }

    public OlapUserFunctionEvaluationException(IOlapEvaluationExceptionContext context, OlapFunction function, String message) {
        this(null, context, function, message);
    }

    /**
     * function.getName() is called here, so function must not be null.
     */
    public OlapUserFunctionEvaluationException(@Nullable Throwable cause, IOlapEvaluationExceptionContext context, OlapFunction function, String message) {
        super(cause, context, function.getName(), OlapErrorCode.USER_JAVA_FUNCTION_EVALUATION_GENERAL, message);
    }
}
