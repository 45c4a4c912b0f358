/*
 * Implements Filter(set, condition [, value]), which keeps the tuples for which the condition
 * argument evaluates to boolean true. Preparation picks the instruction that runs the condition.
 * Auth, sub-select and cell-property contexts use the lambda instruction with no limit; otherwise
 * a limit and processing mode chosen from the context decide between the lambda and iterator
 * instructions. Every instruction drives a Callback. The Callback is configured in initX, receives
 * one onScalarValue per evaluated tuple, and from onDone returns its tuple list, sorted only when
 * evaluation ran in parallel.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapITuple;
import rallemex.iccube.collection.OlapITupleList;
import rallemex.iccube.collection.OlapITupleListMT;
import rallemex.iccube.collection.OlapITupleListST;
import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapIteratorApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class OlapFilterFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Filter";

    /**
     * Two or three arguments; position 1 is the condition, evaluated per tuple as a lambda, and
     * the optional position 2 is a value.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isLambda(final int pos) {
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            if (pos == 2) {
                return OlapFunctionArgumentType.VALUE;
            }
            return super.getType(pos);
        }
    };

    public OlapFilterFunction() {
        super(NAME, ARGS);
    }

    @Override
    @Nullable
    public Long getSetFastEstimatedSize(final OlapPreparedInstr[] args) {
        // The estimated size is taken from the first argument, the input set.
        return super.getSetFastEstimatedSizeFromFirstArgument(args);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(final IOlapPrepareContext context, final OlapFunctionCallInstr callInstr, final OlapInstr[] args,
            final OlapPreparedInstr[] pArgs) {
        if (OlapGFIteratorFunctionUtils.isLambdaWithoutLimit(context)) {
            // A limit of -1 is passed here, so these contexts run without the context-derived
            // limit.
            return new OlapGenericApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new, -1);
        }
        final int limitFromContext = prepareLimit(context, callInstr);
        // The mode is chosen from the context and call, the limit and the prepared arguments.
        final OlapFilterProcessingMode mode = prepareFilterProcessingMode(context, callInstr, limitFromContext, pArgs);
        if (mode == OlapFilterProcessingMode.LAMBDA) {
            return new OlapGenericApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new, limitFromContext);
        }
        if (mode == OlapFilterProcessingMode.ITERATOR || mode == OlapFilterProcessingMode.ITERATOR_ST) {
            return new OlapIteratorApplyLambdaPreparedInstr(mode, Callback::new, false, callInstr, args, this, pArgs, limitFromContext);
        }
        // Any mode other than LAMBDA, ITERATOR or ITERATOR_ST is rejected with an internal error.
        throw new RuntimeException("internal error : unexpected Filter() processing mode [" + mode + "]");
    }

    /**
     * Collects the tuples whose condition is true, with their ordinals, into a tuple list that
     * initX may replace.
     */
    static class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        /**
         * Held in an AtomicReference because initX can swap in a different list after
         * construction.
         */
        private final AtomicReference<OlapITupleList> filtered;
        /**
         * Set in initX; true when evaluation runs in parallel, so onDone asks the list to sort.
         */
        private boolean needsSorting;

        Callback(final OlapFunctionCallInstr functionCallInstr, final OlapInstr[] functionCallArgInstrs, final OlapFunction function, final int internalTupleListCount,
                final int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "logical_expression");
            // Starts with a single-threaded list sized by the constructor's limit; initX keeps it
            // only for non-parallel two-argument calls.
            this.filtered = new AtomicReference<OlapITupleList>(new OlapITupleListST(functionCallInstr.getLocationRange(), functionCallInstr.getFunctionName(),
                    internalTupleListCount, limit));
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public void initX(final GFContext context, final boolean parallel, final OlapTupleSet set, final GFGenericApplyLambdaNode lambdaArg, final GFFunctionArgs args) {
            needsSorting = parallel;
            // The limit is recomputed from the context, the arguments and the current list before
            // any list is rebuilt.
            final int limit = OlapNonScalarEntityFunction.actualLimitForInitX(context, args, filtered.get());
            // With three arguments the list is always rebuilt with the new limit; with two it is
            // replaced only for parallel runs, which need the multi-threaded list.
            if (args.size() == 3) {
                if (parallel) {
                    filtered.set(new OlapITupleListMT(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(), context.getInternalTupleListCount(), limit));
                } else {
                    filtered.set(new OlapITupleListST(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(), context.getInternalTupleListCount(), limit));
                }
            } else {
                if (parallel) {
                    filtered.set(new OlapITupleListMT(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(), context.getInternalTupleListCount(), limit));
                }
            }
        }

        @Override
        public int stopIterationOrdinal() {
            // Delegates to whichever list is current, so after initX it reflects the replacement
            // list.
            return filtered.get().stopIterationOrdinal();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onScalarValue(final GFContext context, final int iTupleOrdinal, final OlapTuple iTuple, final OlapScalarEntity value) {
            // Only a value that converts to Boolean is accepted: true adds the tuple with its
            // ordinal, false drops it, and anything else reports a type mismatch error.
            if (value instanceof OlapAbstractScalarEntity) {
                final Object nativeValue = ((OlapAbstractScalarEntity) value).doAsJavaNativeValue(Boolean.TYPE);
                if (nativeValue instanceof Boolean) {
                    final boolean flag = (Boolean) nativeValue;
                    if (flag) {
                        filtered.get().add(new OlapITuple(iTuple, iTupleOrdinal));
                    }
                    return;
                }
            }
            onFunctionArgTypeMismatchError(context, "scalar", value.getFriendlyTypeName());
        }

        @Override
        public OlapEntity onDone(final GFContext context) {
            // The list sorts only when needsSorting was set by a parallel initX.
            return filtered.get().sort(needsSorting);
        }
    }
}
