/*
 * Ranks a tuple within a set in one of two ways. With two arguments, the rank is its 1-based
 * position in the set's iteration order. With a third, lambda argument, the rank is 1 plus the
 * number of tuples whose numeric value is strictly greater than the value of the tuple being
 * ranked. The two-argument form runs in evalForCluster. The lambda form runs through Callback,
 * which the framework drives in parallel and whose state is guarded by a single lock. Both forms
 * return 0 for a null tuple, or for a tuple missing from a non-empty set, and report an error when
 * the set is empty.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapRankApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFRankApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapRankFunction extends OlapScalarEntityFunction {
    public static final String NAME = "Rank";

    /**
     * Takes two or three arguments; only position 2, the optional value expression, is a lambda.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapRankFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        // A present third argument sends evaluation down the callback path; otherwise the base
        // class prepares a plain call that ends in evalForCluster.
        if (2 < args.length && args[2] != null) {
            return new OlapRankApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new);
        } else {
            return super.doPrepareFunctionCall(context, callInstr, args, pArgs);
        }
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // This path serves only the two-argument form, since the lambda form is routed to Callback
        // during preparation.
        if (!args.isMissingArg(2)) {
            throw new RuntimeException("internal error: inconsistent rank() processing");
        } else {
            OlapTuple tupleToRank = args.toTuple(context, 0, true);
            if (tupleToRank == null) {
                // A null tuple to rank yields 0 instead of an error.
                return new OlapNumericEntity(0L, true);
            } else {
                OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 1);
                int rank = 1;
                OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
                boolean isEmpty = true;

                // The iterator is reset before reading so that the walk starts from the first
                // tuple.
                tuples.reset();

                OlapTuple tuple;
                // The rank is the position where the tuple first matches: for the set {A, B, C}
                // and the tuple B, the loop returns 2.
                while ((tuple = tuples.next()) != null) {
                    if (tuple.equals(tupleToRank)) {
                        return new OlapNumericEntity(rank, true);
                    }

                    ++rank;
                    isEmpty = false;
                }

                // The tuple was not found. isEmpty stays true only if the loop never ran, which is
                // when the error path is taken.
                return onMissingTuple(isEmpty, () -> (OlapScalarEntity) args.onFunctionArgTypeMismatchError(context, 1, "non-empty-set", "{}"));
            }
        }
    }

    /**
     * Shared by both paths. The error is passed as a lambda, so it is raised only when the set had
     * no tuples; a missing tuple in a non-empty set gives 0.
     */
    private static OlapScalarEntity onMissingTuple(boolean setIsEmpty, OnError error) {
        if (setIsEmpty) {
            return error.onError();
        } else {
            return new OlapNumericEntity(0L, true);
        }
    }

    @FunctionalInterface
    private interface OnError {
        OlapScalarEntity onError();
    }

    static class Callback extends GFApplyLambdaCallback<GFRankApplyLambdaNode> {
        /**
         * Every field below is read and written only while holding this lock, because
         * processingMode returns PARALLEL and callbacks may arrive from several threads.
         */
        private final Object LOCK = new Object();

        /**
         * Makes the value of the tuple to rank get computed once per init, even when
         * onBeforeSetBatchEvaluation is called for several batches.
         */
        private boolean onBeforeSetBatchEvaluationDone;
        @Nullable
        private OlapTuple tupleToRank;
        private boolean valueToRankNull;
        private double valueToRank;
        private boolean found;
        private boolean isEmpty;
        private int rank;

        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int internalTupleListCount, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFRankApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            synchronized (LOCK) {
                this.onBeforeSetBatchEvaluationDone = false;
                // Clearing the flag here makes the next batch recompute the value to rank and
                // reset the counters.
                this.tupleToRank = lambdaArg.getTupleToRank(context, args);
            }
        }

        @Override
        public void onBeforeSetBatchEvaluation(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator) {
            synchronized (LOCK) {
                if (this.onBeforeSetBatchEvaluationDone) {
                    return;
                }

                onBeforeSetBatchEvaluationDone = true;

                // evaluate
                if (this.tupleToRank != null) {
                    // The value expression is evaluated on the tuple to rank itself, with an empty
                    // set and ordinal -1, to get the threshold that the other values are compared
                    // against.
                    OlapScalarEntity val = lambdaTupleEvaluator.evaluateAsScalar(context, miniTupleEvaluator, OlapSetFactory.empty(), this.tupleToRank, -1);

                    // A null value to rank disables counting in every later callback, and onDone
                    // then returns the empty value.
                    if (val.isMdxNull()) {
                        this.valueToRankNull = true;
                        this.valueToRank = 0;
                    } else {
                        this.valueToRankNull = false;
                        OlapNumericEntity numeric = (OlapNumericEntity) val;
                        this.valueToRank = numeric.doubleValue();
                    }
                } else {
                    this.valueToRankNull = true;
                    this.valueToRank = 0;
                }

                // found, isEmpty and rank are reset here instead of in init, so they start fresh
                // at the same moment the threshold is set.
                this.found = false;
                this.isEmpty = true;
                this.rank = 1;
            }
        }

        @Override
        public void onBeforeLambdaExecution(GFContext context, OlapTuple iTuple) {
            synchronized (LOCK) {
                // There is nothing to count without a tuple or a non-null value to rank.
                if (this.tupleToRank == null || this.valueToRankNull) {
                    return;
                }

                // found records whether the tuple to rank appears among the evaluated tuples.
                // Without it, onDone falls back to 0 or the empty-set error.
                if (iTuple.equals(this.tupleToRank)) {
                    this.found = true;
                }

                this.isEmpty = false;
            }
        }

        @Override
        public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
            synchronized (LOCK) {
                if (this.tupleToRank == null || this.valueToRankNull) {
                    return;
                }

                // Tuples whose value is empty still mark the set as non-empty but never raise the
                // rank.
                this.isEmpty = false;
            }
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            synchronized (LOCK) {
                if (this.tupleToRank == null || this.valueToRankNull) {
                    return;
                }

                if (value instanceof OlapNumericEntity) {
                    double dvalue = ((OlapNumericEntity)value).doubleValue();
                    // The comparison is strictly greater, so ties share a rank. For values 5, 8,
                    // 8, 3, a value to rank of 8 gets rank 1 and a value of 5 gets rank 3.
                    if (dvalue > this.valueToRank) {
                        this.rank++;
                    }
                } else {
                    onFunctionArgTypeMismatchError(context, 2, "numeric", value.getFriendlyTypeName());
                }
            }
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            synchronized (LOCK) {
                // The order of checks matters: a null tuple gives 0 and a null value gives empty,
                // both before found is consulted. A tuple that was not found gives 0, or the error
                // when the set was empty.
                if (this.tupleToRank == null) {
                    return new OlapNumericEntity(0L, true);
                } else if (this.valueToRankNull) {
                    return OlapRankFunction.asEmpty();
                } else if (this.found) {
                    return new OlapNumericEntity(this.rank, true);
                } else {
                    return onMissingTuple(this.isEmpty, () -> (OlapScalarEntity) this.onFunctionArgTypeMismatchError(context, 1, "non-empty-set", "{}"));
                }
            }
        }
    }
}
