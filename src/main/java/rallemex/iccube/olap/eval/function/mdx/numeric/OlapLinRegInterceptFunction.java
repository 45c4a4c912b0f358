/*
 * Registers LinRegIntercept by giving the statistical two-expression base class a single-pass
 * linear regression calculator whose result is calculateA(). The argument spec ARGS and the way
 * the calculator is fed both come from that base class.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapLinearRegressionSinglePassCalculator;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapLinRegInterceptFunction extends OlapBaseStatisticalTwoExprFunction {

	public static final String NAME = "LinRegIntercept";

	public OlapLinRegInterceptFunction() {
		super(NAME, ARGS);
	}

	@Override
	protected OlapSetCalculatorTwoExpression createCalculator() {
		return new OlapLinearRegressionSinglePassCalculator() {
			@Override
			public double calculate() {
				return calculateA();
			}
		};
	}
}
