/*
 * Registers the MDX function CovarianceN by giving the statistical two-expression base class a
 * single-pass covariance calculator whose result is calculateCovarianceN(). The argument spec ARGS
 * and the way the calculator is fed both come from that base class.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapCovarianceSinglePassCalculator;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapCovarianceNFunction extends OlapBaseStatisticalTwoExprFunction {

	public static final String NAME = "CovarianceN";

	public OlapCovarianceNFunction() {
		super(NAME, ARGS);
	}

	@Override
	protected OlapSetCalculatorTwoExpression createCalculator() {
		return new OlapCovarianceSinglePassCalculator() {
			@Override
			public double calculate() {
				return calculateCovarianceN();
			}
		};
	}
}
