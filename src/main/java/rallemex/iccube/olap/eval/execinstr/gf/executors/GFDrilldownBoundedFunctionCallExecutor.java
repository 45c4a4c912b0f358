/*
 * Base for the bounded drilldown executors: applyLambda ranks a set of tuples by a numeric
 * expression and stores each result in a count-bounded sorted collection that the subclass
 * supplies. It wraps the caller's lambda in an apply-lambda node and pushes a mini-tuple frame on
 * the context. It then evaluates every tuple through a post-eval evaluator nested inside a
 * mini-tuple evaluator, pushing each tuple as the evaluated tuple first. The frames and the
 * start/completed notifications are paired in nested finally blocks, so they are released in
 * reverse order even when evaluation throws.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.OlapCountBoundedSortedVTuples;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFDrilldownPostEvalTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.List;

public abstract class GFDrilldownBoundedFunctionCallExecutor extends GFFunctionCallExecutor {

    public GFDrilldownBoundedFunctionCallExecutor(GFFunctionArgs funArgs, GFFunctionCallNode functionCallNode) {
        super(funArgs, functionCallNode);
    }

    /**
     * Fills sortedTuples from set and returns nothing, so callers read the ranked, bounded result
     * from the collection they passed in. The lambda is the expression evaluated once per tuple of
     * set.
     */
    protected void applyLambda(GFContext context, GFTupleEvaluator evaluator, GFNode lambda,
                               OlapTupleSet<? extends OlapTuple> set, OlapCountBoundedSortedVTuples sortedTuples,
                               int count) {
        OlapProperties properties = context.getRequestProperties();

        OlapFunctionCallInstr functionCallInstr = functionCallNode.getFunctionCallInstr();
        OlapInstr[] functionCallArgInstrs = functionCallNode.getFunctionCallArgInstrs();
        OlapFunction function = functionCallNode.getFunction();
        GFNode[] args = functionCallNode.getArgs();

        // The function call's first argument node is taken as the set node of the apply-lambda
        // node.
        int setArgNb = 0;
        GFNode setN = args[setArgNb];

        set.getTupleDimensionality();

        // Combines the caller's lambda with the call node's instruction, argument instructions,
        // function and argument nodes, so evaluation runs under this function call.
        GFApplyLambdaNode lambdaNode = new GFGenericApplyLambdaNode(false, functionCallInstr,
                functionCallArgInstrs, function, args, null, lambda, 0, setN, -1);

        // The mini-tuple frame must stay pushed for the whole loop; the outer finally pops it with
        // the same reference.
        GFTupleEvaluationFrame miniRef = context.pushMiniTupleAsEvaluatedTuple();
        try {
            // The set's estimated size is handed to the post-eval evaluator before any tuple is
            // read.
            double size = set.fastEstimatedSize();

            GFLambdaTupleEvaluator lambdaTupleEvaluator =
                    new GFDrilldownPostEvalTupleEvaluator(properties, evaluator, lambdaNode, size);

            GFMiniTupleEvaluator miniTupleEvaluator =
                    new GFMiniTupleEvaluator(functionCallNode, lambdaTupleEvaluator);
            // Paired with onRootCalcMemberEvalCompleted in the inner finally, so the completion
            // notice is sent even if a tuple's evaluation throws.
            miniTupleEvaluator.onRootCalcMemberEvalStarted(context);
            try {
                OlapIterator<? extends OlapTuple> iTuples = set.getIterator(false);
                // Reset before the first next() so iteration starts from the first tuple.
                iTuples.reset();

                int iTupleOrdinal = 1;
                OlapTuple iTuple;
                List<OlapMemberOrigin> origins = null;

                while ((iTuple = iTuples.next()) != null) {
                    // The origins list is built once, from the first tuple's member count, and
                    // reused for every later tuple. This assumes all tuples in the set have that
                    // width; a 2-member tuple gives [I_TUPLE, I_TUPLE].
                    if (origins == null) {
                        int mCount = iTuple.getMemberCount();

                        origins = new ArrayList<>(mCount);
                        for (int ii = 0; ii < mCount; ii++) {
                            origins.add(OlapMemberOrigin.I_TUPLE);
                        }
                    }

                    // Pushing the tuple makes it the current evaluated tuple while the lambda
                    // runs; the matching pop comes after the result is stored.
                    GFTupleEvaluationFrame ref = context.pushEvaluatedTuple(origins, iTuple, null);
                    // A one-slot array receives the evaluator's result as an out-parameter.
                    OlapEntity[] res = new OlapEntity[1];
                    lambdaTupleEvaluator.evaluate(context, miniTupleEvaluator, res,
                            set.asIdentifiableSet(), iTuple, iTupleOrdinal, null);
                    OlapEntity value = res[0];
                    // MDX null results are still recorded, through addEmpty, so empty tuples stay
                    // in the bounded collection.
                    if (value.isMdxNull()) {
                        sortedTuples.addEmpty(iTuple, iTupleOrdinal);
                    } else if (value instanceof OlapNumericEntity) {
                        // Numeric results are added with their value, which the collection uses to
                        // order and bound the tuples.
                        sortedTuples.add(iTuple, (OlapNumericEntity) value, iTupleOrdinal);
                    } else {
                        // Any result that is neither null nor numeric is reported as an argument
                        // type mismatch, expecting a numeric value.
                        funArgs.onFunctionError(context, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,"3",
                                "numeric", value.getFriendlyTypeName(), "");
                    }
                    context.popEvaluatedTuple(ref);
                }
            } finally {
                miniTupleEvaluator.onRootCalcMemberEvalCompleted(context);
            }
        } finally {
            context.popMiniTupleAsEvaluatedTuple(miniRef);
        }
    }
}
