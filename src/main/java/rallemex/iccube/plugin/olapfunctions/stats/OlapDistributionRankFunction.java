/*
 * Computes the relative rank of a lookup value among a set of values on a 0 to 1 scale. The
 * calculator counts every value added, the values strictly below the lookup value and the values
 * equal to it. calculate turns these counts into a mid-rank position and clamps it. Argument 1 is
 * a lambda, and the lookup value comes from argument index 2.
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
 * This function calculates the rank of a number inside of an interval between 0 and 1 at a given interval.
 *
 */
public class OlapDistributionRankFunction extends OlapBaseNumericStatisticalFunction {
    /** Function name */
    public static final String NAME = "DistributionRank";

    /** Function args */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
    };

    /** Constructor */
    public OlapDistributionRankFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(
            final GFContext context,
            GFGenericApplyLambdaNode lambdaArg,
            GFFunctionArgs args) {

        // The lookup value is read once and captured by the calculator, which compares each added
        // value against it.
        final double lookupValue = args.toDouble(context, 2);

        return new OlapSetCalculatorOneExpression() {
            int count;
            int countBellow;
            int countMatch;

            {
                count = 0;
                countBellow = 0;
                countMatch = 0;
            }

            @Override
            public void addValue(double value) {
                count++;

                // Values greater than the lookup value only raise count, so they enlarge the
                // denominator without moving the rank.
                if (value < lookupValue) {
                    countBellow++;

                } else if (value == lookupValue) {
                    countMatch++;
                }
            }

            @Override
            public boolean isResultEmpty() {
                return count == 0;
            }

            @Override
            public double calculate() {
                // With zero or one value the denominator count - 1 would be zero or less, so 0 is
                // returned instead.
                if (count <= 1) {
                    return 0;
                }

                // Ties take the average position, and the cast keeps (countMatch + 1) / 2 from
                // truncating. For values {1, 2, 2, 3} and lookup 2: (1 + 1.5 - 1) / 3 = 0.5. For
                // lookup 5: (4 + 0.5 - 1) / 3 ≈ 1.17, clamped to 1.
                double value = (countBellow + (double) (countMatch + 1) / 2 - 1) / (count - 1);
                return Math.max(0, Math.min(value, 1));
            }
        };
    }
}
