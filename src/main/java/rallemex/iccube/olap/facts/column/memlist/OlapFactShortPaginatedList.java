/*
 * Stores an append-only column of short values in memory as a list of pages, and finds a row by
 * splitting its offset into a page index (the high bits) and a slot (the low bits). add grows the
 * pages through ensureCapacity, and trimToSize shrinks the last page to its used length. The
 * aggregation, lookup and copy methods scan the page arrays directly, and the aggregation methods
 * skip Short.MIN_VALUE as an absent value. save and restore write and read the paging state and
 * the page arrays in one fixed order.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactShortList;

import java.io.IOException;
import java.nio.ShortBuffer;

public class OlapFactShortPaginatedList extends OlapFactBasePaginatedList<short[], ShortBuffer> implements IOlapFactShortList {

   /**
    * Shallow size of an instance, computed on the first sizeOf call and then shared by all
    * instances; -1 means it has not been computed yet.
    */
   private static long SHALLOW_SIZE_OF = -1;

   /**
    * Pages in row order; the last one may be only partly used or cut short by trimToSize, so scans
    * stop at size rather than at the page lengths.
    */
   private short[][] buffers;
   /**
    * Together with currentBufferPos, marks the write end: the page and the slot that the next add
    * fills.
    */
   private int currentBuffer;
   private int currentBufferPos;
   /**
    * Count of added values; valid offsets run from 0 to size - 1.
    */
   private int size;

   public OlapFactShortPaginatedList(int bits) {
      super(bits);
      this.buffers = new short[1][];
      this.buffers[0] = new short[this.bufferItemCount];
      this.currentBuffer = 0;
      this.currentBufferPos = 0;
   }

   @Override
   protected int getBufferItemCountBits(int bits) {
      // Pages are sized from one bit fewer than the bits argument.
      return bits - 1;
   }

   @Override
   public int getBufferCount() {
      return buffers.length;
   }

   @Override
   public long sizeOf() {
      long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
      // Adds the outer array and every page, including the unused slots of a partly filled last
      // page.
      size += CdRamUsageEstimator.shallowSizeOf(buffers);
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
      return this.size == 0;
   }

   @Override
   public short getQuick(int offset) {
      // Example: with 3 item-count bits and a mask of 7, offset 19 reads page 2 (19 >> 3) at slot
      // 3 (19 & 7); there is no check against size.
      return buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask];
   }

   @Override
   public void add(short val) {
      // Must run before the write so that the slot below exists.
      ensureCapacity();
      this.buffers[this.currentBuffer][this.currentBufferPos++] = val;
      this.size++;
   }

   @Override
   public void addVector(CdComparableArray values) {
      for (int ii = 0; ii < values.size(); ii++) {
         // Each element is unboxed as Short, so a null element throws NullPointerException and a
         // non-Short element throws ClassCastException.
         add((Short) values.get(ii));
      }
   }

   @Override
   public IOlapDoubleValueIterable getVector(int from, int to) {
      // The view reads through getQuick on every call, so later setQuick writes show through; from
      // is inclusive and to is exclusive.
      return new IOlapDoubleValueIterable() {
         @Override
         public int size() {
            return to - from;
         }

         @Override
         public double value(int pos) {
            return getQuick(from + pos);
         }
      };
   }

   @Override
   public Comparable getComparable(int from, int to) {
      Short[] values = new Short[to - from];
      for (int ii = 0; ii < values.length; ii++) {
         values[ii] = getQuick(from + ii);
      }
      return new CdComparableArray(values);
   }

   private void ensureCapacity() {
      short[] buffer = this.buffers[this.currentBuffer];
      if (this.currentBufferPos < buffer.length) {
         return;
      }
      // A full page of full size means a new page is appended; otherwise the page was shrunk by
      // trimToSize, so it is grown back to full size and writing continues at the same slot. For
      // example, with 8-value pages, a page trimmed to 5 is copied into a new 8-slot array and
      // slot 5 is written next.
      if (buffer.length == this.bufferItemCount) {
         //create new buffer
         short[][] newBuffers = new short[this.buffers.length + 1][];
         System.arraycopy(this.buffers, 0, newBuffers, 0, this.buffers.length);
         newBuffers[this.buffers.length] = new short[this.bufferItemCount];
         this.buffers = newBuffers;
         this.currentBuffer = this.buffers.length - 1;
         this.currentBufferPos = 0;
         return;
      }
      //resize last buffer
      short[] newBuffer = new short[this.bufferItemCount];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      this.buffers[this.currentBuffer] = newBuffer;
   }

   @Override
   public void trimToSize() {
      // An empty current page after the first is dropped and the write position moves to the end
      // of the previous page, so the next add opens a fresh page; an empty first page is kept.
      if (this.currentBufferPos == 0) {
         if (this.currentBuffer == 0) {
            return;
         }
         //remove current buffer
         short[][] newPages = new short[this.buffers.length - 1][];
         System.arraycopy(this.buffers, 0, newPages, 0, newPages.length);
         this.buffers = newPages;
         this.currentBuffer = this.buffers.length - 1;
         this.currentBufferPos = this.buffers[this.currentBuffer].length;
         return;
      }
      // A partly used page is cut to its used length; a full page is left as it is.
      if (this.currentBufferPos < this.bufferItemCount) {
         //resize current buffer
         short[] newPage = new short[this.currentBufferPos];
         System.arraycopy(this.buffers[this.currentBuffer], 0, newPage, 0, newPage.length);
         this.buffers[this.currentBuffer] = newPage;
         return;
      }
   }

   @Override
   public void setQuick(int offset, short val) {
      buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask] = val;
   }

   @Override
   public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
      // Short.MIN_VALUE marks a missing value and never reaches the aggregator; the bulk methods
      // below apply the same rule.
      short value = getQuick(rowId);
      if (value != Short.MIN_VALUE) {
         aggregator.aggregate(value);
      }
   }

   @Override
   protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
      // Each rowId is expected to lie in page buffer; only its low bits pick the slot inside this
      // page.
      short[] values = buffers[buffer];
      for (int row = 0; row < len; row++) {
         int rowId = rowIds[row];
         short value = values[rowId & bufferItemCountMask];
         if (value != Short.MIN_VALUE) {
            aggregator.aggregate(value);
         }
      }
   }

   @Override
   protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNumber, int startOffset, int endOffset) {
      // Offsets are slot indexes inside this page, and endOffset is exclusive.
      short[] page = buffers[pageNumber];
      for (int offset = startOffset; offset < endOffset; offset++) {
         short value = page[offset];
         if (value != Short.MIN_VALUE) {
            aggregator.aggregate(value);
         }
      }
   }

   public void copy(OlapFactDoublePaginatedList to) {
      if (isEmpty()) {
         return;
      }
      // Values are widened to double; the row < size guard stops before the unused tail of the
      // last page.
      for (int row = 0, bb = 0; bb < buffers.length; bb++) {
         short[] buffer = buffers[bb];
         for (int ii = 0; row < size && ii < buffer.length; row++, ii++) {
            to.add(buffer[ii]);
         }
      }
   }

   public void copy(OlapFactFloatPaginatedList to) {
      if (isEmpty()) {
         return;
      }
      // Same walk as the double copy, widening to float.
      for (int row = 0, bb = 0; bb < buffers.length; bb++) {
         short[] buffer = buffers[bb];
         for (int ii = 0; row < size && ii < buffer.length; row++, ii++) {
            to.add(buffer[ii]);
         }
      }
   }

   @Override
   public int lookup(short lookupValue, int start) {
      // A start outside 0 to size - 1 returns -1 without scanning.
      if (start < 0 || start >= size) {
         return -1;
      }
      // Example: with 8-value pages, start 10 begins at page 1, slot 2; startPageIdx then resets
      // to 0 so that later pages are scanned from their first slot. The result is the first
      // matching row at or after start.
      int startIdx = start >> bufferItemCountBits;
      int startPageIdx = start & bufferItemCountMask;
      for (int row = start, idx = startIdx; idx < buffers.length; idx++) {
         short[] page = buffers[idx];
         for (int pageIdx = startPageIdx; row < size && pageIdx < page.length; row++, pageIdx++) {
            short value = page[pageIdx];
            if (lookupValue == value) {
               return row;
            }
         }
         startPageIdx = 0;
      }
      return -1; //not found
   }

   @Override
   @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
   public void setNew(int rowId, short val) {
      // Always throws.
      throw new CdShouldNotBeHereProgrammingException();
   }

   @Override
   public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
      // Layout: write page, write slot, size, page count (-1 for null), then each page as its
      // length (-1 for null) followed by its values.
      out.writeInt(this.currentBuffer);
      out.writeInt(this.currentBufferPos);
      out.writeInt(this.size);
      out.writeInt(buffers == null ? -1 : buffers.length);
      if (buffers != null) {
         for (int bb = 0; bb < buffers.length; bb++) {
            // On cancellation, writing stops and the remaining pages are left out of the stream.
            if (context.isCancelling()) {
               return;
            }
            short[] buffer = buffers[bb];
            out.writeInt(buffer == null ? -1 : buffer.length);
            if (buffer != null) {
               out.writeShorts(buffer);
            }
         }
      }
   }

   @Override
   public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
      // Reads the fields in the order save writes them; the page size itself is not stored, so
      // restored pages are addressed with this instance's bits.
      this.currentBuffer = in.readInt();
      this.currentBufferPos = in.readInt();
      this.size = in.readInt();
      int bufferCount = in.readInt();
      if (bufferCount > -1) {
         buffers = new short[bufferCount][];
         for (int bb = 0; bb < buffers.length; bb++) {
            if (context.isCancelling()) {
               // On cancellation, the remaining entries of buffers stay null.
               return;
            }
            int bufferLen = in.readInt();
            if (bufferLen > -1) {
               buffers[bb] = new short[bufferLen];
               in.readShorts(buffers[bb]);
            }
         }
      }
   }
}
