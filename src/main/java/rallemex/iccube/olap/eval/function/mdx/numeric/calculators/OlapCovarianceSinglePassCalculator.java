/*
 * Accumulates running means and sums of squared deviations and co-deviations over x/y pairs in one
 * pass, which is what covariance and correlation need. Subclasses supply calculate and read the
 * protected helpers. The create method returns an instance whose calculate is 0, suited to use
 * purely as an accumulator, as the regression calculator does.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric.calculators;

import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public abstract class OlapCovarianceSinglePassCalculator implements OlapSetCalculatorTwoExpression {

  public static OlapCovarianceSinglePassCalculator create() {
    return new OlapCovarianceSinglePassCalculator() {
      //----------------------------------------------------------------------------
      @Override
      public double calculate() {
        return 0;
      }
    };
  }

  protected double sum_sq_x = 0;
  protected double sum_sq_y = 0;
  protected double sum_coproduct = 0;
  protected double mean_x = 0;
  protected double mean_y = 0;
  protected int count = 0;

  //----------------------------------------------------------------------------
  public boolean isResultEmpty() {
    return count == 0;
  }

  // Single-pass update of the means and the sums of squared deviations / co-deviations
  public void addValue(final double valueX, final double valueY) {
    // The first pair only seeds the means; the sums stay 0 because a single point has no
    // deviation.
    if (count == 0) {
      count++;
      mean_x = valueX;
      mean_y = valueY;
    } else {
      count++;
      // Each delta is measured from the old mean, and delta times (n-1)/n equals the deviation
      // from the new mean. Example: pairs (1,2) then (3,6) give sweep 1/2 and deltas 2 and 4. That
      // leaves sums of 2, 8 and 4 and means of 2 and 4.
      final double sweep = ((double)(count - 1)) / (double) count;
      final double delta_x = valueX - mean_x;
      final double delta_y = valueY - mean_y;
      sum_sq_x += delta_x * delta_x * sweep;
      sum_sq_y += delta_y * delta_y * sweep;
      sum_coproduct += delta_x * delta_y * sweep;
      mean_x += delta_x / (double) count;
      mean_y += delta_y / (double) count;
    }
  }

  //----------------------------------------------------------------------------
  public double getMean_x() {
    return mean_x;
  }

  //----------------------------------------------------------------------------
  public double getMean_y() {
    return mean_y;
  }

  //----------------------------------------------------------------------------
  protected double calculateCorrelation() {
    // Population covariance is divided by the product of the population standard deviations; for
    // the example pairs this is 2 / (1 * 2) = 1. A zero covariance returns 0 directly, which also
    // covers a constant x series.
    final double cov_x_y = sum_coproduct / (double) (count);
    final double pop_sd_y = StrictMath.sqrt(sum_sq_y / (double) (count));
    final double pop_sd_x = StrictMath.sqrt(sum_sq_x / (double) (count));
    return cov_x_y == 0 ? 0d : cov_x_y / (pop_sd_x * pop_sd_y);
  }

  //----------------------------------------------------------------------------
  protected double calculateCovarianceN() {
    return sum_coproduct / (double) count;
  }

  //----------------------------------------------------------------------------
  protected double calculateCovarianceN_1() {
    // With zero or one pair the n-1 divisor would be 0 or negative, so 0 is returned instead.
    if (count <= 1) return 0d;
    return sum_coproduct / (double) (count - 1);
  }
}
