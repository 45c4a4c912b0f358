/*
 * Declares the int list that the factory builds for a minValue..maxValue range. It has the same
 * get, set, append, lookup, thread-safe setNew and vector methods as the plain int list. On top of
 * these, it adds aggregation overloads that take a currentDimensionCoordinate.
 */
package rallemex.iccube.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public interface IOlapFactPackedIntList extends IOlapFactList {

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

  void addVector(CdComparableArray value);

  IOlapDoubleValueIterable getVector(int index, int preGrowCount);

  Comparable getComparable(int index, int preGrowCount);

  /**
   * These three overloads extend the aggregatePoint, aggregateRange and aggregatePoints inherited
   * from IOlapFactList with an extra currentDimensionCoordinate. Both the plain and the extended
   * forms stay callable on a packed list, so a caller must pick the form it needs.
   */
  void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int index, int currentDimensionCoordinate);

  void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int from, int to, int currentDimensionCoordinate);

  void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] indexes, int indexCount, int currentDimensionCoordinate);

}
