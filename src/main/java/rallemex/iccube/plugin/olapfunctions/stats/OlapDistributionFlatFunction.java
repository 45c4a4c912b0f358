/*
 * Normalizes a lookup value against the range of a set of values. The calculator records the
 * running min and max of every value passed to addValue. calculate then places the lookup value
 * linearly between min and max and clamps the result to 0 through 1. Argument 1 is a lambda, and
 * the lookup value is taken from argument index 2.
 */
package rallemex.iccube.plugin.olapfunctions.stats;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseNumericStatisticalFunction;
import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpression;

/**
 *
 * This function calculates the normalized value of a number as a position inside of a flat distribution between 0 and 1.
 *
 */
public class OlapDistributionFlatFunction extends OlapBaseNumericStatisticalFunction {
    /** Function name */
    public static final String NAME = "DistributionFlat";

    /** Function args */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
    };

    /** Constructor */
    public OlapDistributionFlatFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(
            final GFContext context,
            GFGenericApplyLambdaNode lambdaArg,
            GFFunctionArgs args) {

        // The lookup value is read once when the calculator is created and captured by it for
        // every later calculate call.
        final double lookupValue = args.toDouble(context, 2);

        return new OlapSetCalculatorOneExpression() {
            double min;
            double max;

            {
                // The extreme sentinels make the first added value become both min and max.
                min = Double.MAX_VALUE;
                max = -Double.MAX_VALUE;
            }

            @Override
            public void addValue(double value) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }

            @Override
            public boolean isResultEmpty() {
                // min keeps its sentinel until a value is added, so this reports empty when no
                // value has been seen.
                return min == Double.MAX_VALUE;
            }

            @Override
            public double calculate() {
                double value;

                // When every value is equal the range is zero, so a step is used instead: lookup
                // below gives 0, above gives 1, and equal gives 0.5.
                if (min == max) {
                    if (lookupValue < min) {
                        value = 0;
                    } else if (lookupValue > min) {
                        value = 1;
                    } else {
                        value = .5;
                    }

                } else {
                    // Example with min 10 and max 20: lookup 15 gives 0.5, while lookup 25 gives
                    // 1.5, which the next line clamps to 1.
                    value = (lookupValue - min) / (max - min);
                }

                return Math.max(0, Math.min(value, 1));
            }
        };
    }
}
