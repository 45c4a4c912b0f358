/*
 * Stores a growable column of bytes in fixed-size pages. Reads and writes find a row by splitting
 * its id into a page number (high bits) and an in-page offset (low bits). add and the bulk add
 * fill the last page and append a new one when it is full. currentBuffer and currentBufferPos form
 * the write cursor, and size counts logical rows, so scans stop at size rather than at the end of
 * the last page. trimToSize shrinks the last page to its used length and ensureCapacity grows it
 * back on the next add, while save writes cursor, size and pages in the order restore reads them.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactByteList;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OlapFactBytePaginatedList extends OlapFactBasePaginatedList<byte[], ByteBuffer> implements IOlapFactByteList {
    /**
     * Pages of the column; pages filled through add hold bufferItemCount bytes, while the last may
     * be shorter after trimToSize or restore.
     */
    private byte[][] buffers;
    /**
     * Write cursor: the page receiving the next byte and the position within it.
     */
    private int currentBuffer;
    private int currentBufferPos;
    /**
     * Logical row count; it can be lower than the total page capacity, so scans bound themselves
     * by it.
     */
    private int size;
    /**
     * Shallow size of an instance, computed on the first sizeOf and then shared by all instances;
     * -1 means not yet computed.
     */
    private static long SHALLOW_SIZE_OF = -1L;

    public OlapFactBytePaginatedList(int bits) {
        super(bits);

        buffers = new byte[1][];
        buffers[0] = new byte[bufferItemCount];
        currentBuffer = 0;
        currentBufferPos = 0;
    }

    protected int getBufferItemCountBits(int bits) {
        return bits;
    }

    public int getBufferCount() {
        return buffers.length;
    }

    @Override
    public long sizeOf() {
        long size = -1L != SHALLOW_SIZE_OF ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

        // Adds the page-reference array, then each page at its real length, so a trimmed last page
        // counts only its kept bytes.
        size += CdRamUsageEstimator.shallowSizeOf(buffers);
        for (int ii = 0; ii < buffers.length; ii++) {
            size += CdRamUsageEstimator.sizeOf(buffers[ii]);
        }

        return size;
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

    @Override
    public byte getQuick(int offset) {
        // With bufferItemCountBits 4 and mask 15, offset 37 reads page 2, position 5.
        return buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask];
    }

    /**
     * Returns the bytes from startRowId up to, but not including, the next eos byte; when eos sits
     * at startRowId the result is empty.
     */
    @Override
    public byte[] getQuick(int startRowId, byte eos) {
        int endRowId = lookup(eos, startRowId);
        // lookup gives -1 when no eos follows or startRowId is out of range, which is below
        // startRowId and raises the error.
        if (endRowId < startRowId) {
            throw new CdProgrammingException("internal error: missing EOS marker [" + endRowId + "][" + startRowId //
                    + "] [" + getClass().getSimpleName() + "][" + bits + "][" + bufferItemCountBits + "]");
        }

        byte[] bytes = new byte[endRowId - startRowId];

        int startPageNb = startRowId >> bufferItemCountBits;
        int startPageOffset = startRowId & bufferItemCountMask;
        int endPageNb = endRowId >> bufferItemCountBits;
        int endPageOffset = endRowId & bufferItemCountMask;
        int bytesOffset = 0;

        // Copies in up to three segments: the tail of the start page, whole middle pages, then the
        // head of the end page. With 16-byte pages, start 14 and eos at 35, that is 2 bytes of
        // page 0, 16 of page 1 and 3 of page 2, 21 in all.
        bytesOffset += doGetQuick(bytes, bytesOffset, startPageNb, startPageOffset,
                startPageNb == endPageNb ? endPageOffset : bufferItemCount);

        for (int pageNb = startPageNb + 1; pageNb < endPageNb; pageNb++) {
            bytesOffset += doGetQuick(bytes, bytesOffset, pageNb, 0, bufferItemCount);
        }

        // When eos is at offset 0 of its page, none of that page belongs to the result, so it is
        // not read.
        if (endPageNb > startPageNb && endPageOffset != 0) {
            doGetQuick(bytes, bytesOffset, endPageNb, 0, endPageOffset);
        }

        return bytes;
    }

    /**
     * Copies page bytes [from, to) into bytes at bytesOffset and returns the count so the caller
     * can advance.
     */
    private int doGetQuick(byte[] bytes, int bytesOffset, int pageNb, int from, int to) {
        int len = to - from;
        System.arraycopy(buffers[pageNb], from, bytes, bytesOffset, len);
        return len;
    }

    @Override
    public void add(byte val) {
        // May append a page or re-grow a trimmed one before writing.
        ensureCapacity();
        buffers[currentBuffer][currentBufferPos++] = val;
        size++;
    }

    @Override
    public void add(byte[] values) {
        if (values.length == 0) {
            return;
        }

        // Each pass fills what the current page can take, then ensureCapacity opens a fresh page;
        // 40 bytes at cursor 10 with 16-byte pages are written as 6, 16, 16, then 2.
        for (int offset = 0; offset < values.length; ) {
            ensureCapacity();
            int written = write(values, offset);
            // A zero count would repeat forever, so it is turned into an error.
            if (written <= 0) {
                throw new RuntimeException("internal error: byte-list inconsistent processing");
            }

            offset += written;
        }

        // size grows once after all pages are written, so an error mid-loop leaves it unchanged.
        size += values.length;
    }

    /**
     * Write into current buffer, up to buffer capacity.
     *
     * @param values data to write
     * @param offset offset in data buffer
     * @return number of items written
     */
    private int write(byte[] values, int offset) {
        if (offset >= values.length) {
            return 0;
        }

        int availableWriteLen = bufferItemCount - currentBufferPos;
        if (availableWriteLen <= 0) {
            return 0;
        }

        int toWriteLen = values.length - offset;
        int canWriteLen;
        // Writes the smaller of what remains in values and what fits in the page.
        if (toWriteLen >= availableWriteLen) {
            canWriteLen = availableWriteLen;
        } else {
            canWriteLen = toWriteLen;
        }

        System.arraycopy(values, offset, buffers[currentBuffer], currentBufferPos, canWriteLen);
        currentBufferPos += canWriteLen;

        return canWriteLen;
    }

    /**
     * Three cases: room is left, so nothing changes; the page is full at bufferItemCount, so a
     * page is appended and the cursor moves to its start; or the page is shorter (from trimToSize
     * or restore), so it is copied into a full-size page and writing continues at the same
     * position.
     */
    private void ensureCapacity() {
        byte[] buffer = buffers[currentBuffer];
        if (currentBufferPos < buffer.length) {
            return;
        }

        if (buffer.length == bufferItemCount) {
            // The page array grows by one each time, copying only page references, not their
            // bytes.
            byte[][] newBuffers = new byte[buffers.length + 1][];
            System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
            newBuffers[buffers.length] = new byte[bufferItemCount];

            buffers = newBuffers;
            currentBuffer = buffers.length - 1;
            currentBufferPos = 0;
            return;
        }

        byte[] newBuffer = new byte[bufferItemCount];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffers[currentBuffer] = newBuffer;
    }

    @Override
    public void trimToSize() {
        // An empty current page after the first is dropped and the cursor moves to the end of the
        // previous page, so the next add goes through ensureCapacity.
        if (currentBufferPos == 0) {
            if (currentBuffer == 0) {
                return;
            }

            byte[][] newPages = new byte[buffers.length - 1][];
            System.arraycopy(buffers, 0, newPages, 0, newPages.length);
            buffers = newPages;

            currentBuffer = buffers.length - 1;
            currentBufferPos = buffers[currentBuffer].length;
            return;
        }

        // A partly used page is cut to exactly currentBufferPos bytes; a full one is kept as is.
        if (currentBufferPos < bufferItemCount) {
            byte[] newPage = new byte[currentBufferPos];
            System.arraycopy(buffers[currentBuffer], 0, newPage, 0, newPage.length);
            buffers[currentBuffer] = newPage;
        }
    }

    @Override
    public void setQuick(int offset, byte val) {
        // Overwrites an existing row; size and the cursor do not change.
        buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask] = val;
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        byte value = getQuick(rowId);
        aggregator.aggregate(value);
    }

    /**
     * Every rowId must lie in page buffer, since only its low bits index that page.
     */
    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        byte[] values = buffers[buffer];

        for (int row = 0; row < len; row++) {
            int rowId = rowIds[row];
            byte value = values[rowId & bufferItemCountMask];
            aggregator.aggregate(value);
        }
    }

    /**
     * startOffset and endOffset are positions within one page, end excluded.
     */
    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNumber, int startOffset, int endOffset) {
        byte[] page = buffers[pageNumber];
        for (int offset = startOffset; offset < endOffset; offset++) {
            byte value = page[offset];
            aggregator.aggregate(value);
        }
    }

    /**
     * Appends each stored byte, in row order and as a signed value, to the target list; this list
     * is unchanged.
     */
    public void copy(OlapFactDoublePaginatedList to) {
        if (isEmpty()) {
            return;
        }

        int row = 0;
        for (int bb = 0; bb < buffers.length; bb++) {
            byte[] buffer = buffers[bb];
            // row < size stops at the logical end, skipping unused bytes of the last page.
            for (int ii = 0; row < size && ii < buffer.length; row++, ii++) {
                to.add(buffer[ii]);
            }
        }
    }

    public void copy(OlapFactFloatPaginatedList to) {
        if (isEmpty()) {
            return;
        }

        int row = 0;
        for (int bb = 0; bb < buffers.length; bb++) {
            byte[] buffer = buffers[bb];
            for (int ii = 0; row < size && ii < buffer.length; row++, ii++) {
                to.add(buffer[ii]);
            }
        }
    }

    /**
     * Returns the first row at or after start holding lookupValue, or -1 when start is outside [0,
     * size) or no row matches.
     */
    @Override
    public int lookup(byte lookupValue, int start) {
        if (start < 0 || start >= size) {
            return -1;
        }

        int bufferStart = start >> bufferItemCountBits;
        int bufferStartOffset = start & bufferItemCountMask;
        int rowId = start;
        for (int idx = bufferStart; idx < buffers.length; idx++) {
            byte[] buffer = buffers[idx];
            // The size bound matters because unused page bytes are zero, so a search for 0 would
            // otherwise match padding.
            for (int pageIdx = bufferStartOffset; rowId < size && pageIdx < buffer.length; rowId++, pageIdx++) {
                byte value = buffer[pageIdx];
                if (lookupValue == value) {
                    return rowId;
                }
            }

            // Only the first page is entered mid-way; later pages are scanned from offset 0.
            bufferStartOffset = 0;
        }

        return -1;
    }

    /**
     * Appends bufferCount full pages of zeros, then trims; on an empty list, bufferCount 2 gives
     * two pages and size 2 * bufferItemCount.
     */
    @Override
    public void createZeroBuffers(int bufferCount) {
        byte[] values = new byte[bufferItemCount];

        for (int ii = 0; ii < bufferCount; ii++) {
            add(values);
        }

        trimToSize();
    }

    /**
     * Bulk read that must stay in one page, though it may end exactly on the boundary: with
     * 16-byte pages, start 8 and len 8 end at page 1 offset 0 and pass, while len 9 throws.
     */
    @Override
    public void getQuick(byte[] dest, int destPos, int startRowId, int len) {
        int endRowId = startRowId + len;
        int startPageNb = startRowId >> bufferItemCountBits;
        int endPageNb = endRowId >> bufferItemCountBits;
        int startPageOffset = startRowId & bufferItemCountMask;
        int endPageOffset = endRowId & bufferItemCountMask;

        if (startPageNb != endPageNb) {
            if (!((endPageNb - startPageNb == 1) && (endPageOffset == 0))) {
                throw new CdProgrammingException("internal error: unexpected len (crossing buffer boundary)");
            }
        }

        System.arraycopy(buffers[startPageNb], startPageOffset, dest, destPos, len);
    }

    /**
     * Bulk write with the same one-page rule as the bulk read; size and cursor are not changed.
     */
    @Override
    public void setQuick(int startRowId, byte[] values, int valuesPos, int valuesLen) {
        int endRowId = startRowId + valuesLen;
        int startPageNb = startRowId >> bufferItemCountBits;
        int endPageNb = endRowId >> bufferItemCountBits;
        int startPageOffset = startRowId & bufferItemCountMask;
        int endPageOffset = endRowId & bufferItemCountMask;

        if (startPageNb != endPageNb) {
            if (!((endPageNb - startPageNb == 1) && (endPageOffset == 0))) {
                throw new CdProgrammingException("internal error: unexpected len (crossing buffer boundary)");
            }
        }

        System.arraycopy(values, valuesPos, buffers[startPageNb], startPageOffset, valuesLen);
    }

    /**
     * Stream layout: cursor page, cursor position, size, page count (-1 for none), then for each
     * page its length (-1 for none) and bytes.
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
            // On cancel, writing stops at a page boundary, short of the declared page count.
            if (context.isCancelling()) {
                return;
            }

            byte[] buffer = buffers[bb];
            out.writeInt(buffer == null ? -1 : buffer.length);
            if (buffer == null) {
                continue;
            }

            out.writeBytes(buffer);
        }
    }

    /**
     * Reads fields in save's order; a trimmed last page comes back at its saved length and
     * ensureCapacity re-grows it on the next add.
     */
    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        currentBuffer = in.readInt();
        currentBufferPos = in.readInt();
        size = in.readInt();

        int bufferCount = in.readInt();
        if (bufferCount > -1) {
            buffers = new byte[bufferCount][];

            for (int bb = 0; bb < buffers.length; bb++) {
                // On cancel the remaining pages stay null while size and cursor already hold the
                // saved values.
                if (context.isCancelling()) {
                    return;
                }

                int bufferLen = in.readInt();
                if (bufferLen > -1) {
                    buffers[bb] = new byte[bufferLen];
                    in.readBytes(buffers[bb]);
                }
            }
        }
    }
}
