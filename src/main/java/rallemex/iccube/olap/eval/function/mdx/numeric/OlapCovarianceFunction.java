/*
 * Computes covariance over pairs of numeric expressions. It reuses the covariance single-pass
 * calculator and only redirects calculate to calculateCovarianceN_1, so the inherited pair
 * handling and empty-result rules apply unchanged.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapCovarianceSinglePassCalculator;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapCovarianceFunction extends OlapBaseStatisticalTwoExprFunction {
    public static final String NAME = "Covariance";

    public OlapCovarianceFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorTwoExpression createCalculator() {
        // A fresh anonymous calculator is built per evaluation, so sums never carry over between
        // calls.
        return new OlapCovarianceSinglePassCalculator() {
            @Override
            public double calculate() {
                return calculateCovarianceN_1();
            }
        };
    }
}
