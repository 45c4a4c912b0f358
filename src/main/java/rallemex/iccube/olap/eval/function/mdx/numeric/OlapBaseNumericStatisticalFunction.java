/*
 * Computes a single numeric statistic from one set and one numeric expression that yields a scalar
 * per tuple. Preparing a call returns an OlapGenericApplyLambdaPreparedInstr, which builds a
 * Callback. The callback's init asks the subclass for a calculator through createCalculator. initX
 * wraps that calculator in a multi-threaded version when the run is parallel. onScalarValue adds
 * each numeric value, and onDone returns the calculated number or an empty entity. Subclasses
 * supply only the calculator, and they may override the processing mode.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpression;
import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpressionMT;

public abstract class OlapBaseNumericStatisticalFunction extends OlapScalarEntityFunction {
    /**
     * Takes one or two arguments. Position 1, the numeric expression, is marked as the lambda, so
     * the callback receives one value from it for each tuple instead of a single value.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
    };

    protected OlapBaseNumericStatisticalFunction(final String name, final OlapFunctionArgs arguments) {
        super(name, arguments);
    }

    /**
     * Uses the shared ARGS layout. The protected constructor lets a subclass pass a different
     * argument layout.
     */
    public OlapBaseNumericStatisticalFunction(String name) {
        this(name, ARGS);
    }

    /**
     * Parallel by default. Callback reports this mode, and initX then swaps in the multi-threaded
     * calculator wrapper. A subclass can override this to change the mode for all its calls.
     */
    protected OlapLambdaCallbackMode getProcessingMode() {
        return OlapLambdaCallbackMode.PARALLEL;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(final S_NonEmptyBehaviorFactoryContext context, final GFNode[] args)
            throws OlapNonEmptyBehaviorException {
        // Passes the call's argument nodes unchanged to the inherited nonEmptyBehaviorStats
        // helper.
        return nonEmptyBehaviorStats(context, args);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(final IOlapPrepareContext context,
                                                      final OlapFunctionCallInstr callInstr,
                                                      final OlapInstr[] args,
                                                      final OlapPreparedInstr[] pArgs) {
        // Callback::new matches Callback's five-argument constructor. The callback ignores the
        // tuple-list count and limit it is given.
        return new OlapGenericApplyLambdaPreparedInstr(
                callInstr,
                args,
                this,
                pArgs,
                Callback::new,
                -1
        );
    }

    /**
     * Called from Callback.init, so each callback gets its own calculator. If this returns null,
     * the callback adds nothing and onDone returns an empty entity.
     */
    protected abstract OlapSetCalculatorOneExpression createCalculator(GFContext context,
                                                                       GFGenericApplyLambdaNode lambdaArg,
                                                                       GFFunctionArgs args);

    class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        /**
         * Volatile so that the instance set in init, and possibly replaced in initX, is visible to
         * other threads that later read it.
         */
        private volatile OlapSetCalculatorOneExpression calculator;

        public Callback(final OlapFunctionCallInstr functionCallInstr,
                        final OlapInstr[] functionCallArgInstrs,
                        final OlapFunction function,
                        final int internalTupleListCount,
                        final int limit) {
            // The label "numeric_expression" is passed to the superclass. The
            // internalTupleListCount and limit parameters are not stored.
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return getProcessingMode();
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            calculator = createCalculator(context, lambdaArg, args);
        }

        @Override
        public void initX(GFContext context,
                          boolean parallel,
                          OlapTupleSet set,
                          GFGenericApplyLambdaNode lambdaArg,
                          GFFunctionArgs args) {
            // Wraps only when running in parallel and a calculator exists. The wrapper takes the
            // calculator built in init, so init must run before initX.
            if (parallel && null != calculator) {
                calculator = new OlapSetCalculatorOneExpressionMT(calculator);
            }
        }

        @Override
        public void onScalarValue(final GFContext context,
                                  final int iTupleOrdinal,
                                  final OlapTuple iTuple,
                                  final OlapScalarEntity value) {
            if (null != calculator) {
                // Numeric values are added as doubles. Any other scalar type reports a type
                // mismatch against argument 1, the expression, and is not added.
                if (value instanceof OlapNumericEntity) {
                    calculator.addValue(((OlapNumericEntity) value).doubleValue());
                } else {
                    onFunctionArgTypeMismatchError(context, 1, "numeric", value.getFriendlyTypeName());
                }
            }
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // Returns an empty entity instead of a number when there is no calculator or it
            // reports an empty result. Otherwise the double from calculate is wrapped as a numeric
            // entity.
            if (null != calculator &&
                    !calculator.isResultEmpty()) {
                final double value = calculator.calculate();
                return new OlapNumericEntity(value);
            }
            return asEmpty();
        }
    }
}
