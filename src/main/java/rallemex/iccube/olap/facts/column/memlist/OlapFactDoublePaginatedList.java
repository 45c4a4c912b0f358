/*
 * Stores a column of primitive doubles in an array of fixed-size pages, where a row id splits into
 * a page index (high bits) and a slot within that page (low bits). Single-threaded appends go
 * through add, which moves a cursor (currentBuffer, currentBufferPos) and counts rows in size.
 * setNew instead writes by offset, growing the page array under LOCK, and leaves the cursor and
 * size unchanged. trimToSize shrinks the last page to its used length, and a later add or setNew
 * regrows it to full size. Aggregation, lookup, copying and backup all walk the same pages, with
 * backup writing the cursor, size and page contents in a fixed order that restore reads back.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.collection.CdArrays;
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
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;

import java.io.IOException;
import java.nio.DoubleBuffer;

public class OlapFactDoublePaginatedList extends OlapFactBasePaginatedList<double[], DoubleBuffer> implements IOlapFactDoubleList {
    private static long SHALLOW_SIZE_OF = -1;

    /**
     * Pages of rows; every page except possibly the last holds bufferItemCount values, and the
     * last can be shorter after trimToSize or restore.
     */
    private double[][] buffers;
    private int currentBuffer;
    /**
     * Next free slot in page currentBuffer; with currentBuffer, this forms the append cursor used
     * by add and trimToSize.
     */
    private int currentBufferPos;
    private int size;
    /**
     * Guards page and page-array regrowth done by setNew, so two threads don't each replace the
     * same array with their own copy.
     */
    private Object LOCK = new Object();

    public OlapFactDoublePaginatedList(int bits) {
        super(bits);
        this.buffers = new double[1][];
        this.buffers[0] = new double[bufferItemCount];
        this.currentBuffer = 0;
        this.currentBufferPos = 0;
    }

    public OlapFactDoublePaginatedList(OlapFactDoublePaginatedList from) {
        this(from.bits);
        from.copy(this);
        // The source copies its rows into this fresh list through its copy method, and trimming
        // then cuts the last page down to the used slots.
        this.trimToSize();
    }

    public OlapFactDoublePaginatedList(OlapFactLongPaginatedList from) {
        this(from.bits);
        from.copy(this);
        this.trimToSize();
    }

    public OlapFactDoublePaginatedList(OlapFactIntPaginatedList from) {
        this(from.bits);
        from.copy(this);
        this.trimToSize();
    }

    public OlapFactDoublePaginatedList(OlapFactShortPaginatedList from) {
        this(from.bits);
        from.copy(this);
        this.trimToSize();
    }

    public OlapFactDoublePaginatedList(OlapFactBytePaginatedList from) {
        this(from.bits);
        from.copy(this);
        this.trimToSize();
    }

    @Override
    protected int getBufferItemCountBits(int bits) {
        // Each page holds 2^(bits - 3) doubles, the 3 being log2 of the 8 bytes in a double.
        return bits - 3;
    }

    @Override
    public int getBufferCount() {
        return buffers.length;
    }

    @Override
    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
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
        return size == 0;
    }

    @Override
    public double getQuick(int rowId) {
        // High bits pick the page and low bits the slot: with 10 item bits and a mask of 1023, row
        // 2050 is page 2, slot 2. There is no bounds check against size.
        return buffers[rowId >> bufferItemCountBits][rowId & bufferItemCountMask];
    }

    @Override
    public void add(double val) {
        // Makes sure the current page has a free slot before writing at the cursor.
        ensureCapacity();
        buffers[currentBuffer][currentBufferPos++] = val;
        size++;
    }

    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ii++) {
            // Each element is cast to Double and unboxed, so an element of another type throws
            // ClassCastException.
            add((Double) values.get(ii));
        }
    }

    @Override
    public IOlapDoubleValueIterable getVector(int from, int to) {
        // A lazy view over rows from to to-1 that reads through getQuick, so later writes to those
        // rows show up in the view.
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
        // Unlike getVector, this copies the rows into boxed Doubles at call time.
        Double[] values = new Double[to - from];
        for (int ii = 0; ii < values.length; ii++) {
            values[ii] = getQuick(from + ii);
        }
        return new CdComparableArray(values);
    }

    private void ensureCapacity() {
        double[] buffer = buffers[currentBuffer];
        // Room is left in the current page, so add can write at the cursor.
        if (currentBufferPos < buffer.length) {
            return;
        }
        // A full-length page that is full: a new page is added at the end and the cursor moves to
        // its first slot.
        if (buffer.length == bufferItemCount) {
            double[][] newBuffers = new double[buffers.length + 1][];
            System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
            newBuffers[buffers.length] = new double[bufferItemCount];
            buffers = newBuffers;
            currentBuffer = buffers.length - 1;
            currentBufferPos = 0;
            return;
        }
        // A page shorter than bufferItemCount (trimmed or restored) is regrown to full length in
        // place, keeping its values and the cursor, so add keeps filling it.
        double[] newBuffer = new double[bufferItemCount];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffers[currentBuffer] = newBuffer;
    }

    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int offset, double val) {
        // These locals shadow the cursor fields: setNew never moves the append cursor or changes
        // size.
        int currentBuffer = offset >> bufferItemCountBits;
        int currentBufferPos = offset & bufferItemCountMask;
        ensureCapacityMT(currentBuffer)[currentBufferPos] = val;
    }

    private double[] ensureCapacityMT(int currentBuffer) {
        // The page array is grown only when the offset lies past its last page; the locked methods
        // below check again after taking LOCK.
        if (currentBuffer >= buffers.length) {
            expandBuffersMT(currentBuffer);
        }
        double[] buffer = buffers[currentBuffer];
        if (buffer.length == bufferItemCount) {
            return buffer;
        }
        return expandBufferMT(currentBuffer);
    }

    private double[] expandBufferMT(int currentBuffer) {
        synchronized (LOCK) {
            double[] buffer = buffers[currentBuffer];
            // Checked again under LOCK because another thread may have regrown this page after the
            // unlocked check.
            if (buffer.length == bufferItemCount) {
                return buffer;
            }
            double[] newBuffer = new double[bufferItemCount];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffers[currentBuffer] = newBuffer;
            return newBuffer;
        }
    }

    private double[] expandBuffersMT(int currentBuffer) {
        synchronized (LOCK) {
            if (currentBuffer >= buffers.length) {
                // Every missing page up to the target is created at full length: with 2 pages and
                // a target of 4, the array grows to 5 and pages 2 to 4 are allocated.
                double[][] newBuffers = new double[currentBuffer + 1][];
                System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
                for (int i = buffers.length; i < newBuffers.length; i++) {
                    newBuffers[i] = new double[bufferItemCount];
                }
                buffers = newBuffers;
            }
            return buffers[currentBuffer];
        }
    }

    @Override
    public void trimToSize() {
        // The cursor sits at the start of a page, so that page is empty: on page 0 nothing is
        // trimmed, and otherwise the empty last page is dropped and the cursor moves to the end of
        // the page before it.
        if (currentBufferPos == 0) {
            if (currentBuffer == 0) {
                return;
            }
            double[][] newPages = new double[this.buffers.length - 1][];
            System.arraycopy(this.buffers, 0, newPages, 0, newPages.length);
            this.buffers = newPages;
            this.currentBuffer = this.buffers.length - 1;
            this.currentBufferPos = this.buffers[currentBuffer].length;
            return;
        } else if (currentBufferPos < bufferItemCount) {
            double[] newPage = new double[currentBufferPos];
            System.arraycopy(this.buffers[currentBuffer], 0, newPage, 0, newPage.length);
            this.buffers[currentBuffer] = newPage;
        }
    }

    @Override
    public void setQuick(int offset, double val) {
        buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask] = val;
    }

    public void copy(OlapFactDoublePaginatedList to) {
        // An empty source leaves the target with its own fresh page and cursor.
        if (isEmpty()) {
            return;
        }
        to.buffers = CdArrays.copy(buffers);
        // The cursor is placed right after the last row, so the next add continues where this
        // list would.
        to.currentBufferPos = currentBufferPos;
        to.currentBuffer = currentBuffer;
        to.size = size;
    }

    public void copy(OlapFactFloatPaginatedList to) {
        if (isEmpty()) {
            return;
        }
        int row = 0;
        for (int bb = 0; bb < buffers.length; bb++) {
            double[] buffer = buffers[bb];
            // Walks the pages row by row up to size, so unused slots in the last page are never
            // copied; each value is narrowed to float on the way.
            for (int ii = 0; row < size && ii < buffer.length; row++, ii++) {
                to.add((float) buffer[ii]);
            }
        }
    }

    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        // All rowIds passed here must lie in page buffer, since only their low bits are used to
        // pick the slot.
        double[] values = buffers[buffer];
        for (int row = 0; row < len; row++) {
            int rowId = rowIds[row];
            double value = values[rowId & bufferItemCountMask];
            // Values equal to negative infinity are skipped and never reach the aggregator; the
            // same rule holds in aggregatePoint and doAggregateRange.
            if (value != Double.NEGATIVE_INFINITY) {
                aggregator.aggregate(value);
            }
        }
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        double value = getQuick(rowId);
        if (value != Double.NEGATIVE_INFINITY) {
            aggregator.aggregate(value);
        }
    }

    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNumber, int startOffset, int endOffset) {
        // Offsets are slots within one page, with endOffset exclusive.
        double[] page = buffers[pageNumber];
        for (int offset = startOffset; offset < endOffset; offset++) {
            double value = page[offset];
            if (value != Double.NEGATIVE_INFINITY) {
                aggregator.aggregate(value);
            }
        }
    }

    @Override
    public int lookup(double lookupValue, int start) {
        // A start outside 0 to size-1 returns -1 without scanning.
        if (start < 0 || start >= size) {
            return -1;
        }
        int startIdx = start >> bufferItemCountBits;
        int startPageIdx = start & bufferItemCountMask;
        int rowId = start;
        for (int idx = startIdx; idx < buffers.length; idx++) {
            double[] page = buffers[idx];
            // Scans forward from start and stops at size, returning the first matching row. The ==
            // comparison means NaN never matches and 0.0 matches -0.0.
            for (int pageIdx = startPageIdx; rowId < size && pageIdx < page.length; rowId++, pageIdx++) {
                double value = page[pageIdx];
                if (lookupValue == value) {
                    return rowId;
                }
            }
            // Pages after the first are scanned from their first slot.
            startPageIdx = 0;
        }
        return -1;
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Writes the cursor, size and page count, then each page's length followed by its values;
        // restore reads them back in exactly this order, and -1 stands for a null array or page.
        out.writeInt(currentBuffer);
        out.writeInt(currentBufferPos);
        out.writeInt(size);
        out.writeInt(buffers == null ? -1 : buffers.length);
        if (buffers != null) {
            for (int bb = 0; bb < buffers.length; bb++) {
                if (context.isCancelling()) {
                    // On cancel, writing stops between pages, so the stream holds only some of the
                    // pages.
                    return;
                }
                double[] buffer = buffers[bb];
                out.writeInt(buffer == null ? -1 : buffer.length);
                if (buffer != null) {
                    out.writeDoubles(buffer);
                }
            }
        }
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        currentBuffer = in.readInt();
        currentBufferPos = in.readInt();
        size = in.readInt();
        int bufferCount = in.readInt();
        if (bufferCount > -1) {
            buffers = new double[bufferCount][];
            for (int bb = 0; bb < buffers.length; bb++) {
                if (context.isCancelling()) {
                    // On cancel, reading stops and the remaining pages are left null.
                    return;
                }
                int bufferLen = in.readInt();
                if (bufferLen > -1) {
                    buffers[bb] = new double[bufferLen];
                    in.readDoubles(buffers[bb]);
                }
            }
        }
    }
}
