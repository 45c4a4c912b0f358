/*
 * Base for MDX set functions that keep a bounded, sorted selection of the tuples of a set, ranked
 * by the value a lambda gives each tuple. When the call has at least three prepared arguments,
 * preparation builds a top-like apply-lambda instruction that drives a Callback; with fewer, the
 * parent's preparation is used. The callback's init asks the subclass hook
 * createSortedTuplesForCluster for the collection, initX may wrap it for multithreaded use, the
 * value callbacks feed it one tuple at a time, and onDone turns it into the result set. When the
 * hook returns null, nothing is collected and the result is an empty set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.IOlapSortedVTuples;
import rallemex.iccube.collection.OlapSortedVTuples;
import rallemex.iccube.collection.OlapSortedVTuplesMT;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapTopLikeApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBoundedSortedTuplesFunction extends OlapNonScalarEntityFunction {
    public OlapBoundedSortedTuplesFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * Reads the optional argument at position 3 against the EXCLUDEEMPTY and INCLUDEEMPTY options;
     * true only when it resolves to EXCLUDEEMPTY.
     */
    static boolean isExcludeEmpty(GFContext context, GFFunctionArgs args) {
        return args.toOptionalOption(context, 3, OlapOption.EXCLUDEEMPTY, OlapOption.INCLUDEEMPTY) == OlapOption.EXCLUDEEMPTY;
    }

    /**
     * Called once per evaluation from Callback.init; returning null means no tuple is collected
     * and onDone yields an empty set.
     */
    protected abstract @Nullable OlapSortedVTuples createSortedTuplesForCluster(GFContext context, GFFunctionArgs args, GFTopLikeApplyLambdaNode arg);

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr,
                                                      OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        // Three or more arguments means a lambda is present (position 2 in the count-bounded
        // subclass), so tuples are ranked through the callback instead of the generic path.
        if (pArgs.length >= 3) {
            return new OlapTopLikeApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new);
        }
        return super.doPrepareFunctionCall(context, callInstr, args, pArgs);
    }

    /**
     * Inner class so it can reach the enclosing function's createSortedTuplesForCluster.
     */
    class Callback extends GFApplyLambdaCallback<GFTopLikeApplyLambdaNode> {
        /**
         * Volatile because init sets it and initX may replace it, while the value callbacks may
         * run on other threads in parallel mode.
         */
        private @Nullable volatile IOlapSortedVTuples sorted;

        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs,
                 OlapFunction function, int internalTupleListCount, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            // Parallel mode means tuples can arrive from several threads, which is why initX can
            // swap in the multithreaded collection.
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFTopLikeApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            this.sorted = createSortedTuplesForCluster(context, args, lambdaArg);
        }

        @Override
        public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFTopLikeApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            // initX relies on init having run first: the multithreaded wrapper is built around the
            // collection init created, and only when the run is parallel and a collection exists.
            if (parallel && sorted != null) {
                this.sorted = new OlapSortedVTuplesMT<>(sorted);
            }
        }

        @Override
        public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
            if (sorted != null) {
                // Empty-valued tuples still reach the collection with their ordinal; whether they
                // are kept is up to the collection, which was created with the exclude-empty
                // choice in the count-bounded subclass.
                sorted.addEmpty(iTuple, iTupleOrdinal);
            }
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            if (sorted != null) {
                sorted.add(iTuple, value, iTupleOrdinal);
            }
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // Null here when the hook declined, for example a count of zero or less in the
            // count-bounded subclass.
            if (sorted == null) {
                return OlapSetFactory.empty();
            }
            return sorted.asSet();
        }
    }
}
