/*
 * Stack-overflow evaluation error for functions; it keeps a list of names as its cycle under the
 * FUNCTION_STACK_OVERFLOW code, with the message as the only parameter.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.exception.OlapErrorCode;

import java.util.List;

public class OlapFunctionStackOverflowEvaluationException extends OlapStackOverflowEvaluationException {
    private static final long serialVersionUID = 7785102468907216147L;

    /**
     * Transient, so it is null after deserialization.
     */
    private transient List<String> cycle;

    public OlapFunctionStackOverflowEvaluationException(IOlapEvaluationExceptionContext context, List<String> cycle, String message) {
        super(context, OlapErrorCode.FUNCTION_STACK_OVERFLOW, message);
        this.cycle = cycle;
    }

    public List<String> getCycle() {
        return cycle;
    }
}
