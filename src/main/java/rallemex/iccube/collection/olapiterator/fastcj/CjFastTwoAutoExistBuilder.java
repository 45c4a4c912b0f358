/*
 * Picks an auto-exist filter for a pair of crossjoin iterators whose dimensionalities overlap.
 * create tries the attribute-based builder, then the newer auto-exist builder, and only then falls
 * back to this class. The fallback builds one exist calculator from a sample tuple of each list
 * and answers every pair query with it.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.eval.select.parallel.OlapExecutableTaskExecutor;
import rallemex.iccube.olap.util.IOlapExistCalculator;
import rallemex.iccube.olap.util.OlapExistCalculator;

import org.jetbrains.annotations.Nullable;

class CjFastTwoAutoExistBuilder extends CjFastTwoAutoBaseBuilder {

  private final IOlapExistCalculator calc;

  public CjFastTwoAutoExistBuilder(OlapFastCrossjoinContext context,
      CjFastListBaseIterator list1, CjFastListBaseIterator list2, OlapTuple tuple1,
      OlapTuple tuple2) {
    super(context, list1, list2);
    calc = OlapExistCalculator.create(tuple1, tuple2);
  }

  @Nullable
  public static CjFastTwoFilter create(OlapFastCrossjoinContext context,
      CjFastListBaseIterator list1,
      CjFastListBaseIterator list2) {
    // Lists with disjoint dimensionalities yield no filter, so callers must handle null.
    if (!list1.getDimensionality().intersects(list2.getDimensionality())) {
      return null;
    }

    OlapExecutableTaskExecutor t = null;

    CjFastBaseTwoAutoExistBaseFilter builderAutoE = CjFastBaseTwoAttributeAutoExistBuilder.create(
        context, list1, list2);
    if (builderAutoE != null) {
      return builderAutoE.init();
    }

    builderAutoE = CjFastBaseNewAutoExistBuilder.create(context, list1, list2);
    if (builderAutoE != null) {
      return builderAutoE.init();
    }

    // The calculator is built from the first tuple of each list, so neither list may be empty.
    OlapTuple tuple1 = list1.getOneTuple();
    OlapTuple tuple2 = list2.getOneTuple();
    CjFastTwoAutoExistBuilder builder = new CjFastTwoAutoExistBuilder(context, list1, list2,
        tuple1, tuple2);
    return builder.init();
  }

  @Override
  protected String getKind() {
    return "auto-exist";
  }

  @Nullable
  private CjFastTwoFilter init() {
    return this;
  }

  @Override
  public boolean isNoEmpty(OlapTuple tuple1, OlapTuple tuple2, int index1, int index2) {
    return calc.exists(tuple1, tuple2);
  }

  @Override
  public String logName() {
    // Logged under the calculator's class name rather than the getKind label.
    return calc.getClass().getSimpleName();
  }

}
