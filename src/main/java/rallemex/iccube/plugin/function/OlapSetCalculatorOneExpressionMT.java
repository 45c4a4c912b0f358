/*
 * Wraps a one-expression calculator so that every call goes through a single private lock. This
 * lets several threads add values and read the result without interleaving on the underlying
 * state. Calls made directly on the wrapped object bypass this lock.
 */
package rallemex.iccube.plugin.function;

public class OlapSetCalculatorOneExpressionMT implements OlapSetCalculatorOneExpression {

  private final Object LOCK = new Object();

  private final OlapSetCalculatorOneExpression underlying;

  public OlapSetCalculatorOneExpressionMT(OlapSetCalculatorOneExpression underlying) {
    this.underlying = underlying;
  }

  public boolean isResultEmpty() {
    synchronized (LOCK) {
      return underlying.isResultEmpty();
    }
  }

  public void addValue(double val) {
    synchronized (LOCK) {
      underlying.addValue(val);
    }
  }

  public double calculate() {
    synchronized (LOCK) {
      return underlying.calculate();
    }
  }

}
