/*
 * Default executor for a function call: it keeps the converted arguments and the call node, and
 * execute delegates to doExecute, which runs the function's evalForCluster. Subclasses override
 * doExecute, execute or assertArgumentCount to route a call to specialized evaluation.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;

public class GFFunctionCallExecutor {

    protected final GFFunctionArgs funArgs;
    protected final GFFunctionCallNode functionCallNode;

    public GFFunctionCallExecutor(GFFunctionArgs funArgs, GFFunctionCallNode functionCallNode) {
        this.funArgs = funArgs;
        this.functionCallNode = functionCallNode;
    }

    /**
     * Evaluate the function and return the resulting entity.
     *
     * @param context tuple evaluation context
     */
    public OlapEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        OlapFunction function = functionCallNode.getFunction();
        OlapEntity res = doExecute(context, function, funArgs);

        return res;
    }

    /**
     * The default check lets funArgs validate the count without an explicit argument spec;
     * subclasses pass their own spec.
     */
    public void assertArgumentCount(GFContext context, GFFunctionArgs funArgs) {
        funArgs.assertArgumentCount(context);
    }

    /**
     * Returns whatever the function's cluster evaluation returns.
     */
    protected OlapEntity doExecute(GFContext context, OlapFunction function, GFFunctionArgs args) {
        OlapEntity res = function.evalForCluster(context, args);

        return res;
    }
}
