/*
 * Fills in the element-type hooks of a paginated vector list for double pages. The base class
 * decides paging, while this class allocates the page array, has the factory create each page's
 * double list, appends vectors to the page it is given and reads a vector or its comparable back
 * from one page. Apart from the size cache and array allocation, each method forwards to the page
 * list or factory.
 */
package rallemex.iccube.olap.facts.column.memlist.vector;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.memlist.OlapFactVectorPaginatedList;

public class OlapFactDoubleVectorList extends OlapFactVectorPaginatedList<IOlapFactDoubleList> implements IOlapFactDoubleVectorList {
  /**
   * Cached shallow instance size, shared by all instances as a static field; -1 marks it as not
   * yet measured.
   */
  private static long SHALLOW_SIZE_OF = -1;

  public OlapFactDoubleVectorList(IOlapFactListFactory listFactory, IOlapFactColumn column) {
    super(listFactory, column);
  }

  //
  // ======================================================================================================================
  // OlapFactVectorPaginatedList
  // ======================================================================================================================
  //

  @Override
  protected long shallowSizeOf() {
    // Measured on the first call only, then returned from the cache on later calls.
    return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  protected IOlapFactDoubleList[] createData(int count) {
    return new IOlapFactDoubleList[count];
  }

  @Override
  protected IOlapFactDoubleList createDataList(IOlapFactListFactory listFactory, IOlapFactColumn column, int index) {
    // Page lists are named by page index, so index 3 yields vector-data-3.
    return listFactory.createDoubleList(column, "vector-data-" + index);
  }

  @Override
  protected void addVector(IOlapFactDoubleList lastPageData, CdComparableArray values) {
    lastPageData.addVector(values);
  }

  @Override
  protected IOlapDoubleValueIterable getVector(IOlapFactDoubleList pageData, int pagePosition, int nextPagePosition) {
    return pageData.getVector(pagePosition, nextPagePosition);
  }

  @Override
  protected Comparable getComparable(IOlapFactDoubleList pageData, int pagePosition, int nextPagePosition) {
    return pageData.getComparable(pagePosition, nextPagePosition);
  }
}
