/*
 * Declares a list of CdComparableArray vectors that can be appended, checked for null per index
 * and read back as a Comparable that may be null.
 */
package rallemex.iccube.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;

import org.jetbrains.annotations.Nullable;

public interface IOlapFactVectorList extends IOlapFactList {

  boolean isNull(int i);

  @Nullable
  Comparable getComparable(int i);

  void add(CdComparableArray value);

}
