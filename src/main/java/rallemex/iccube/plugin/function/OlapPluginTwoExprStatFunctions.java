/*
 * Two-variable counterpart fed paired values, whose newInstance is typed only as the general
 * two-expression calculator.
 */
package rallemex.iccube.plugin.function;

public interface OlapPluginTwoExprStatFunctions extends OlapSetCalculatorTwoExpression {

  OlapSetCalculatorTwoExpression newInstance();

  boolean isResultEmpty();

  double calculate();

  void addValue(double valX, double valY);

}
