/*
 * Base for callbacks that get several lambda values for one tuple at once. A non-scalar outcome
 * becomes an argument type mismatch error. The error names both lambda arguments and lists the
 * type of each value received, in order.
 */
package rallemex.iccube.olap.eval.lambda.callback;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;

public abstract class OlapDefaultMultipleLambdaCallback implements OlapMultipleLambdaCallback {

    private final String lambdaArgName1;
    private final String lambdaArgName2;

    protected OlapDefaultMultipleLambdaCallback(String lambdaArgName1, String lambdaArgName2) {
        this.lambdaArgName1 = lambdaArgName1;
        this.lambdaArgName2 = lambdaArgName2;
    }

    @Override
    public boolean onLambdaEvaluatedAsNonScalar(OlapInstrExecutionContext context, OlapTuple tuple, OlapEntity... values) {
        // Declared boolean but never returns normally, because onUnexpectedValueType always
        // throws.
        return onUnexpectedValueType(context, tuple, values);
    }

    protected boolean onUnexpectedValueType(OlapInstrExecutionContext context, OlapTuple tuple, OlapEntity... values) {
        // With argument names x and y this reads "x and y".
        String argName = lambdaArgName1 + " and " + lambdaArgName2;
        String expectedType = "scalar and scalar";
        String actualType;
        // A null varargs array is reported as two missing values.
        if (values == null) {
            actualType = "missing and missing";
        } else if (values.length == 2) {
            actualType = values[0].getFriendlyTypeName() + " and " + values[1].getFriendlyTypeName();
        } else {
            // Any other count joins every type name with " and ". Three values give "A and B and
            // C", and an empty array gives an empty string.
            StringBuilder sb = new StringBuilder();
            for (int idx = 0; idx < values.length; idx++) {
                OlapEntity value = values[idx];
                if (idx > 0) {
                    sb.append(" and ");
                }
                sb.append(value.getFriendlyTypeName());
            }
            actualType = sb.toString();
        }
        throw new OlapEvaluationException(
                context, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
                argName, "scalar and scalar", actualType, ""
        );
    }
}
