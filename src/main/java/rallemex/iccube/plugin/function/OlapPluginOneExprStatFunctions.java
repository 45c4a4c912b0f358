/*
 * Statistic calculator fed one double at a time, which can also produce another instance of its
 * own type through newInstance.
 */
package rallemex.iccube.plugin.function;

public interface OlapPluginOneExprStatFunctions extends OlapSetCalculatorOneExpression {

  OlapPluginOneExprStatFunctions newInstance();

  boolean isResultEmpty();

  double calculate();

  void addValue(double val);

}
