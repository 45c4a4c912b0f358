/*
 * Keeps a column of int facts in a list of pages, addressing each row by splitting its id into a
 * page index (the high bits) and a slot within the page (the low bits). add appends at a cursor
 * made of currentBuffer and currentBufferPos, growing the list by a page at a time. setNew writes
 * at any offset and allocates pages under a lock without moving that cursor. The copy methods feed
 * every appended row to a double or float list through that list's add. save and restore move the
 * cursor, size and pages in one fixed order. Rows equal to Integer.MIN_VALUE are left out of every
 * aggregation.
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
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;

import java.io.IOException;
import java.nio.IntBuffer;

public class OlapFactIntPaginatedList extends OlapFactBasePaginatedList<int[], IntBuffer> implements IOlapFactIntList {
    /**
     * Cached shallow size of one instance, shared by all instances; -1 until the first sizeOf call
     * computes it.
     */
    private static long SHALLOW_SIZE_OF = -1;
    /**
     * Used only by the setNew path; add and ensureCapacity run without it.
     */
    private final Object LOCK = new Object();
    /**
     * Pages of values. Growth allocates bufferItemCount slots per page, and trimToSize may shorten
     * the last page.
     */
    private int[][] buffers = new int[1][];
    /**
     * Page that the next add writes to.
     */
    private int currentBuffer;
    /**
     * Next free slot in that page; equals the page length when the page is full.
     */
    private int currentBufferPos;
    /**
     * Rows added through add; setNew does not change it.
     */
    private int size;

    public OlapFactIntPaginatedList(int bits) {
        super(bits);
        buffers[0] = new int[bufferItemCount];
        currentBuffer = 0;
        currentBufferPos = 0;
    }

    @Override
    protected int getBufferItemCountBits(int bits) {
        // Returns two fewer bits than given, e.g. bits 12 gives 10, so slots use the low 10 bits
        // of a row id.
        return bits - 2;
    }

    @Override
    public int getBufferCount() {
        return buffers.length;
    }

    @Override
    public long sizeOf() {
        // Only the shallow part is cached, since the page array and the pages change as the list
        // grows.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += CdRamUsageEstimator.shallowSizeOf(buffers);
        for (int ii = 0; ii < buffers.length; ++ii) {
            size += CdRamUsageEstimator.sizeOf(buffers[ii]);
        }
        return size;
    }

    @Override
    public long sizeOfFiles() {
        // The data is kept on the heap only, so the file size is 0.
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
    public int getQuick(int offset) {
        // Example with 10 slot bits (mask 1023): offset 2050 reads page 2, slot 2. There is no
        // check against size.
        return buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask];
    }

    @Override
    public void add(int val) {
        // Ensures a writable slot before the post-increment stores the value.
        ensureCapacity();
        buffers[currentBuffer][currentBufferPos++] = val;
        ++size;
    }

    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ++ii) {
            // Unboxes each element as Integer; any other element type throws ClassCastException.
            add((Integer) values.get(ii));
        }
    }

    @Override
    public IOlapDoubleValueIterable getVector(int from, int to) {
        // A live view that calls getQuick on each access and widens the int to double; positions
        // are not checked.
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
        // Boxes the range into a new array of to - from entries, so later writes leave the result
        // unchanged.
        Integer[] values = new Integer[to - from];
        for (int ii = 0; ii < values.length; ++ii) {
            values[ii] = getQuick(from + ii);
        }
        return new CdComparableArray(values);
    }

    private void ensureCapacity() {
        int[] buffer = buffers[currentBuffer];
        // Free room in the current page: return without allocating.
        if (currentBufferPos < buffer.length) {
            return;
        }
        // The full-size current page is full, so a fresh page is appended and the cursor moves to
        // its slot 0.
        if (buffer.length == bufferItemCount) {
            int[][] newBuffers = new int[buffers.length + 1][];
            System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
            newBuffers[buffers.length] = new int[bufferItemCount];
            buffers = newBuffers;
            currentBuffer = buffers.length - 1;
            currentBufferPos = 0;
        } else {
            int[] newBuffer = new int[bufferItemCount];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffers[currentBuffer] = newBuffer;
        }
    }

    @Override
    public void trimToSize() {
        // An empty last page is dropped, unless it is the only page.
        if (currentBufferPos == 0) {
            if (currentBuffer == 0) {
                return;
            }
            // After dropping it, the cursor sits at the end of the previous page, whose length
            // marks it full for ensureCapacity.
            int[][] newPages = new int[buffers.length - 1][];
            System.arraycopy(buffers, 0, newPages, 0, newPages.length);
            buffers = newPages;
            currentBuffer = buffers.length - 1;
            currentBufferPos = buffers[currentBuffer].length;
        } else if (currentBufferPos < bufferItemCount) {
            int[] newPage = new int[currentBufferPos];
            System.arraycopy(buffers[currentBuffer], 0, newPage, 0, newPage.length);
            buffers[currentBuffer] = newPage;
        }
    }

    @Override
    public void setQuick(int offset, int val) {
        // Writes only into allocated slots; size and cursor are left alone.
        buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask] = val;
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        int value = getQuick(rowId);
        // Integer.MIN_VALUE is never passed to the aggregator, in any of the three aggregation
        // methods.
        if (value != Integer.MIN_VALUE) {
            aggregator.aggregate(value);
        }
    }

    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        // The slot comes from the low bits only, so each rowId must lie in page buffer.
        int[] values = buffers[buffer];
        for (int row = 0; row < len; ++row) {
            int rowId = rowIds[row];
            int value = values[rowId & bufferItemCountMask];
            if (value != Integer.MIN_VALUE) {
                aggregator.aggregate(value);
            }
        }
    }

    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNumber, int startOffset, int endOffset) {
        // Scans slots startOffset up to endOffset, exclusive, of one page.
        int[] page = buffers[pageNumber];
        for (int offset = startOffset; offset < endOffset; ++offset) {
            int value = page[offset];
            if (value != Integer.MIN_VALUE) {
                aggregator.aggregate(value);
            }
        }
    }

    public void copy(OlapFactDoublePaginatedList to) {
        if (isEmpty()) {
            return;
        }
        // row counts across pages. The bound on size stops before unused slots of the last page,
        // so only appended rows are copied.
        for (int row = 0, bb = 0; bb < buffers.length; ++bb) {
            int[] buffer = buffers[bb];
            for (int ii = 0; row < size && ii < buffer.length; ++row, ++ii) {
                // Each value is widened to double and appended through the target's add, which
                // also advances its size and cursor.
                to.add(buffer[ii]);
            }
        }
    }

    public void copy(OlapFactFloatPaginatedList to) {
        if (isEmpty()) {
            return;
        }
        for (int row = 0, bb = 0; bb < buffers.length; ++bb) {
            int[] buffer = buffers[bb];
            for (int ii = 0; row < size && ii < buffer.length; ++row, ++ii) {
                // Each int is converted to float by Java's widening rule before being appended
                // through the target's add.
                to.add(buffer[ii]);
            }
        }
    }

    @Override
    public int lookup(int lookupValue, int start) {
        // Returns -1 for any start outside 0..size-1, including every call on an empty list.
        if (start < 0 || start >= size) {
            return -1;
        }
        // For example, with 10 slot bits a start of 2050 begins at page 2, slot 2; later pages are
        // scanned from slot 0.
        int startIdx = start >> bufferItemCountBits;
        int startPageIdx = start & bufferItemCountMask;
        int rowId = start;
        for (int idx = startIdx; idx < buffers.length; ++idx) {
            int[] page = buffers[idx];
            int pageIdx = startPageIdx;
            // Stops at size even when the last page still has unused slots.
            while (rowId < size && pageIdx < page.length) {
                int value = page[pageIdx];
                if (lookupValue == value) {
                    return rowId;
                }
                ++rowId;
                ++pageIdx;
            }
            startPageIdx = 0;
        }
        return -1;
    }

    // thread safe
    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int offset, int val) {
        // These locals shadow the cursor fields; neither the cursor nor size is updated.
        int currentBuffer = offset >> bufferItemCountBits;
        int currentBufferPos = offset & bufferItemCountMask;
        ensureCapacityMT(currentBuffer)[currentBufferPos] = val;
    }

    private int[] ensureCapacityMT(int currentBuffer) {
        // Checked first without the lock, so writes into existing full pages do not lock; the
        // expand methods check again under the lock.
        if (currentBuffer >= buffers.length) {
            expandBuffersMT(currentBuffer);
        }
        int[] buffer = buffers[currentBuffer];
        if (buffer.length == bufferItemCount) {
            return buffer;
        }
        return expandBufferMT(currentBuffer);
    }

    private int[] expandBufferMT(int currentBuffer) {
        synchronized (LOCK) {
            int[] buffer = buffers[currentBuffer];
            // Another thread may already have widened this page, so the length is checked again
            // while holding the lock.
            if (buffer.length == bufferItemCount) {
                return buffer;
            }
            int[] newBuffer = new int[bufferItemCount];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffers[currentBuffer] = newBuffer;
            return newBuffer;
        }
    }

    private int[] expandBuffersMT(int currentBuffer) {
        synchronized (LOCK) {
            if (currentBuffer >= buffers.length) {
                // Extends the array to exactly currentBuffer + 1 pages, and each added page gets
                // full size.
                int[][] newBuffers = new int[currentBuffer + 1][];
                System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
                for (int i = buffers.length; i < newBuffers.length; ++i) {
                    newBuffers[i] = new int[bufferItemCount];
                }
                buffers = newBuffers;
            }
            return buffers[currentBuffer];
        }
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // restore reads these values in the same order, so any change must be made to both
        // methods.
        out.writeInt(currentBuffer);
        out.writeInt(currentBufferPos);
        out.writeInt(size);

        // A length of -1 stands for a null page array, and per page for a null page.
        out.writeInt(buffers == null ? -1 : buffers.length);
        if (buffers != null) {
            for (int bb = 0; bb < buffers.length; ++bb) {
                // Cancelling returns at once, leaving the stream partial.
                if (context.isCancelling()) {
                    return;
                }
                int[] buffer = buffers[bb];
                out.writeInt(buffer == null ? -1 : buffer.length);
                if (buffer != null) {
                    out.writeInts(buffer);
                }
            }
        }
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Mirrors save's order; the values read are not checked against each other.
        currentBuffer = in.readInt();
        currentBufferPos = in.readInt();
        size = in.readInt();

        int bufferCount = in.readInt();
        // A count of -1 keeps the pages already held.
        if (bufferCount > -1) {
            buffers = new int[bufferCount][];
            for (int bb = 0; bb < buffers.length; ++bb) {
                // On cancel the method returns, and pages not yet read remain null.
                if (context.isCancelling()) {
                    return;
                }
                int bufferLen = in.readInt();
                if (bufferLen > -1) {
                    buffers[bb] = new int[bufferLen];
                    in.readInts(buffers[bb]);
                }
            }
        }
    }
}
