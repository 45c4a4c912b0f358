/*
 * Evaluates a regression point: it fits a line y = a + b*x over the value pairs produced for each
 * tuple of a set and returns a + b*slice, where slice comes from the first argument. Preparation
 * hands a Callback factory to the prepared instruction, which drives each callback through init,
 * then initX, then onScalarValue once per tuple, and finally onDone. The calculator and slice live
 * in the callback and are shared by these calls. createCalculator throws, because this function is
 * evaluated only through the callback and never through the base class's calculator path.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapGenericLinRegPointApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.IOlapLinearRegressionSinglePassCalculator;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapLinearRegressionSinglePassCalculator;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapLinearRegressionSinglePassCalculatorMT;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapLinRegPointFunction extends OlapBaseStatisticalTwoExprFunction {
    public static final String NAME = "LinRegPoint";

    /**
     * Accepts three or four arguments; positions 2 and 3 (zero-based) are marked as lambdas, so
     * they are evaluated per tuple of the set rather than once.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3, 4) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 2 || pos == 3;
        }
    };

    public OlapLinRegPointFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        // Callback::new matches the five-argument Callback constructor, so the prepared
        // instruction can build a fresh callback whenever it needs one.
        return new OlapGenericLinRegPointApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new);
    }

    @Override
    protected OlapSetCalculatorTwoExpression createCalculator() {
        throw new CdDoNotCallMeProgrammingException();
    }

    class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        /**
         * Both fields are volatile so that values written in init or initX are visible to
         * whichever thread later calls onScalarValue or onDone.
         */
        private volatile IOlapLinearRegressionSinglePassCalculator calculator;
        private volatile double slice;

        /**
         * internalTupleListCount and limit are accepted to fit the factory signature but are not
         * used.
         */
        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int internalTupleListCount, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return OlapLinRegPointFunction.this.getProcessingMode();
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            // A new calculator is created on each init, so pairs from an earlier evaluation never
            // carry over.
            this.calculator = OlapLinearRegressionSinglePassCalculator.create();
            this.slice = args.toNumeric(context, 0).doubleValue();
        }

        @Override
        public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            // For parallel runs the existing calculator is wrapped in the MT variant; the null
            // check leaves things alone if init has not set a calculator.
            if (parallel && this.calculator != null) {
                this.calculator = new OlapLinearRegressionSinglePassCalculatorMT(this.calculator);
            }
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value1, OlapScalarEntity value2) {
            if (this.calculator != null) {
                // A pair with an MDX null on either side is skipped, so only complete pairs reach
                // the fit.
                if (!value1.isMdxNull() && !value2.isMdxNull()) {
                    if (value1 instanceof OlapNumericEntity && value2 instanceof OlapNumericEntity) {
                        OlapNumericEntity y = (OlapNumericEntity)value1;
                        OlapNumericEntity x = (OlapNumericEntity)value2;
                        // value1 is used as y and value2 as x, so the calculator receives x first
                        // even though it comes second.
                        calculator.addValue(x.doubleValue(), y.doubleValue());
                    } else if (!(value1 instanceof OlapNumericEntity)) {
                        onFunctionArgTypeMismatchError(context, 1, "numeric", value1.getFriendlyTypeName());
                    } else {
                        onFunctionArgTypeMismatchError(context, 2, "numeric", value2.getFriendlyTypeName());
                    }
                }
            }
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // With no calculator or no pairs added, the result is the function's empty value
            // rather than a number.
            if (this.calculator != null && !calculator.isResultEmpty()) {
                double a = calculator.calculateA();
                double b = calculator.calculateB();
                // Example: a = 1 and b = 2 with slice = 3 give 1 + 2*3 = 7.
                return new OlapNumericEntity(a + b * slice, true);
            } else {
                return OlapLinRegPointFunction.asEmpty();
            }
        }
    }
}
