/*
 * Accumulates a running scalar sum over set tuples for generic statistical functions and leaves
 * calculate to subclasses. Only addValue changes state: nulls are ignored and iteration is never
 * cut short.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric.calculators;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public abstract class OlapSetCalculatorSumGenExpression implements OlapSetCalculatorOneGenExpression {

  protected OlapScalarEntity sumValue;
  protected int count;

  //----------------------------------------------------------------------------
  @Override
  public int stopIterationOrdinal() {
    return -1;
  }

  //----------------------------------------------------------------------------
  @Override
  public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
  }

  //----------------------------------------------------------------------------
  @Override
  public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
    if (sumValue == null) {
      // The first value is kept as is, so no neutral zero is needed, and a set holding only nulls
      // stays empty.
      sumValue = value;
    } else {
      sumValue = OlapScalarOperators.sum(sumValue, value);
    }
    // count tracks non-null values only, and calculate implementations can read it alongside
    // sumValue.
    count++;
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isResultEmpty() {
    return sumValue == null;
  }
}
