package rallemex.iccube.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;

public interface IOlapFactShortList extends IOlapFactList {

  short getQuick(int i);

  void add(short value);

  void setQuick(int i, short value);

  /**
   * Lookup in list start on 'from'.
   *
   * @param value value to find
   * @param from  position to start lookup
   * @return index or -1 if not found
   */
  int lookup(short value, int from);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  void setNew(int i, short value);

  /**
   * Vector methods let a scalar list also hold array values.
   */
  void addVector(CdComparableArray value);

  IOlapDoubleValueIterable getVector(int index, int preGrowCount);

  Comparable getComparable(int index, int preGrowCount);

}
