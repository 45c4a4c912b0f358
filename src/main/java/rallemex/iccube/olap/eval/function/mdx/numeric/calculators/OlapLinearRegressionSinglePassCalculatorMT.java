/*
 * Lets several threads share one linear regression calculator by running every call on the wrapped
 * calculator inside one private lock. Accumulation and the reads of B, A and R squared share that
 * lock. As long as the wrapped calculator is reached only through this wrapper, a reader sees
 * state after whole addValue calls, never partway through one.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric.calculators;

public class OlapLinearRegressionSinglePassCalculatorMT implements IOlapLinearRegressionSinglePassCalculator {

  /**
   * Keeping the lock object private means no outside code can synchronize on the same monitor.
   */
  private final Object LOCK = new Object();
  private final IOlapLinearRegressionSinglePassCalculator underlying;

  //----------------------------------------------------------------------------
  public OlapLinearRegressionSinglePassCalculatorMT(IOlapLinearRegressionSinglePassCalculator underlying) {
    this.underlying = underlying;
  }

  //----------------------------------------------------------------------------
  public boolean isResultEmpty() {
    synchronized (LOCK) {
      return underlying.isResultEmpty();
    }
  }

  //----------------------------------------------------------------------------
  public void addValue(double valueX, double valueY) {
    synchronized (LOCK) {
      underlying.addValue(valueX, valueY);
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public double calculate() {
    synchronized (LOCK) {
      return underlying.calculate();
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public double calculateB() {
    synchronized (LOCK) {
      return underlying.calculateB();
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public double calculateA() {
    synchronized (LOCK) {
      return underlying.calculateA();
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public double calculateR2() {
    synchronized (LOCK) {
      return underlying.calculateR2();
    }
  }
}
