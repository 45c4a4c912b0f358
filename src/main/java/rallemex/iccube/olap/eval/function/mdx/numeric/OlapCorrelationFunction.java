/*
 * Computes correlation over pairs of numeric expressions. It reuses the covariance single-pass
 * calculator, so the inherited per-tuple accumulation is unchanged, and only calculate is
 * redirected to that calculator's correlation result.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapCovarianceSinglePassCalculator;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapCorrelationFunction extends OlapBaseStatisticalTwoExprFunction {
    public static final String NAME = "Correlation";

    public OlapCorrelationFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorTwoExpression createCalculator() {
        // A new anonymous calculator is built for each evaluation, so accumulated sums never carry
        // over between calls.
        return new OlapCovarianceSinglePassCalculator() {
            @Override
            public double calculate() {
                return calculateCorrelation();
            }
        };
    }
}
