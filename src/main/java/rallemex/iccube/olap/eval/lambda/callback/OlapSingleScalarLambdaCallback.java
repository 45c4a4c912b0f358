/*
 * Callback that keeps only the most recent result reported and runs in sequential mode. A null
 * result is stored as the empty entity. Non-scalar results throw through the base class.
 */
package rallemex.iccube.olap.eval.lambda.callback;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class OlapSingleScalarLambdaCallback extends OlapDefaultLambdaCallback {

    /**
     * Null until the first tuple is reported; each later report overwrites it, so with several
     * tuples the last one wins.
     */
    private OlapScalarEntity value;

    public OlapSingleScalarLambdaCallback() {
        super("single-scalar");
    }

    @Override
    public OlapLambdaCallbackMode processingMode() {
        return OlapLambdaCallbackMode.SEQUENTIAL;
    }

    @Override
    public void onLambdaEvaluatedAsNull(OlapEvaluationContext context, int iTupleOrdinal, OlapTuple tuple) {
        // Stored as the empty entity rather than Java null, so getValue can tell an evaluated null
        // apart from no evaluation at all.
        this.value = OlapEmptyEntity.INSTANCE;
    }

    @Override
    public void onLambdaEvaluatedAsScalar(OlapEvaluationContext context, int iTupleOrdinal, OlapTuple tuple, OlapScalarEntity value) {
        this.value = value;
    }

    /**
     * Returns null if no result was reported.
     */
    public OlapScalarEntity getValue() {
        return value;
    }
}
