/*
 * Implements Variance, also reachable as Var depending on the name given to the constructor, as
 * the sample variance of a numeric expression over a set. The calculator built here accumulates
 * values one at a time in a single pass. Its calculate divides the sum of squared deviations by
 * count minus one.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapVarianceSinglePassCalculator;
import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpression;

public class OlapVarianceFunction extends OlapBaseNumericStatisticalFunction {

  public static final String NAME = "Variance";
  public static final String NAME2 = "Var";

  //----------------------------------------------------------------------------
  public OlapVarianceFunction(String name) {
    super(name);
  }

  //----------------------------------------------------------------------------
  protected OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
    return new OlapVarianceSinglePassCalculator() {
      //----------------------------------------------------------------------------
      @Override
      public double calculate() {
        // Example: values 2, 4, 6 give a squared-deviation sum of 8, so the result is 8 / 2 = 4; a
        // single value yields 0.
        final double variance = calculateVarianceN_1();
        return variance;
      }
    };
  }
}
