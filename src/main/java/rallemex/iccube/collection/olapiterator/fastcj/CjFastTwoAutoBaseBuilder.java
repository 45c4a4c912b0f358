/*
 * Common base for filters that decide whether a pair of tuples, one from each of two crossjoin
 * iterators, is non-empty; subclasses supply the test in isNoEmpty and a label in getKind.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

abstract class CjFastTwoAutoBaseBuilder implements CjFastTwoFilter {

  protected final OlapFastCrossjoinContext context;

  protected final CjFastListBaseIterator list1;

  protected final CjFastListBaseIterator list2;

  public CjFastTwoAutoBaseBuilder(
      OlapFastCrossjoinContext context,
      CjFastListBaseIterator list1, CjFastListBaseIterator list2) {
    this.context = context;
    this.list2 = list2;
    this.list1 = list1;
  }

  @Override
  public abstract boolean isNoEmpty(OlapTuple tuple1, OlapTuple tuple2, int index1, int index2);

  protected abstract String getKind();

}
