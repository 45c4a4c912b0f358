/*
 * Fits y = A + B x by least squares in one pass. Every pair goes into one covariance accumulator
 * and two variance accumulators, one per axis. The slope, intercept and R squared are formed from
 * their population statistics, while calculate stays abstract. All three accumulators receive the
 * same calls, so their counts always match.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric.calculators;

public abstract class OlapLinearRegressionSinglePassCalculator implements IOlapLinearRegressionSinglePassCalculator {

  public static OlapLinearRegressionSinglePassCalculator create() {
    return new OlapLinearRegressionSinglePassCalculator() {
      //----------------------------------------------------------------------------
      @Override
      public double calculate() {
        return 0;
      }
    };
  }

  OlapCovarianceSinglePassCalculator covarianceCalc;
  OlapVarianceSinglePassCalculator varianceCalcX;
  OlapVarianceSinglePassCalculator varianceCalcY;

  //----------------------------------------------------------------------------
  public OlapLinearRegressionSinglePassCalculator() {
    this.covarianceCalc = OlapCovarianceSinglePassCalculator.create();
    this.varianceCalcX = OlapVarianceSinglePassCalculator.create();
    this.varianceCalcY = OlapVarianceSinglePassCalculator.create();
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isResultEmpty() {
    // Emptiness is read from the x accumulator alone, which is enough because addValue updates all
    // three together.
    return varianceCalcX.isResultEmpty();
  }

  //----------------------------------------------------------------------------
  @Override
  public void addValue(double valueX, double valueY) {
    covarianceCalc.addValue(valueX, valueY);
    varianceCalcX.addValue(valueX);
    varianceCalcY.addValue(valueY);
  }

  //----------------------------------------------------------------------------
  @Override
  public double calculateB() {
    // The slope is population covariance over population variance of x; for pairs (1,2) and (3,6)
    // that is 2 / 1 = 2.
    return covarianceCalc.calculateCovarianceN() / varianceCalcX.calculateVarianceN();
  }

  //----------------------------------------------------------------------------
  @Override
  public double calculateA() {
    final double meanX = covarianceCalc.getMean_x();
    final double meanY = covarianceCalc.getMean_y();
    final double b = calculateB();
    // The fitted line passes through the means; for the same pairs this gives 4 - 2 * 2 = 0.
    return meanY - b * meanX;
  }

  //----------------------------------------------------------------------------
  @Override
  public double calculateR2() {
    final double covXY = covarianceCalc.calculateCovarianceN();
    final double sxx = varianceCalcX.calculateVarianceN();
    final double syy = varianceCalcY.calculateVarianceN();
    // This is the squared correlation; the same pairs give 4 / (1 * 4) = 1.
    return covXY*covXY / (sxx*syy);
  }
}
