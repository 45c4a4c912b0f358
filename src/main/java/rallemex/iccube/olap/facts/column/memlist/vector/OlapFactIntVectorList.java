/*
 * Provides the int-specific hooks of a paginated vector list. The base class handles paging, and
 * this class creates the page array and each page's int list via the factory, appends vectors to
 * the page it is given and reads them back.
 */
package rallemex.iccube.olap.facts.column.memlist.vector;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.memlist.OlapFactVectorPaginatedList;

public class OlapFactIntVectorList extends OlapFactVectorPaginatedList<IOlapFactIntList> implements IOlapFactIntVectorList {
  /**
   * Static cache of the shallow instance size, shared across instances; -1 means unmeasured.
   */
  private static long SHALLOW_SIZE_OF = -1;

  public OlapFactIntVectorList(IOlapFactListFactory listFactory, IOlapFactColumn column) {
    super(listFactory, column);
  }

  //
  // ======================================================================================================================
  // OlapFactVectorPaginatedList
  // ======================================================================================================================
  //

  @Override
  protected long shallowSizeOf() {
    // Only the first call runs the estimator; the result is stored and reused.
    return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  protected IOlapFactIntList[] createData(int count) {
    return new IOlapFactIntList[count];
  }

  @Override
  protected IOlapFactIntList createDataList(IOlapFactListFactory listFactory, IOlapFactColumn column, int index) {
    // Each page list is named from its index, e.g. index 2 gives vector-data-2.
    return listFactory.createIntList(column, "vector-data-" + index);
  }

  @Override
  protected void addVector(IOlapFactIntList lastPageData, CdComparableArray values) {
    lastPageData.addVector(values);
  }

  @Override
  protected IOlapDoubleValueIterable getVector(IOlapFactIntList pageData, int pagePosition, int nextPagePosition) {
    // Pages store ints, yet the vector comes back as a double-valued iterable; both positions go
    // to the page list unchanged.
    return pageData.getVector(pagePosition, nextPagePosition);
  }

  @Override
  protected Comparable getComparable(IOlapFactIntList pageData, int pagePosition, int nextPagePosition) {
    return pageData.getComparable(pagePosition, nextPagePosition);
  }
}
