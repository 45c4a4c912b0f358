/*
 * Computes a single numeric statistic from a set and two numeric expressions, each evaluated per
 * tuple. Preparing a call returns an OlapGenericTwoExprApplyLambdaPreparedInstr, which builds a
 * Callback. The callback's init creates a fresh calculator, and initX wraps it for multi-threaded
 * use when the run is parallel. onScalarValue adds each pair where both values are numeric and
 * neither is an MDX null. onDone returns the computed number or an empty entity. Subclasses supply
 * only an argument-free calculator factory, and the non-empty behaviour is fixed for every call.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapGenericTwoExprApplyLambdaPreparedInstr;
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
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpressionMT;

public abstract class OlapBaseStatisticalTwoExprFunction extends OlapScalarEntityFunction {
    /**
     * Takes two or three arguments. Positions 1 and 2 are both lambdas, so each yields one scalar
     * per tuple and both reach onScalarValue together.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isLambda(int pos) {
            return (pos == 1 || pos == 2);
        }
    };

    public OlapBaseStatisticalTwoExprFunction(final String name,
                                              final OlapFunctionArgs arguments) {
        super(name, arguments);
    }

    /**
     * Parallel by default, which makes initX wrap the calculator. A subclass may override this to
     * change the mode.
     */
    protected OlapLambdaCallbackMode getProcessingMode() {
        return OlapLambdaCallbackMode.PARALLEL;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(final S_NonEmptyBehaviorFactoryContext context, final GFNode[] args)
            throws OlapNonEmptyBehaviorException {
        // Always S_NonEmptyBehavior.one(), whatever the argument nodes are.
        return S_NonEmptyBehavior.one();
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(final IOlapPrepareContext context,
                                                      final OlapFunctionCallInstr callInstr,
                                                      final OlapInstr[] args,
                                                      final OlapPreparedInstr[] pArgs) {
        // No trailing limit argument is passed here, unlike the one-expression base. Callback::new
        // still matches the five-argument Callback constructor.
        return new OlapGenericTwoExprApplyLambdaPreparedInstr(
                callInstr,
                args,
                this,
                pArgs,
                Callback::new
        );
    }

    /**
     * Called in init on every evaluation, so no accumulated state is shared between callbacks. If
     * it returns null, the callback adds nothing and returns empty.
     */
    protected abstract OlapSetCalculatorTwoExpression createCalculator();

    class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        /**
         * Volatile so that the calculator set in init, or replaced in initX, is visible to other
         * threads that later read it.
         */
        private volatile OlapSetCalculatorTwoExpression calculator;

        Callback(final OlapFunctionCallInstr functionCallInstr,
                        final OlapInstr[] functionCallArgInstrs,
                        final OlapFunction function,
                        final int internalTupleListCount,
                        final int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return getProcessingMode();
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            calculator = createCalculator();
        }

        @Override
        public void initX(GFContext context,
                          boolean parallel,
                          OlapTupleSet set,
                          GFGenericApplyLambdaNode lambdaArg,
                          GFFunctionArgs args) {
            // Wraps only in parallel mode and only when a calculator exists. The wrapper is built
            // from the calculator created in init.
            if (parallel && null != calculator) {
                calculator = new OlapSetCalculatorTwoExpressionMT(calculator);
            }
        }

        @Override
        public void onScalarValue(final GFContext context,
                                  final int iTupleOrdinal,
                                  final OlapTuple iTuple,
                                  final OlapScalarEntity value1,
                                  final OlapScalarEntity value2) {
            // A pair is skipped entirely if either value is an MDX null. It is then neither added
            // nor reported as a type error.
            if (null != calculator &&
                    !value1.isMdxNull() &&
                    !value2.isMdxNull()) {
                if (value1 instanceof OlapNumericEntity &&
                        value2 instanceof OlapNumericEntity) {
                    // The first expression is taken as y and the second as x, and addValue
                    // receives them in (x, y) order. For example, values 3 and 5 for one tuple
                    // become addValue(5.0, 3.0).
                    final OlapNumericEntity y = (OlapNumericEntity) value1;
                    final OlapNumericEntity x = (OlapNumericEntity) value2;
                    calculator.addValue(x.doubleValue(), y.doubleValue());
                } else if (!(value1 instanceof OlapNumericEntity)) {
                    onFunctionArgTypeMismatchError(context, 1, "numeric", value1.getFriendlyTypeName());
                } else {
                    onFunctionArgTypeMismatchError(context, 2, "numeric", value2.getFriendlyTypeName());
                }
            }
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // An empty entity is returned when there is no calculator or its result is empty.
            // Otherwise the double from calculate is wrapped as a numeric entity.
            if (null != calculator &&
                    !calculator.isResultEmpty()) {
                final double value = calculator.calculate();
                return new OlapNumericEntity(value);
            }
            return asEmpty();
        }
    }
}
