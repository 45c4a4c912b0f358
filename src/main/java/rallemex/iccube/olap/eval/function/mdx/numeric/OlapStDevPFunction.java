/*
 * Computes a standard deviation over a set by subclassing the single-pass variance calculator and
 * returning calculateStdDevN. The constructor takes the name, so one class can be registered under
 * both NAME and NAME2.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapVarianceSinglePassCalculator;
import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpression;

public class OlapStDevPFunction extends OlapBaseNumericStatisticalFunction {
    public static final String NAME = "StdevP";
    public static final String NAME2 = "StddevP";

    public OlapStDevPFunction(String name) {
        super(name);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
        return new OlapVarianceSinglePassCalculator() {
            @Override
            public double calculate() {
                // The local is named variance but holds what calculateStdDevN returns. Calling
                // this method instead of calculateStdDevN_1 is the only difference from the Stdev
                // function.
                double variance = calculateStdDevN();
                return variance;
            }
        };
    }
}
