/*
 * Stores a growable column of long values in pages (long[] arrays), locating a row by splitting
 * its offset into a page index (high bits) and a slot within the page (low bits). Appends from a
 * single thread go through add and the private ensureCapacity, which move the
 * currentBuffer/currentBufferPos cursor and size. The setNew and ensureCapacity(int) paths for
 * parallel writers instead grow pages under LOCK and leave that cursor and size untouched.
 * trimToSize shortens the tail, and later appends grow it back to full length. Aggregation skips
 * Long.MIN_VALUE entries, and save and restore handle the cursor, size and pages in the same
 * order.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;

import java.io.IOException;
import java.nio.LongBuffer;

@SuppressWarnings({"rawtypes"})
public class OlapFactLongPaginatedList extends OlapFactBasePaginatedList<long[], LongBuffer> implements IOlapFactLongList {

  // Static, so shared by every instance; -1 means not yet measured, and the first sizeOf call
  // stores the shallow size here.
  private static long SHALLOW_SIZE_OF = -1;

  // Pages of values; each holds bufferItemCount longs except a page shortened by trimToSize or
  // restored at a shorter length.
  private long[][] buffers;
  private int      currentBuffer;
  private int      currentBufferPos;
  // Number of values appended through add; setNew writes by offset and does not change it.
  private int      size;

  //
  // THREAD SAFETY
  //

  private Object LOCK;

  public OlapFactLongPaginatedList(int bits) {
    super(bits);

    // Only the two MT expansion methods synchronize on LOCK; add, the private ensureCapacity and
    // trimToSize take no lock.
    LOCK = new Object();

    //
    // Initialize fields
    //

    buffers = new long[1][];
    // The first page is allocated at full length, so even an empty list holds one page.
    buffers[0] = new long[bufferItemCount];

    currentBuffer = 0;
    currentBufferPos = 0;
  }

  @Override
  public IOlapFactLongList createForBooleanNulls() {
    // Returns a new empty list with the same bits setting; no values are copied.
    return new OlapFactLongPaginatedList(bits);
  }

  @Override
  protected int getBufferItemCountBits(int bits) {
    // The page size in items is the bits argument minus three, e.g. bits 16 gives 13 bits per page
    // index.
    return bits - 3;
  }

  @Override
  public int getBufferCount() {
    return buffers.length;
  }

  @Override
  public long sizeOf() {
    // Only the first call measures the object itself; later calls reuse the cached value and add
    // the current pages.
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

    //
    // Add the sizeof of buffers
    //

    size += CdRamUsageEstimator.shallowSizeOf(buffers);

    // Each page is measured on its own because a trimmed page can be shorter than the others.
    for (int ii = 0; ii < buffers.length; ii++) {
      size += CdRamUsageEstimator.sizeOf(buffers[ii]);
    }

    return size;
  }

  @Override
  public long sizeOfFiles() {
    return 0;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean isEmpty() {
    return size == 0;
  }

  @Override
  public long getQuick(int offset) {
    // With 13 bufferItemCountBits and a mask of 8191, offset 10000 reads page 1, slot 1808.
    return buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask];
  }

  @Override
  public void add(long val) {
    // The array expression is evaluated before the index, so a new page and the reset of
    // currentBufferPos to 0 are in place before the slot is chosen.
    ensureCapacity()[currentBufferPos++] = val;
    size++;
  }

  @Override
  public void addVector(CdComparableArray values) {
    for (int ii = 0; ii < values.size(); ii++) {
      // Each element must be a Long; any other type fails the cast.
      add(((Long) values.get(ii)).longValue());
    }
  }

  @Override
  public IOlapDoubleValueIterable getVector(int from, int to) {
    // A live view rather than a copy: later setQuick calls show through it.
    return new IOlapDoubleValueIterable() {
      @Override
      public int size() {
        return to - from;
      }

      @Override
      public double value(int pos) {
        // The long is widened to double.
        return getQuick(from + pos);
      }
    };
  }

  @Override
  public Comparable getComparable(int from, int to) {
    // Unlike getVector, this boxes the range into a new array, a snapshot of the values at call
    // time.
    Long[] values = new Long[to - from];
    for (int ii = 0; ii < values.length; ii++) {
      values[ii] = getQuick(from + ii);
    }
    return new CdComparableArray(values);
  }

  private long[] ensureCapacity() {
    // Three cases: room left in the current page, a full page that needs a successor, or a page
    // shorter than bufferItemCount that must be widened.
    long[] buffer = buffers[currentBuffer];

    //
    // Optimistic case
    //

    if (currentBufferPos < buffer.length) {
      return buffer;
    }

    //
    // Current buffer is full : add a new one
    //

    if (buffer.length == bufferItemCount) {
      // The outer array grows by one slot per new page, copying the page references.
      long[][] newBuffers = new long[buffers.length + 1][];

      System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);

      long[] newBuffer = newBuffers[buffers.length] = new long[bufferItemCount];

      //
      // Update buffers and references
      //

      buffers = newBuffers;
      currentBuffer = buffers.length - 1;
      currentBufferPos = 0;

      //
      // Return the new buffer
      //

      return newBuffer;
    }

    //
    // We will expand the current buffer
    //

    long[] newBuffer = new long[bufferItemCount];
    // Reached only when the current page was shortened, e.g. trimmed to 300 items; the 301st add
    // copies those 300 into a full-length page and keeps the cursor at 300.
    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);

    buffers[currentBuffer] = newBuffer;
    return newBuffer;
  }

  private long[] ensureCapacityMT(int currentBuffer) {

    //
    // SEE IMPLEMENTATION OF THE CALLER to see what the states of the buffers are possible
    //

    //
    // Buffer index beyond the existing buffers
    //

    if (currentBuffer >= buffers.length) {
      // The page index lies past the last page, so the page array is grown under the lock first.
      expandBuffersMT(currentBuffer);
    }

    long[] buffer = buffers[currentBuffer];

    //
    // Buffer has already been full filled
    //

    if (buffer.length == bufferItemCount) {
      // A full-length page needs no lock and is returned directly.
      return buffer;
    }

    //
    // So the current buffer is not full filled yet
    //

    return expandBufferMT(currentBuffer);
  }

  private long[] expandBufferMT(int currentBuffer) {
    // The length is checked again under the lock, so a page that another thread already widened is
    // not copied twice.
    synchronized (LOCK) {
      long[] buffer = buffers[currentBuffer];

      //
      // buffer has already been expanded
      //

      if (buffer.length == bufferItemCount) {
        return buffer;
      }

      //
      // We will expand the buffer
      //

      long[] newBuffer = new long[bufferItemCount];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);

      buffers[currentBuffer] = newBuffer;
      return newBuffer;
    }
  }

  private long[] expandBuffersMT(int currentBuffer) {
    synchronized (LOCK) {

      //
      // First test for buffers, so it can be used following
      //

      if (currentBuffer >= buffers.length) {
        // All missing pages up to the index are created at full length, e.g. 2 pages and index 4
        // add pages 2, 3 and 4.
        long[][] newBuffers = new long[currentBuffer + 1][];

        System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);

        for (int i = buffers.length; i < newBuffers.length; i++) {
          newBuffers[i] = new long[bufferItemCount];
        }

        //
        // Update buffers and references
        //

        buffers = newBuffers;
      }

      return buffers[currentBuffer];
    }
  }

  @Override
  public void trimToSize() {
    // An empty current page is dropped; a partly filled one is cut to its used length; a full one
    // is left as is.
    if (currentBufferPos == 0) {
      //
      // Buffer list is empty
      //

      if (currentBuffer == 0) {
        return;
      }

      // Dropping the empty tail page puts the cursor at the end of the previous full page, so the
      // next add opens a new page again.
      long[][] newPages = new long[buffers.length - 1][];
      System.arraycopy(buffers, 0, newPages, 0, newPages.length);

      buffers = newPages;
      currentBuffer = buffers.length - 1;
      currentBufferPos = buffers[currentBuffer].length;
    } else if (currentBufferPos < bufferItemCount) {
      // Example: 300 used slots out of 8192 yield a 300-long page.
      long[] newPage = new long[currentBufferPos];
      System.arraycopy(buffers[currentBuffer], 0, newPage, 0, newPage.length);

      buffers[currentBuffer] = newPage;
    }
  }

  @Override
  public void setQuick(int offset, long val) {
    // No growth happens here: the page and slot must already exist.
    buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask] = val;
  }

  @Override
  protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
    // Every rowId must fall in this page, since only its in-page slot is taken through the mask.
    long[] values = buffers[buffer];

    for (int row = 0; row < len; row++) {
      int rowId = rowIds[row];
      long value = values[rowId & bufferItemCountMask];

      // Long.MIN_VALUE entries never reach the aggregator.
      if (value != Long.MIN_VALUE) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    long value = getQuick(rowId);
    
    if (value != Long.MIN_VALUE) {
      aggregator.aggregate(value);
    }
  }

  @Override
  protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNumber, int startOffset, int endOffset) {
    // startOffset and endOffset are positions within this one page, end excluded.
    long[] page = buffers[pageNumber];

    for (int offset = startOffset; offset < endOffset; offset++) {
      long value = page[offset];

      if (value != Long.MIN_VALUE) {
        aggregator.aggregate(value);
      }
    }
  }

  //
  // COPY
  //

  public void copy(OlapFactDoublePaginatedList to) {
    if (isEmpty()) {
      return;
    }
    
    // row stops at size, so unused slots at the end of the last page are not copied.
    for (int row = 0, bb = 0; bb < buffers.length; bb++) {
      long[] buffer = buffers[bb];

      for (int ii = 0; row < size && ii < buffer.length; row++, ii++) {
        to.add(buffer[ii]);
      }
    }
  }

  public void copy(OlapFactFloatPaginatedList to) {
    if (isEmpty()) {
      return;
    }

    for (int row = 0, bb = 0; bb < buffers.length; bb++) {
      long[] buffer = buffers[bb];

      for (int ii = 0; row < size && ii < buffer.length; row++, ii++) {
        // Each long is converted to float as it is added.
        to.add(buffer[ii]);
      }
    }
  }

  //
  // LOOKUP
  //

  /**
   * @return
   * 		-1 if lookupValue has not been found, or its row id
   */
  @Override
  public int lookup(long lookupValue, int start) {
    // A start outside 0..size-1, including on an empty list, returns -1 without scanning.
    if (start < 0 || start >= size) {
      return -1;
    }
    
    int startIdx = start >> bufferItemCountBits;
    int startPageIdx = start & bufferItemCountMask;
    int rowId = start;
    
    for (int idx = startIdx; idx < buffers.length; idx++) {
      long[] page = buffers[idx];

      // Scanning runs forward from start and returns the first matching row; rowId < size keeps
      // unused slots of the last page out of the search.
      for (int pageIdx = startPageIdx; rowId < size && pageIdx < page.length; rowId++, pageIdx++) {
        long value = page[pageIdx];

        if (lookupValue == value) {
          return rowId;
        }
      }

      // Only the first page starts mid-page; later pages are scanned from slot 0.
      startPageIdx = 0;
    }

    return -1;
  }

  //
  // SPECIFIC THREAD SAFE PARALLEL IMPLEMENTATION
  //

  @Override
  public void setNew(int offset, long val) {
    int currentBuffer = offset >> bufferItemCountBits;
    int currentBufferPos = offset & bufferItemCountMask;

    // The page is fetched or created through the MT path, so parallel writers may fill different
    // offsets of the same list.
    ensureCapacityMT(currentBuffer)[currentBufferPos] = val;
  }

  @Override
  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  public long[] ensureCapacity(int offset) {
    final int currentBuffer = offset >> bufferItemCountBits;
    // Returns the whole page that holds the offset, grown to full length if needed.
    return ensureCapacityMT(currentBuffer);
  }

  //
  // BACKUP & RESTORE
  //

  @Override
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    // Order written: cursor, size, page count, then for each page its length and values; restore
    // reads them back in the same order.
    out.writeInt(currentBuffer);
    out.writeInt(currentBufferPos);
    out.writeInt(size);

    // -1 marks a null page array; a null page is written as length -1 with no values.
    out.writeInt(buffers == null ? -1 : buffers.length);

    if (buffers != null) {
      for (int bb = 0; bb < buffers.length; bb++) {
        // On cancellation the stream is left cut short after the pages already written.
        if (context.isCancelling()) return;

        long[] buffer = buffers[bb];

        // Each page keeps its own length, so trimmed pages come back at the same length.
        out.writeInt(buffer == null ? -1 : buffer.length);

        if (buffer != null) {
          out.writeLongs(buffer);
        }
      }
    }
  }

  @Override
  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    // The fields are overwritten as they are read, so a cancelled restore leaves the cursor and
    // size set with only part of the pages loaded.
    currentBuffer = in.readInt();
    currentBufferPos = in.readInt();
    size = in.readInt();

    int bufferCount = in.readInt();

    if (bufferCount > -1) {
      buffers = new long[bufferCount][];

      for (int bb = 0; bb < buffers.length; bb++) {
        if (context.isCancelling()) return;

        int bufferLen = in.readInt();

        // A length of -1 leaves that page null.
        if (bufferLen > -1) {
          buffers[bb] = new long[bufferLen];
          in.readLongs(buffers[bb]);
        }
      }
    }
  }
}
