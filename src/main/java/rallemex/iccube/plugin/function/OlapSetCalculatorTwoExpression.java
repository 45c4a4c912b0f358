/*
 * Calculator fed paired values, one X and one Y per addValue call.
 */
package rallemex.iccube.plugin.function;

public interface OlapSetCalculatorTwoExpression extends OlapSetCalculator {

  void addValue(double valX, double valY);

}
