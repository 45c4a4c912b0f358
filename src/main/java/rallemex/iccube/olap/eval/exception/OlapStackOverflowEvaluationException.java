/*
 * Abstract shared parent of the calculated-member and function stack-overflow errors; it adds no
 * state and forwards context, code and parameters unchanged.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.exception.OlapErrorCode;

import java.io.Serializable;

public abstract class OlapStackOverflowEvaluationException extends OlapEvaluationException {
    public OlapStackOverflowEvaluationException(IOlapEvaluationExceptionContext context, OlapErrorCode errorCode, Serializable... params) {
        super(context, errorCode, params);
    }
}
