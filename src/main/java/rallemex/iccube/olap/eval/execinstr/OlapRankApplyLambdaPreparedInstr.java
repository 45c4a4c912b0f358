/*
 * Builds the evaluation tree for a rank-style apply-lambda call whose arguments are, in order, the
 * tuple to rank, the set and the lambda. The tuple and set subtrees are built first, and the set's
 * tuple dimensionality is offered to the inherited setupNodeFromSetDimensionality; if that returns
 * a node, it is used as is. Otherwise the lambda subtree is built and a GFRankApplyLambdaNode
 * receives all three subtrees together with the positions of the set and tuple arguments.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFRankApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapRankApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFRankApplyLambdaNode> {
    public OlapRankApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr,
                                            OlapInstr[] functionCallArgInstrs,
                                            OlapFunction function,
                                            OlapPreparedInstr[] instrs,
                                            GFApplyLambdaCallbackFactory<GFRankApplyLambdaNode> callbackFactory) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
    }


    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        int tupleToRankArgNb = 0;
        // Argument subtrees are built with markedForValueEvaluation false; only the returned node
        // carries the caller's flag.
        GFNode tupleToRank = instrs[tupleToRankArgNb].buildGFTree(context, false);
        int setArgNb = 1;
        GFNode set = instrs[setArgNb].buildGFTree(context, false);

        OlapTupleDimensionality setDimensionality = set.getTupleDimensionality();
        // A non-null node here short-circuits the build, so the lambda at index 2 is never built
        // in that case.
        GFNode node = setupNodeFromSetDimensionality(functionCallInstr, markedForValueEvaluation, setDimensionality);
        if (node != null) {
            return node;
        }

        GFNode lambda = instrs[2].buildGFTree(context, false);

        // The array order must match the argument numbers passed below: tuple at 0, set at 1,
        // lambda at 2. Set and tuple are also passed separately, each with its index.
        GFNode[] args = new GFNode[]{tupleToRank, set, lambda};
        GFRankApplyLambdaNode node2 = new GFRankApplyLambdaNode(  markedForValueEvaluation
                                                                , functionCallInstr
                                                                , functionCallArgInstrs
                                                                , function
                                                                , args
                                                                , callbackFactory
                                                                , lambda
                                                                , setArgNb
                                                                , set
                                                                , tupleToRankArgNb
                                                                , tupleToRank
                                                               );
        return node2;
    }
}
