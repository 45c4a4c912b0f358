/*
 * Supplies the Sum statistical function by plugging a summing calculator into the generic
 * statistical base. The calculator adds each non-null scalar with the scalar sum operator and
 * ignores nulls. Its calculate returns the running total.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorSumGenExpression;

public class OlapSumFunction extends OlapBaseGenericStatisticalFunction {

  public static final String NAME = "Sum";

  //----------------------------------------------------------------------------
  public OlapSumFunction() {
    super(NAME);
  }

  //----------------------------------------------------------------------------
  protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
    return new OlapSetCalculatorSumGenExpression() {
      //----------------------------------------------------------------------------
      @Override
      public OlapEntity calculate() {
        // The total is returned unchanged, so it is still null when no value was added;
        // isResultEmpty reports that case.
        return sumValue;
      }
    };
  }
}
