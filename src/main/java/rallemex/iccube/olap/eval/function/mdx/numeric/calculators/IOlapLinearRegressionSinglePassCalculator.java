/*
 * Declares the single-pass linear regression contract: pairs are fed through addValue, and then
 * the slope B, the intercept A and R squared are read from the accumulated state.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric.calculators;

import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public interface IOlapLinearRegressionSinglePassCalculator extends OlapSetCalculatorTwoExpression {

  //----------------------------------------------------------------------------
  boolean isResultEmpty();

  void addValue(double valueX, double valueY);

  double calculateB();

  double calculateA();

  double calculateR2();
}
