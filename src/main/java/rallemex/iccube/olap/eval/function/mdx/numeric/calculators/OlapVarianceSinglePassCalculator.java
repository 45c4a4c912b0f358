/*
 * Computes the mean and variance of a stream of doubles in one pass with Welford's method, keeping
 * only the count, the mean and the sum of squared deviations M2. Subclasses choose population or
 * sample variance or standard deviation in calculate. The create method yields an instance whose
 * calculate is 0, for use purely as an accumulator.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric.calculators;

import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpression;

public abstract class OlapVarianceSinglePassCalculator implements OlapSetCalculatorOneExpression {

  public static OlapVarianceSinglePassCalculator create() {
    return new OlapVarianceSinglePassCalculator() {
      //----------------------------------------------------------------------------
      @Override
      public double calculate() {
        return 0;
      }
    };
  }

  protected double mean = 0;
  protected double M2 = 0;
  protected int count = 0;

  //----------------------------------------------------------------------------
  public boolean isResultEmpty() {
    return count == 0;
  }

  // Single-pass update of the mean and the sum of squared deviations (M2)
  public void addValue(final double valueX) {
    count++;
    final double delta = valueX - mean;
    mean += delta / count;
    // Multiplying the deviations from the old and the new mean keeps M2 exact; values 2, 4, 6
    // leave a mean of 4 and an M2 of 8.
    M2 += delta * (valueX - mean);
  }

  //----------------------------------------------------------------------------
  protected double calculateVarianceN() {
    final double variance = M2 / count;
    return variance;
  }

  //----------------------------------------------------------------------------
  protected double calculateVarianceN_1() {
    // A single value has no sample spread, and the n-1 divisor would be 0.
    if (count == 1) return 0d;
    final double variance = M2 / (count - 1);
    return variance;
  }

  //----------------------------------------------------------------------------
  protected double calculateStdDevN() {
    // Zero or one value returns 0 instead of taking a square root.
    final double stdDev = count <= 1 ? 0d : StrictMath.sqrt(calculateVarianceN());
    return stdDev;
  }

  protected double calculateStdDevN_1() {
    final double stdDev = count <= 1 ? 0d : StrictMath.sqrt(calculateVarianceN_1());
    return stdDev;
  }
}
