/*
 * Computes the R2 of a linear regression over a set by supplying the base two-expression function
 * with a single-pass regression calculator whose calculate returns calculateR2.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapLinearRegressionSinglePassCalculator;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapLinRegR2Function extends OlapBaseStatisticalTwoExprFunction {
    public static final String NAME = "LinRegR2";

    public OlapLinRegR2Function() {
        // ARGS resolves to the field inherited through the base class, not to the four-argument
        // definition in the LinRegPoint function.
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorTwoExpression createCalculator() {
        return new OlapLinearRegressionSinglePassCalculator() {
            @Override
            public double calculate() {
                return calculateR2();
            }
        };
    }
}
