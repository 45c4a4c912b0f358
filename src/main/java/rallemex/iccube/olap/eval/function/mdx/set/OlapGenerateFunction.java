/*
 * Evaluates a per-tuple lambda over a set and combines the results into either one delimited
 * string or the union of the returned tuple sets. Preparation wraps the call in a prepared
 * instruction that builds a Callback for each evaluation. init then reads the lambda node's
 * delimiter and keep-duplicate settings, and each tuple's result arrives through onEmptyValue,
 * onScalarValue or onNonScalarValue. onDone turns what was gathered into a string, a set or MDX
 * null. The string-or-set mode comes from init when a setting is present, otherwise from the first
 * scalar or non-scalar value received.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapGenerateApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenerateApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapEntityFunction;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapGenerateFunction extends OlapEntityFunction {

    public static final String NAME = "Generate";

    /**
     * Two or three arguments are accepted, and position 1 is the lambda evaluated once per tuple
     * of the first argument.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {

        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }

    };

    public OlapGenerateFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapGenerateApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new);
    }

    static class Callback extends GFApplyLambdaCallback<GFGenerateApplyLambdaNode> {

        /**
         * Holds the tuple sets returned by the lambda in arrival order; onDone unions them.
         */
        private List<OlapTupleSet<? extends OlapTuple>> generated;

        /**
         * Stays null until the first append, so the first value is written without a leading
         * delimiter.
         */
        private StringBuilder sb;
        /**
         * Any callback clears this, so it is true only when the lambda produced no value at all.
         */
        private boolean isEmptySet;

        @Nullable
        private String delimiter;
        private boolean keepDuplicate;

        /**
         * Mode flags: both false means the mode is still undecided, and at most one is set by
         * init.
         */
        private boolean forSet;
        private boolean forString;

        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int internalTupleListCount, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "set_expression|string_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            // Every per-tuple callback mutates sb and generated without locking, and the append
            // order fixes the string result, so values are taken one at a time.
            return OlapLambdaCallbackMode.SEQUENTIAL;
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenerateApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            // Every field is reset here, so no state from an earlier evaluation survives on this
            // instance.
            generated = new ArrayList<>();
            sb = null;
            isEmptySet = true;

            delimiter = lambdaArg.getDelimiter();
            keepDuplicate = false;

            forSet = false;
            forString = false;

            // A delimiter forces string mode, and a keep-duplicate flag forces set mode. With
            // neither, the first value decides: for example, delimiter ", " with values "a" and
            // "b" gives "a, b".
            if (delimiter != null) {
                forSet = false;
                forString = true;
            } else {
                Boolean keepDuplicate_ = lambdaArg.getKeepDuplicate();
                if (keepDuplicate_ != null) {
                    keepDuplicate = keepDuplicate_;
                    forSet = true;
                    forString = false;
                } else {
                    keepDuplicate = false;
                    forSet = false;
                    forString = false;
                }
            }
        }

        @Override
        public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
            // An empty result still counts as a value and, outside set mode, adds an empty piece:
            // with delimiter "," the values x, empty, y give "x,,y".
            isEmptySet = false;
            if (!forSet) {
                append("");
            }
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            isEmptySet = false;
            if (forSet) {
                onFunctionArgTypeMismatchError(context, "set", value.getFriendlyTypeName());
            }
            forString = true;
            append(value.asString());
        }

        private void append(String value) {
            // Without a delimiter the pieces are concatenated directly, so "a" then "b" gives
            // "ab".
            if (sb == null) {
                sb = new StringBuilder();
            } else if (delimiter != null) {
                sb.append(delimiter);
            }
            sb.append(value);
        }

        @Override
        public void onNonScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapEntity value) {
            isEmptySet = false;
            // Once in string mode, a non-scalar value is reported and dropped without appending
            // anything.
            if (forString) {
                onFunctionArgTypeMismatchError(context, "string", value.getFriendlyTypeName());
                return;
            }
            forSet = true;
            // Only tuple sets are collected; any other non-scalar entity is reported as a type
            // mismatch.
            if (value instanceof OlapTupleSet<?> set) {
                //noinspection unchecked
                generated.add((OlapTupleSet<? extends OlapTuple>) set);
            } else {
                onFunctionArgTypeMismatchError(context, "set", value.getFriendlyTypeName());
            }
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // No value at all yields MDX null, whatever the mode.
            if (isEmptySet) {
                return OlapGenerateFunction.asNull();
            }
            if (forString) {
                // sb is still null when every value was a rejected non-scalar, which yields the
                // empty string.
                return new OlapStringEntity<>(sb != null ? sb.toString() : "");
            }
            if (forSet) {
                // Duplicates across the generated sets survive only when keepDuplicate was set by
                // init.
                OlapIterator<? extends OlapTuple> union = OlapIteratorFactory.union(context, generated, keepDuplicate);
                OlapTupleSet<? extends OlapTuple> set = OlapSetFactory.instance(union);
                return set;
            }
            // Reached when only empty values arrived with no delimiter or keep-duplicate setting;
            // the empty strings appended for them are discarded.
            return OlapGenerateFunction.asNull();
        }

    }

}
