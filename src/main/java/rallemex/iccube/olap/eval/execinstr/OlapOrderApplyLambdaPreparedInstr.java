/*
 * Builds the node for an order function that applies a lambda to a set. The set is built first,
 * and setupNodeFromSetDimensionality may return a node from the set's dimensionality alone. In
 * that case it is returned at once, and the lambda and options are never built. Otherwise the
 * lambda and up to two options are built and passed to a GFOrderApplyLambdaNode.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFOrderApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapOrderApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFOrderApplyLambdaNode> {
    public OlapOrderApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFOrderApplyLambdaNode> callbackFactory) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        int setArgNb = 0;
        var set = instrs[0].buildGFTree(context, false);

        // The dimensionality is read from the built set node, so the set must be built before this
        // check.
        OlapTupleDimensionality setDimensionality = set.getTupleDimensionality();
        GFNode node = setupNodeFromSetDimensionality(functionCallInstr, markedForValueEvaluation, setDimensionality);
        // Short path: the lambda and option arguments are skipped entirely.
        if (node != null) {
            return node;
        }

        // The lambda is required here; fewer than two prepared arguments throws an index error.
        var lambda = instrs[1].buildGFTree(context, false);

        int optionArgNb = 2;
        // Absent options become null. Example: with three prepared arguments, option is built,
        // nonEmptyOption is null and args becomes {set, lambda, option}.
        var option = instrs.length > 2 ? instrs[2].buildGFTree(context, false) : null;
        var nonEmptyOption = instrs.length > 3 ? instrs[3].buildGFTree(context, false) : null;

        GFNode[] args;
        // The args array is sized to the arguments present, so it never holds null slots, and
        // prepared arguments beyond the fourth are ignored.
        if (instrs.length > 3) {
            args = new GFNode[]{set, lambda, option, nonEmptyOption};
        } else if (instrs.length > 2) {
            args = new GFNode[]{set, lambda, option};
        } else {
            args = new GFNode[]{set, lambda};
        }

        return new GFOrderApplyLambdaNode(
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                args,
                callbackFactory,
                lambda,
                0,
                set,
                option,
                nonEmptyOption);
    }
}
