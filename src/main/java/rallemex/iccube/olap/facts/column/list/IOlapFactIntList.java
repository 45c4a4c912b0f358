package rallemex.iccube.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;

public interface IOlapFactIntList extends IOlapFactList {

  int getQuick(int i);

  void add(int value);

  void setQuick(int i, int value);

  /**
   * Lookup in list start on 'from'.
   *
   * @param value to find
   * @param from  position to start lookup
   * @return index or -1 if not found
   */
  int lookup(int value, int from);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  void setNew(int i, int value);

  /**
   * Vector methods let a scalar list also hold array values.
   */
  void addVector(CdComparableArray value);

  IOlapDoubleValueIterable getVector(int index, int preGrowCount);

  Comparable getComparable(int index, int preGrowCount);

}
