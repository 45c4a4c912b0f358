/*
 * Implements MDX Aggregate over a set and an optional expression. When the expression is a single
 * non-vector measure with distinct-count aggregation, preparation rebinds the call to the
 * registered Eval function. Otherwise it builds a generic apply-lambda instruction whose Callback
 * runs sequentially and holds one Aggregator, created in init. The Callback forwards the before
 * and after execution hooks and each scalar value to that Aggregator. The Aggregator records the
 * aggregation type the context reports after each evaluation, signals errors on mixed or
 * single-tuple-only types, and folds the values using that type.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapTuplePreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * Evaluates a logical expression against a set and aggregates the results. If the set is empty, or if all the results of evaluating the expression are empty, then Aggregate returns an
 * empty value.
 */
public class OlapAggregateFunction extends OlapScalarEntityFunction {

    /** The NAME. */
    public static final String NAME = "Aggregate";

    /** The ARGS. */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) { // NOSONAR
        @Override
        public boolean isLambda(int pos) {
            // Only the second argument, the expression, is a lambda; the set at position 0 is a
            // plain argument.
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                // The switch has only a default branch, so every position keeps the type from the
                // base argument description.
                default -> super.getType(pos);
            };
        }
    };

    /**
     * Instantiates a new olap aggregate function.
     */
    public OlapAggregateFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        // a plain distinct-count measure is delegated to Eval
        if (pArgs.length == 2) {
            // The shortcut is only considered when an expression argument was given; a
            // one-argument call always takes the generic path below.
            OlapPreparedInstr pLambda = pArgs[1];
            if (pLambda instanceof OlapLambdaPreparedInstr) {
                OlapPreparedInstr pExpr = ((OlapLambdaPreparedInstr) pLambda).getExpr();
                // The expression must be a single tuple literal, and the next check requires that
                // tuple to be a measure member itself.
                if (pExpr instanceof OlapTuplePreparedInstr) {
                    OlapTuple tuple = ((OlapTuplePreparedInstr) pExpr).getTuple();
                    if (tuple instanceof OlapMeasureMember) {
                        OlapMeasureMember measure = (OlapMeasureMember) tuple;
                        // Measure vectors, and measures with any other hierarchy aggregation type,
                        // fall through to the generic path.
                        if (!measure.isMeasureVector()) {
                            if (measure.getHierarchyAggregationType() == OlapAggregationType.DISTINCT_COUNT) {
                                OlapFunction evalFunction = context.lookupRegularFunction("Eval");
                                // If the context has no Eval function registered, preparation
                                // falls back to the generic path instead of failing.
                                if (evalFunction != null) {
                                    // The same call and argument instructions are kept, but they
                                    // are bound to Eval instead of this function.
                                    return new OlapFunctionCallPreparedInstr(callInstr, args, evalFunction, pArgs);
                                }
                                // else fallback
                            }
                        }
                    }
                }
            }
        }

        // default
        return new OlapGenericApplyLambdaPreparedInstr(callInstr, args, this, pArgs, (functionCallInstr, functionCallArgInstrs, function, internalTupleListCount, limit) -> new Callback(functionCallInstr,
                functionCallArgInstrs, function, internalTupleListCount, limit), -1);
    }

    /**
     * The Class Callback.
     */
    class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {

        /** The aggregator. */
        private Aggregator aggregator;

        /**
         * Instantiates a new callback.
         *
         * @param functionCallInstr
         *            the function call instr
         * @param functionCallArgInstrs
         *            the function call arg instrs
         * @param function
         *            the function
         * @param limit
         *            the limit
         */
        public Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int internalTupleListCount, int limit) {
            // The label given to the base class names the expression argument.
            super(functionCallInstr, functionCallArgInstrs, function, "logical_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            // The Aggregator's fields are plain, unsynchronized fields that every hook updates, so
            // this callback relies on sequential processing.
            return OlapLambdaCallbackMode.SEQUENTIAL;
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            // Each init creates a new Aggregator, discarding any value folded and any type
            // recorded earlier.
            aggregator = new Aggregator(args);
        }

        @Override
        public void onBeforeLambdaExecution(GFContext context, OlapTuple iTuple) {
            // Tracking of the aggregation type is switched on before the expression runs, so that
            // the after hook can read the type it produced.
            aggregator.onBeforeLambdaExecution(context);
        }

        @Override
        public void onAfterLambdaExecution(GFContext context) {
            aggregator.onAfterLambdaExecution(context);
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            // Only values passed to this hook are folded into the running aggregate.
            aggregator.aggregate(value);
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // aggregated stays null until a first scalar value is folded, so an empty set, or a
            // set whose evaluations give no scalar value, yields the empty entity.
            if (aggregator.aggregated == null) {
                return asEmpty();
            }
            return aggregator.aggregated;
        }
    }

    /**
     * The Class Aggregator.
     */
    class Aggregator {

        /** The args. */
        private final GFFunctionArgs args;

        /** The aggregated. */
        private OlapScalarEntity aggregated;

        /** The aggregation type. */
        private OlapAggregationType atype;

        /**
         * Instantiates a new aggregator.
         *
         * @param args
         *            the args
         */
        public Aggregator(GFFunctionArgs args) {
            this.args = args;
        }

        /**
         * On before lambda execution.
         *
         * @param context
         *            the context
         */
        void onBeforeLambdaExecution(GFContext context) {
            // Each evaluation starts by switching on aggregation-type tracking in the shared
            // context.
            context.setupAggregationTypeOn();
        }

        /**
         * On after lambda execution.
         *
         * @param context
         *            the context
         */
        void onAfterLambdaExecution(GFContext context) {
            OlapAggregationType contextAggrType = context.getAggregationType();
            // If the context reports no type, for example for a literal expression, SUM is
            // assumed. The local atype shadows the field, which keeps the previously recorded
            // type.
            OlapAggregationType atype = contextAggrType != null ? contextAggrType : OlapAggregationType.SUM;
            if (this.atype != null) {
                // For example, if the first tuple reported SUM and the next reported MAX,
                // AGGREGATE_MULTI_TYPE is raised with the member's unique name, SUM and MAX.
                if (this.atype != atype) {
                    OlapNameContext nameContext = context.getNameContext();
                    OlapMember member = context.getAggregationTypeMember();
                    // When no member produced the type, the fixed text literal-expression stands
                    // in for its name in the error.
                    String uname = member != null ? member.getUniqueName(nameContext) : "literal-expression";
                    onFunctionError(args.getErrorContext(context), OlapErrorCode.AGGREGATE_MULTI_TYPE, uname, this.atype, atype);
                }
            }
            // This check runs on every evaluation, including the first, so a type that cannot
            // combine several tuples is reported even if it never changes.
            if (!atype.isMultiTupleSupported()) {
                OlapNameContext nameContext = context.getNameContext();
                OlapMember member = context.getAggregationTypeMember();
                String uname = member != null ? member.getUniqueName(nameContext) : "literal-expression";
                onFunctionError(args.getErrorContext(context), OlapErrorCode.AGGREGATE_TYPE_NOT_SUPPORTED, uname, atype.getFriendlyName());
            }
            // The type is stored after the checks, so the next evaluation is compared against this
            // one.
            this.atype = atype;
        }

        /**
         * Aggregate.
         *
         * @param value
         *            the value
         */
        public void aggregate(OlapScalarEntity value) {
            // Folds the new value into the running result using the last recorded type. The
            // running result is null before the first call.
            aggregated = OlapAbstractScalarEntity.aggregate(null, null, aggregated, value, atype);
        }
    }

}
