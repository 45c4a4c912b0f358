/*
 * Stores one variable-length vector or a null for each row, with the values packed back to back
 * across pages. Each page pairs an int list of end offsets with a DATA list of values; the row at
 * local index r spans offsets r to r + 1, and equal offsets mean null. add appends to the last
 * page and opens a new page once its data grows past LIST_MAX_ITEMS. The first global row of each
 * new page is recorded in pageStartPositions, which getEntity binary-searches to find a row.
 * Subclasses supply the value type through createData, createDataList, addVector, getVector and
 * getComparable.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.olap.OlapConfiguration;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;
import rallemex.iccube.olap.facts.column.list.IOlapFactList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public abstract class OlapFactVectorPaginatedList<DATA extends IOlapFactList> extends OlapFactPaginatedList {

   private static final int LIST_MAX_SIZE = Integer.MAX_VALUE;
   private static final int LIST_MAX_ITEMS = OlapConfiguration.LIST_VECTOR_LIMIT_ITEMS;
   /**
    * Caps a single vector so that a page holding up to LIST_MAX_ITEMS values before an add stays
    * within int range afterwards, because LIST_MAX_ITEMS + VECTOR_MAX_ITEMS equals
    * Integer.MAX_VALUE.
    */
   private static final int VECTOR_MAX_ITEMS = LIST_MAX_SIZE - LIST_MAX_ITEMS;

   private final IOlapFactListFactory listFactory;
   private final IOlapFactColumn column;
   /**
    * First global row of each page, in ascending order; the constructor sets entry 0 to 0.
    */
   private int[] pageStartPositions;
   /**
    * End offsets into data for each page, led by a 0, so a page with n rows holds n + 1 entries.
    */
   private IOlapFactIntList[] positions;
   /**
    * The values of all rows of each page, back to back, indexed by that page's offsets.
    */
   private DATA[] data;

   public OlapFactVectorPaginatedList(IOlapFactListFactory listFactory, IOlapFactColumn column) {
      this.listFactory = listFactory;
      this.column = column;
      this.pageStartPositions = new int[]{0};
      this.positions = new IOlapFactIntList[]{listFactory.createIntList(column, "vector-positions")};
      // The leading 0 is the start offset of the first row, so the first add only has to record
      // its end offset.
      this.positions[0].add(0);
      this.data = createData(1);
      this.data[0] = createDataList(listFactory, column, 0);
   }

   public IOlapFactListFactory getListFactory() {
      return listFactory;
   }

   public IOlapFactColumn getColumn() {
      return column;
   }

   /**
    * Left to subclasses because Java cannot create a generic DATA array.
    */
   protected abstract DATA[] createData(int size);

   public int getBufferItemCount() {
      return 0;
   }

   public int getBufferCount() {
      return 0;
   }

   public boolean isNull(int rowId) {
      // getEntity returns a Boolean for Kind.NULL, so the unboxing here gets a value.
      Boolean value = (Boolean) getEntity(Kind.NULL, rowId);
      return value;
   }

   protected int getPage(int rowId) {
      if (pageStartPositions.length == 1) {
         return 0;
      }
      // An exact hit is the page that starts at rowId; a miss gives -(insertion point) - 1, and
      // -idx - 2 turns it into the page before the insertion point. Example: with starts {0, 5,
      // 12} and row 7, binarySearch returns -3, which gives page 1 and local row 2.
      int idx = Arrays.binarySearch(pageStartPositions, rowId);
      return idx >= 0 ? idx : -idx - 2;
   }

   @Nullable
   private IOlapDoubleValueIterable getDoubleValueIterable(int rowId) {
      IOlapDoubleValueIterable vector = (IOlapDoubleValueIterable) getEntity(Kind.ITERABLE, rowId);
      return vector;
   }

   protected abstract IOlapDoubleValueIterable getVector(DATA pageData, int from, int to);

   @Nullable
   public Comparable getComparable(int rowId) {
      Comparable vector = (Comparable) getEntity(Kind.COMPARABLE, rowId);
      return vector;
   }

   protected abstract Comparable getComparable(DATA pageData, int from, int to);

   @Nullable
   private Object getEntity(Kind kind, int rowId) {
      int pageIndex = getPage(rowId);
      int pageRowId = rowId - pageStartPositions[pageIndex];
      IOlapFactIntList pagePositions = positions[pageIndex];
      int pagePosition = pagePositions.getQuick(pageRowId);
      // Reading pageRowId + 1 relies on the end offset that add wrote for this row.
      int nextPagePosition = pagePositions.getQuick(pageRowId + 1);
      if (kind == Kind.NULL) {
         return pagePosition == nextPagePosition;
      }
      // Null rows return null for the iterable and comparable kinds without touching the data
      // list.
      if (pagePosition == nextPagePosition) {
         return null;
      }
      DATA pageData = data[pageIndex];
      switch (kind) {
         case ITERABLE:
            return getVector(pageData, pagePosition, nextPagePosition);
         case COMPARABLE:
            return getComparable(pageData, pagePosition, nextPagePosition);
         default:
            throw new RuntimeException("internal error: inconsistent vector list usage");
      }
   }

   public void add(CdComparableArray values) {
      int lastPageIndex = positions.length - 1;
      IOlapFactIntList lastPagePositions = positions[lastPageIndex];
      DATA lastPageData = data[lastPageIndex];
      // A null vector records an end offset equal to the previous one, so the row reads as null;
      // an empty vector ends the same way and also reads as null.
      if (values == null) {
         lastPagePositions.add(lastPageData.size());
         return;
      }
      if (values.size() > VECTOR_MAX_ITEMS) {
         throw new RuntimeException("internal error: unsupported vector size [" + values.size() + "] [max:" + VECTOR_MAX_ITEMS + "]");
      }
      addVector(lastPageData, values);
      lastPagePositions.add(lastPageData.size());
      // The check runs after the row is stored, so a page can pass LIST_MAX_ITEMS by up to one
      // vector. The new page's start row is the previous start plus the previous row count (offset
      // count minus the leading 0): a page starting at 0 with offsets 0, 3, 3, 7 holds 3 rows, so
      // the next page starts at row 3.
      if (lastPageData.size() > LIST_MAX_ITEMS) {
         positions = Arrays.copyOf(positions, positions.length + 1);
         data = Arrays.copyOf(data, data.length + 1);
         pageStartPositions = Arrays.copyOf(pageStartPositions, pageStartPositions.length + 1);
         pageStartPositions[pageStartPositions.length - 1] = pageStartPositions[pageStartPositions.length - 2] + positions[pageStartPositions.length - 2].size() - 1;
         positions[positions.length - 1] = listFactory.createIntList(column);
         positions[positions.length - 1].add(0);
         data[data.length - 1] = createDataList(listFactory, column, data.length);
      }
   }

   protected abstract void addVector(DATA pageData, CdComparableArray values);

   protected abstract DATA createDataList(IOlapFactListFactory listFactory, IOlapFactColumn column, int pageIndex);

   public long sizeOf() {
      // The subclass's shallow size plus the size of every offset list and data list.
      long size = shallowSizeOf();
      for (int i = 0; i < positions.length; i++) {
         size += positions[i].sizeOf();
      }
      for (int i = 0; i < data.length; i++) {
         size += data[i].sizeOf();
      }
      return size;
   }

   protected abstract long shallowSizeOf();

   /**
    * Sums what each offset list and data list reports as file usage.
    */
   public long sizeOfFiles() {
      long size = 0;
      for (int ii = 0; ii < positions.length; ii++) {
         size += positions[ii].sizeOfFiles();
      }
      for (int ii = 0; ii < data.length; ii++) {
         size += data[ii].sizeOfFiles();
      }
      return size;
   }

   public int size() {
      int size = 0;
      for (int ii = 0; ii < positions.length; ii++) {
         // Each page adds its offset count minus the leading 0.
         size += positions[ii].size() - 1;
      }
      return size;
   }

   public void cleanupResources(OlapFileCleaner cleaner) {
      for (int ii = 0; ii < positions.length; ii++) {
         positions[ii].cleanupResources(cleaner);
      }
      for (int ii = 0; ii < data.length; ii++) {
         data[ii].cleanupResources(cleaner);
      }
   }

   public void trimToSize() {
      for (int ii = 0; ii < positions.length; ii++) {
         positions[ii].trimToSize();
      }
      for (int ii = 0; ii < data.length; ii++) {
         data[ii].trimToSize();
      }
   }

   public boolean isEmpty() {
      // Only the first page is checked; since rollover happens after a row is stored, the first
      // page holds a row whenever any row was added.
      return positions.length == 0 || positions[0].size() <= 1;
   }

   /**
    * Visits each row through getEntity, with endRowId exclusive; aggregatePoint skips null rows.
    */
   public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
      for (int rowId = startRowId; rowId < endRowId; rowId++) {
         aggregatePoint(aggregator, rowId);
      }
   }

   public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
      for (int row = 0; row < len; row++) {
         aggregatePoint(aggregator, rowIds[row]);
      }
   }

   public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
      IOlapDoubleValueIterable value = getDoubleValueIterable(rowId);
      if (value != null) {
         // The aggregator gets the whole vector as one iterable, not its values one by one.
         aggregator.aggregate(value);
      }
   }

   public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
      // Cancellation is checked here once; each list's own save receives the context.
      if (context.isCancelling()) {
         return;
      }
      // Layout: the start-row array, then each offset list, then each data list, each group led by
      // its count (-1 for null); restore reads them in this order.
      out.writeInt(pageStartPositions == null ? -1 : pageStartPositions.length);
      if (pageStartPositions != null) {
         out.writeInts(pageStartPositions);
      }
      out.writeInt(positions == null ? -1 : positions.length);
      if (positions != null) {
         for (IOlapFactIntList list : positions) {
            list.save(context, out);
         }
      }
      out.writeInt(data == null ? -1 : data.length);
      if (data != null) {
         for (DATA dataPage : data) {
            dataPage.save(context, out);
         }
      }
   }

   public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
      if (context.isCancelling()) {
         return;
      }
      int pageStartPositionsLen = in.readInt();
      if (pageStartPositionsLen != -1) {
         pageStartPositions = new int[pageStartPositionsLen];
         in.readInts(pageStartPositions);
      }
      int positionsLen = in.readInt();
      if (positionsLen != -1) {
         positions = new IOlapFactIntList[positionsLen];
         for (int ii = 0; ii < positions.length; ii++) {
            // Each list is created through the factory and then filled from the stream, so the
            // page count comes from the saved data.
            positions[ii] = listFactory.createIntList(column);
            positions[ii].restore(context, in);
         }
      }
      int dataLen = in.readInt();
      if (dataLen != -1) {
         data = createData(dataLen);
         for (int ii = 0; ii < data.length; ii++) {
            data[ii] = createDataList(listFactory, column, ii);
            data[ii].restore(context, in);
         }
      }
   }

   /**
    * Selects what getEntity returns: a value iterable, a Comparable, or a Boolean null test.
    */
   enum Kind {ITERABLE, COMPARABLE, NULL}
}
