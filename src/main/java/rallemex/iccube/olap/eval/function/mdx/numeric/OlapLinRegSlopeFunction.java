/*
 * Computes the slope of a linear regression over a set by giving the base two-expression function
 * a single-pass regression calculator whose calculate returns calculateB.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapLinearRegressionSinglePassCalculator;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapLinRegSlopeFunction extends OlapBaseStatisticalTwoExprFunction {
    public static final String NAME = "LinRegSlope";

    public OlapLinRegSlopeFunction() {
        // ARGS is the inherited field, so this function takes the base class's argument layout.
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorTwoExpression createCalculator() {
        return new OlapLinearRegressionSinglePassCalculator() {
            @Override
            public double calculate() {
                return calculateB();
            }
        };
    }
}
