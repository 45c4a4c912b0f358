/*
 * Computes the median of the numeric values produced over a set. Every value is buffered in a
 * list, and calculate sorts that list and reads the middle element or elements.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpression;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleComparators;

public class OlapMedianFunction extends OlapBaseNumericStatisticalFunction {
    public static final String NAME = "Median";

    public OlapMedianFunction() {
        super(OlapMedianFunction.NAME);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
        return new OlapSetCalculatorOneExpression() {
            private final DoubleArrayList values = new DoubleArrayList();

            @Override
            public void addValue(double value) {
                // The check runs on every value, because the list grows with the set and
                // evaluation can be cancelled partway through.
                context.assertNotCancelling("median");
                values.add(value);
            }

            @Override
            public boolean isResultEmpty() {
                return values.isEmpty();
            }

            @Override
            public double calculate() {
                // The list is sorted in place, so repeated calculate calls see it already ordered.
                values.sort(DoubleComparators.NATURAL_COMPARATOR);

                int half = values.size() / 2;
                double median;

                // For an even count, the two middle values are averaged: {1,3,5,9} gives half = 2
                // and (5 + 3) / 2 = 4. For an odd count, {1,3,5} gives half = 1 and the result 3.
                if (values.size() % 2 == 0) {
                    median = (values.getDouble(half) + values.getDouble(half - 1)) / 2.0;
                } else {
                    median = values.getDouble(half);
                }

                return median;
            }
        };
    }
}
