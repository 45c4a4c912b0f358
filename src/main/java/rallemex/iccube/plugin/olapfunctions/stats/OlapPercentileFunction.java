/*
 * Returns a percentile of a set of values. The calculator buffers every value it receives and then
 * passes the whole array to StatUtils.percentile from commons math. Exactly three arguments are
 * taken. Argument 1 is a lambda, and argument index 2 is the percentile, which is validated before
 * a calculator is made.
 */
package rallemex.iccube.plugin.olapfunctions.stats;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseNumericStatisticalFunction;
import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpression;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import org.apache.commons.math3.stat.StatUtils;

/**
 * See org.apache.commons.math3.stat.descriptive.rank.Percentile
 *
 */
public class OlapPercentileFunction extends OlapBaseNumericStatisticalFunction {
    /** Function name */
    public static final String NAME = "Percentile";

    /** Function args */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
    };

    /** Constructor */
    public OlapPercentileFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(
            final GFContext context,
            GFGenericApplyLambdaNode lambdaArg,
            GFFunctionArgs args) {
        final double percentile = args.toDouble(context, 2);

        // A percentile of 0 or less, or above 100, is reported as an argument type mismatch, and
        // its result is cast to the calculator type in place of a real calculator.
        if (percentile <= 0 || percentile > 100) {
            return (OlapSetCalculatorOneExpression) onFunctionArgTypeMismatchError(context, 2, "numeric between 0.0 and 100", Double.toString(percentile));
        }

        return new OlapSetCalculatorOneExpression() {
            private final DoubleArrayList values;

            {
                values = new DoubleArrayList();
            }

            @Override
            public void addValue(double value) {
                // Every value is kept in memory, so a cancellation check runs on each add and lets
                // a large set be interrupted during collection.
                context.assertNotCancelling(NAME);
                values.add(value);
            }

            @Override
            public boolean isResultEmpty() {
                return values.isEmpty();
            }

            @Override
            public double calculate() {
                // The buffered values are copied to a primitive array for StatUtils. isResultEmpty
                // guards the case with no values.
                return StatUtils.percentile(values.toDoubleArray(), percentile);
            }
        };
    }
}
