package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public abstract class OlapGFIteratorFunctionUtils {
    private OlapGFIteratorFunctionUtils() {
    }

    // auth, sub-select and cell property expressions use the "lambda" mode without limit
    public static boolean isLambdaWithoutLimit(final IOlapPrepareContext context) {
        // These three contexts always use lambda mode without a limit; all others choose a limit
        // and a processing mode.
        if (context.isForAuthExpression() || context.isForSubSelectExpression() || context.isForCellPropertyExpression()) {
            return true;
        }
        return false;
    }
}
