package rallemex.iccube.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;

@SuppressWarnings("SameParameterValue")
public interface IOlapFactLongList extends IOlapFactList {

  /**
   * Creates a companion long list for boolean null tracking.
   */
  IOlapFactLongList createForBooleanNulls();

  long getQuick(int i);

  void add(long value);

  void setQuick(int i, long value);

  /**
   * Lookup in list start on 'from'.
   *
   * @param value to find
   * @param from  position to start lookup
   * @return index or -1 if not found
   */
  int lookup(long value, int from);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  void setNew(int i, long value);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  long[] ensureCapacity(int minCapacity);

  /**
   * Vector methods let a scalar list also hold array values.
   */
  void addVector(CdComparableArray value);

  IOlapDoubleValueIterable getVector(int index, int preGrowCount);

  Comparable getComparable(int index, int preGrowCount);

}
