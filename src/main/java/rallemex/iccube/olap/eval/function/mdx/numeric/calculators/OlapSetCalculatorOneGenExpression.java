/*
 * Declares a calculator that accumulates scalar entities from set tuples by their ordinal,
 * including explicit nulls, and returns a generic entity result. stopIterationOrdinal reports an
 * ordinal beyond which values may be skipped, and -1 means no such ordinal.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric.calculators;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

public interface OlapSetCalculatorOneGenExpression {

  boolean isResultEmpty();

  OlapEntity calculate();

  //----------------------------------------------------------------------------
  int stopIterationOrdinal();
  void addNull(OlapTuple setTuple, int iTupleOrdinal);

  void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value);
}
