/*
 * Routes a count call to OlapCountFunction's level-counting evaluation, and checks arguments
 * against its own fixed spec.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCountFunction;

public class GFLevelsCountFunctionCallExecutor extends GFFunctionCallExecutor {

    /**
     * A shared argument spec, built once and used by assertArgumentCount.
     */
    public final static OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public GFLevelsCountFunctionCallExecutor(GFFunctionArgs funArgs, GFFunctionCallNode functionCallNode) {
        super(funArgs, functionCallNode);
    }

    @Override
    public void assertArgumentCount(GFContext context, GFFunctionArgs funArgs) {
        // Validates against ARGS instead of the default, unparameterized check.
        funArgs.assertArgumentCount(context, ARGS);
    }

    @Override
    protected OlapEntity doExecute(GFContext context, OlapFunction function, GFFunctionArgs args) {
        // The cast assumes the call node's function is an OlapCountFunction; any other function
        // raises ClassCastException.
        OlapCountFunction countFunction = (OlapCountFunction) function;
        OlapEntity res = countFunction.evalForClusterForLevels(context, args);

        return res;
    }
}
