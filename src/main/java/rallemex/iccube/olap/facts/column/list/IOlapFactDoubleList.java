package rallemex.iccube.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;

public interface IOlapFactDoubleList extends IOlapFactList {

  double getQuick(int i);

  void add(double value);

  void setQuick(int i, double value);

  /**
   * Lookup in list start on 'from'.
   *
   * @param value to find
   * @param from  position to start lookup
   * @return index or -1 if not found
   */
  int lookup(double value, int from);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  void setNew(int i, double value);

  /**
   * Vector methods let a scalar list also hold array values.
   */
  void addVector(CdComparableArray value);

  /**
   * preGrowCount is passed through to the implementation when reading back an added vector.
   */
  IOlapDoubleValueIterable getVector(int index, int preGrowCount);

  Comparable getComparable(int index, int preGrowCount);

}
