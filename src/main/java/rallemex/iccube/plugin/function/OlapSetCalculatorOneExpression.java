/*
 * Calculator fed one double per addValue call.
 */
package rallemex.iccube.plugin.function;

public interface OlapSetCalculatorOneExpression extends OlapSetCalculator {

  void addValue(double val);

}
