/*
 * Builds the evaluation tree for a top-like apply-lambda call whose arguments are the set, the
 * limit, the lambda and an optional fourth option. The set subtree is built first and its tuple
 * dimensionality is offered to the inherited setupNodeFromSetDimensionality; a node returned there
 * ends the build at once. Otherwise the limit, lambda and, if present, option subtrees are built
 * and handed to a GFTopLikeApplyLambdaNode, together with the positions of the set and the limit.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapTopLikeApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFTopLikeApplyLambdaNode> {

    public OlapTopLikeApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr,
                                               OlapInstr[] functionCallArgInstrs,
                                               OlapFunction function,
                                               OlapPreparedInstr[] instrs,
                                               GFApplyLambdaCallbackFactory<GFTopLikeApplyLambdaNode> callbackFactory) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
    }


    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        int setArgNb = 0;
        // The set is argument 0 here, whereas in the rank variant it is argument 1.
        GFNode set = instrs[setArgNb].buildGFTree(context, false);

        OlapTupleDimensionality setDimensionality = set.getTupleDimensionality();
        // When this returns a node, the limit, lambda and option are never built.
        GFNode node = setupNodeFromSetDimensionality(functionCallInstr, markedForValueEvaluation, setDimensionality);
        if (node != null) {
            return node;
        }

        int limitArgNb = 1;
        // The limit is built with true, while the set, lambda and option subtrees get false.
        GFNode limit = instrs[limitArgNb].buildGFTree(context, true);
        GFNode lambda = instrs[2].buildGFTree(context, false);

        GFNode[] args;
        // Only a length of exactly 4 adds the option subtree; otherwise args holds the first
        // three, e.g. three instructions give {set, limit, lambda}.
        if(instrs.length == 4) {
            GFNode option = instrs[3].buildGFTree(context, false);
            args = new GFNode[]{set, limit, lambda, option};
        } else {
            args = new GFNode[]{set, limit, lambda};
        }
        // The set and limit are passed both inside args and separately with their positions 0 and
        // 1; the lambda is also passed on its own, while the option travels only in args.
        GFTopLikeApplyLambdaNode node2 = new GFTopLikeApplyLambdaNode(  markedForValueEvaluation
                                                                      , functionCallInstr
                                                                      , functionCallArgInstrs
                                                                      , function
                                                                      , args
                                                                      , callbackFactory
                                                                      , lambda
                                                                      , setArgNb
                                                                      , set
                                                                      , limitArgNb
                                                                      , limit
                                                                     );
        return node2;
    }
}
