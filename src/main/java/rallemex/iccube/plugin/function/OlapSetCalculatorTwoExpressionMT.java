/*
 * Two-expression counterpart of the one-expression wrapper: each call on the wrapped calculator
 * runs under a private lock owned by this wrapper instance, so concurrent adds and a final
 * calculate see consistent state. Separate wrappers around the same calculator use separate locks.
 */
package rallemex.iccube.plugin.function;

public class OlapSetCalculatorTwoExpressionMT implements OlapSetCalculatorTwoExpression {

  private final Object LOCK = new Object();

  private final OlapSetCalculatorTwoExpression underlying;

  public OlapSetCalculatorTwoExpressionMT(OlapSetCalculatorTwoExpression underlying) {
    this.underlying = underlying;
  }

  public boolean isResultEmpty() {
    synchronized (LOCK) {
      return underlying.isResultEmpty();
    }
  }

  public void addValue(double valX, double valY) {
    synchronized (LOCK) {
      underlying.addValue(valX, valY);
    }
  }

  public double calculate() {
    synchronized (LOCK) {
      return underlying.calculate();
    }
  }

}
