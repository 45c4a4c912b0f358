/*
 * Stores a column of Comparable values, nulls allowed, in pages addressed like the byte column: a
 * row id's high bits pick the page and its low bits the slot. add fills the last page through
 * ensureCapacity, which appends a page when the last one is full or re-grows one shortened by
 * trimToSize or restore. Aggregation skips null values and runs row by row, since the single-page
 * batch path throws. save writes cursor, size and each page through writeComparables, and restore
 * reads them back in the same order.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

public class OlapFactComparablePaginatedList extends OlapFactBasePaginatedList<Comparable[], ByteBuffer> implements IOlapFactComparableList<Comparable> {
    /**
     * Pages of values; unfilled slots are null.
     */
    private Comparable[][] buffers;
    /**
     * Write cursor: the page receiving the next value and the slot within it.
     */
    private int currentBuffer;
    private int currentBufferPos;
    /**
     * Logical row count; scans stop here rather than at the end of the last page.
     */
    private int size;

    public OlapFactComparablePaginatedList(int bits) {
        super(bits);

        buffers = new Comparable[1][];
        buffers[0] = new Comparable[bufferItemCount];
        currentBuffer = 0;
        currentBufferPos = 0;
    }

    protected int getBufferItemCountBits(int bits) {
        return bits;
    }

    public int getBufferCount() {
        return -1;
    }

    @Override
    public long sizeOf() {
        return 0L;
    }

    @Override
    public long sizeOfFiles() {
        return 0L;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Nullable
    @Override
    public Comparable getQuick(int rowId) {
        // With bufferItemCountBits 4 and mask 15, row 37 reads page 2, slot 5; slots never set
        // read as null.
        return buffers[rowId >> bufferItemCountBits][rowId & bufferItemCountMask];
    }

    @Override
    public void setQuick(int rowId, @Nullable Comparable value) {
        // Overwrites a row in place; size and cursor do not move.
        buffers[rowId >> bufferItemCountBits][rowId & bufferItemCountMask] = value;
    }

    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int rowId, @Nullable Comparable value) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void add(@Nullable Comparable val) {
        // May append a page or re-grow a trimmed last page first.
        ensureCapacity();

        buffers[currentBuffer][currentBufferPos++] = val;
        size++;
    }

    /**
     * Three cases: room is left, so nothing happens; a full-size page is full, so one is appended
     * and the cursor reset; or a shorter page from trimToSize or restore is copied into a
     * full-size page and the cursor is kept.
     */
    private void ensureCapacity() {
        Comparable[] buffer = buffers[currentBuffer];
        if (currentBufferPos < buffer.length) {
            return;
        }

        if (buffer.length == bufferItemCount) {
            Comparable[][] newBuffers = new Comparable[buffers.length + 1][];
            System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
            newBuffers[buffers.length] = new Comparable[bufferItemCount];

            buffers = newBuffers;
            currentBuffer = buffers.length - 1;
            currentBufferPos = 0;
            return;
        }

        Comparable[] newBuffer = new Comparable[bufferItemCount];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffers[currentBuffer] = newBuffer;
    }

    @Override
    public void trimToSize() {
        // An empty current page after the first is dropped and the cursor set to the end of the
        // previous page; otherwise a partly used page is cut to its used length, freeing its spare
        // slots.
        if (currentBufferPos == 0) {
            if (currentBuffer == 0) {
                return;
            }

            Comparable[][] newPages = new Comparable[buffers.length - 1][];
            System.arraycopy(buffers, 0, newPages, 0, newPages.length);
            buffers = newPages;

            currentBuffer = buffers.length - 1;
            currentBufferPos = buffers[currentBuffer].length;
            return;
        }

        if (currentBufferPos < bufferItemCount) {
            Comparable[] newPage = new Comparable[currentBufferPos];
            System.arraycopy(buffers[currentBuffer], 0, newPage, 0, newPage.length);
            buffers[currentBuffer] = newPage;
        }
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        Comparable value = getQuick(rowId);
        // Null rows are not passed to the aggregator, so they add nothing to its result.
        if (value != null) {
            aggregator.aggregate(value);
        }
    }

    /**
     * Goes row by row because aggregateSingleBufferPoints throws for this list.
     */
    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        for (int row = 0; row < len; row++) {
            aggregatePoint(aggregator, rowIds[row]);
        }
    }

    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        throw new RuntimeException("internal error: inconsistent usage of comparable column");
    }

    /**
     * Offsets lie within one page, end excluded; nulls are skipped as in aggregatePoint.
     */
    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNumber, int startOffset, int endOffset) {
        Comparable[] page = buffers[pageNumber];
        for (int offset = startOffset; offset < endOffset; offset++) {
            Comparable value = page[offset];
            if (value != null) {
                aggregator.aggregate(value);
            }
        }
    }

    /**
     * Returns the first row at or after start whose value equals lookupValue, or -1 if start is
     * outside [0, size) or none match; lookupValue must be non-null since equals is called on it.
     */
    @Override
    public int lookup(Comparable lookupValue, int start) {
        if (start < 0 || start >= size) {
            return -1;
        }

        int startIdx = start >> bufferItemCountBits;
        int startPageIdx = start & bufferItemCountMask;
        int rowId = start;
        for (int idx = startIdx; idx < buffers.length; idx++) {
            Comparable[] page = buffers[idx];
            // The size bound keeps the scan off the unused slots of the last page.
            for (int pageIdx = startPageIdx; rowId < size && pageIdx < page.length; rowId++, pageIdx++) {
                Comparable value = page[pageIdx];

                if (lookupValue.equals(value)) {
                    return rowId;
                }
            }

            // Later pages are scanned from slot 0.
            startPageIdx = 0;
        }

        return -1;
    }

    /**
     * Same layout as the byte list, with page contents written by writeComparables; a cancel stops
     * writing at a page boundary.
     */
    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        out.writeInt(currentBuffer);
        out.writeInt(currentBufferPos);
        out.writeInt(size);

        out.writeInt(buffers == null ? -1 : buffers.length);
        if (buffers == null) {
            return;
        }

        for (int bb = 0; bb < buffers.length; bb++) {
            if (context.isCancelling()) {
                return;
            }

            Comparable[] buffer = buffers[bb];
            out.writeInt(buffer == null ? -1 : buffer.length);
            if (buffer == null) {
                continue;
            }

            out.writeComparables(buffer);
        }
    }

    /**
     * Reads in save's order; if cancelled, later pages stay null while size and cursor are already
     * set.
     */
    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        currentBuffer = in.readInt();
        currentBufferPos = in.readInt();
        size = in.readInt();

        int bufferCount = in.readInt();
        if (bufferCount > -1) {
            buffers = new Comparable[bufferCount][];

            for (int bb = 0; bb < buffers.length; bb++) {
                if (context.isCancelling()) {
                    return;
                }

                int bufferLen = in.readInt();
                if (bufferLen > -1) {
                    buffers[bb] = new Comparable[bufferLen];
                    in.readComparables(buffers[bb]);
                }
            }
        }
    }
}
