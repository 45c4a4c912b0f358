/*
 * String list adding binary search of a string over a paginated list of member indexes, with an
 * optional extra comparator or ignoring case, plus case-insensitive equality with one entry.
 */
package rallemex.iccube.olap.facts.column.list;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.olap.facts.column.columns.IOlapFactExtraComparator;

import org.jetbrains.annotations.Nullable;

public interface IOlapFactStringList extends IOlapFactComparableList<String> {

  /**
   * orderAsc may be null.
   */
  int binarySearch(CdPaginatedIntList members, String toFind, @Nullable IOlapFactExtraComparator orderAsc);

  int binarySearchIgnoreCase(CdPaginatedIntList members, String toFind);

  boolean equalsIgnoreCase(int index, String value);

}
