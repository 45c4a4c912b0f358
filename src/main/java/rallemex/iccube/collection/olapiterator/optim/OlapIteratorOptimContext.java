/*
 * Holds the evaluation context handed to iterator optimisations, exposed through getEvalContext.
 */
package rallemex.iccube.collection.olapiterator.optim;

import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class OlapIteratorOptimContext {
    private final OlapEvaluationContext evalContext;

    public OlapIteratorOptimContext(OlapEvaluationContext evalContext) {
        this.evalContext = evalContext;
    }

    public OlapEvaluationContext getEvalContext() {
        return evalContext;
    }
}
