/*
 * Exception for a binary operator applied to operand types it does not accept, carrying the
 * operator's MDX name and the friendly type names of both sides under
 * BINARY_OPERATOR_SYNTAX_ERROR.
 */
package rallemex.iccube.olap.eval.operator.common;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;

public class OlapBinaryOperatorSyntaxErrorEvaluationException extends OlapEvaluationException {

    public OlapBinaryOperatorSyntaxErrorEvaluationException(IOlapEvaluationExceptionContext context, String operatorName, String leftType, String rightType) {
        super(null, context, OlapErrorCode.BINARY_OPERATOR_SYNTAX_ERROR, operatorName, leftType, rightType);
    }
}
