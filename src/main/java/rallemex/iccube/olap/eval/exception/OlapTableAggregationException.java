/*
 * Aggregation error that holds only a text message; it extends OlapException directly rather than
 * OlapEvaluationException, so it has no evaluation error code or location.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.exception.OlapException;

public class OlapTableAggregationException extends OlapException {
    private static final long serialVersionUID = 2339482572397454L;

    public OlapTableAggregationException(String message) {
        super(message);
    }
}
