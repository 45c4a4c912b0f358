/*
 * Keeps a column of float facts in a list of pages and grows it by adding a page rather than
 * reallocating one large array. Every access splits a row id into a page index (the high bits) and
 * a slot within that page (the low bits). A cursor made of currentBuffer and currentBufferPos
 * marks where add writes next. setNew writes at any offset and widens or appends pages under a
 * lock, without moving the cursor or changing size. The constructors fill a new list from a list
 * of another element type through that list's copy method and then call trimToSize; save and
 * restore write and read the cursor, size and pages in one fixed order.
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
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatList;

import java.io.IOException;
import java.nio.FloatBuffer;

public class OlapFactFloatPaginatedList extends OlapFactBasePaginatedList<float[], FloatBuffer> implements IOlapFactFloatList {
    /**
     * Shallow size of one instance. It is computed on the first sizeOf call and cached in a static
     * field shared by every instance; -1 means it has not been computed yet.
     */
    private static long SHALLOW_SIZE_OF = -1;
    /**
     * Taken only by the page reallocations behind setNew; the add path through ensureCapacity runs
     * without it.
     */
    private final Object LOCK = new Object();
    /**
     * Pages of values. Pages created by growth hold bufferItemCount slots, while trimToSize can
     * leave the last page shorter.
     */
    private float[][] buffers = new float[1][];
    /**
     * Index of the page that receives the next add.
     */
    private int currentBuffer;
    /**
     * Slot in the current page that receives the next add. It equals that page's length once the
     * page is full.
     */
    private int currentBufferPos;
    /**
     * Counts rows appended by add or copied in by copy; setNew leaves it unchanged.
     */
    private int size;

    public OlapFactFloatPaginatedList(int bits) {
        super(bits);
        buffers[0] = new float[bufferItemCount];
        currentBuffer = 0;
        currentBufferPos = 0;
    }

    @Override
    protected int getBufferItemCountBits(int bits) {
        // Uses two fewer bits than given, e.g. bits 16 gives 14 slot bits, so a row id keeps its
        // low 14 bits as the slot and the rest as the page index.
        return bits - 2;
    }

    @Override
    public int getBufferCount() {
        return buffers.length;
    }

    @Override
    public long sizeOf() {
        // The shallow part is the same for every instance and is cached. The page array and each
        // page are measured again on every call because they grow.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += CdRamUsageEstimator.shallowSizeOf(buffers);
        for (int ii = 0; ii < buffers.length; ++ii) {
            size += CdRamUsageEstimator.sizeOf(buffers[ii]);
        }
        return size;
    }

    @Override
    public long sizeOfFiles() {
        // All values live on the heap, so no file space is counted.
        return 0;
    }

    public OlapFactFloatPaginatedList(OlapFactDoublePaginatedList from) {
        this(from.bits);
        from.copy(this);
        // The source's copy leaves the cursor after its last row. trimToSize then cuts the last
        // page down to the rows actually present.
        trimToSize();
    }

    public OlapFactFloatPaginatedList(OlapFactFloatPaginatedList from) {
        this(from.bits);
        from.copy(this);
        trimToSize();
    }

    public OlapFactFloatPaginatedList(OlapFactLongPaginatedList from) {
        this(from.bits);
        from.copy(this);
        trimToSize();
    }

    public OlapFactFloatPaginatedList(OlapFactIntPaginatedList from) {
        this(from.bits);
        from.copy(this);
        trimToSize();
    }

    public OlapFactFloatPaginatedList(OlapFactShortPaginatedList from) {
        this(from.bits);
        from.copy(this);
        trimToSize();
    }

    public OlapFactFloatPaginatedList(OlapFactBytePaginatedList from) {
        this(from.bits);
        from.copy(this);
        trimToSize();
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
    public float getQuick(int rowId) {
        // Example with 4 slot bits (mask 15): row 37 reads page 37 >> 4 = 2, slot 37 & 15 = 5.
        // Nothing is checked against size, so a row past size that still falls inside an allocated
        // page is read without error.
        return buffers[rowId >> bufferItemCountBits][rowId & bufferItemCountMask];
    }

    @Override
    public void add(float val) {
        // ensureCapacity must run first so the post-increment always writes into an existing slot.
        ensureCapacity();
        buffers[currentBuffer][currentBufferPos++] = val;
        ++size;
    }

    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ++ii) {
            // Each element is unboxed from Float, so an element of any other type fails with
            // ClassCastException.
            add((Float) values.get(ii));
        }
    }

    @Override
    public IOlapDoubleValueIterable getVector(int from, int to) {
        // The view reads through getQuick on each call, so it sees values written after it was
        // created. It widens each float to double and does not check positions against size.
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
        // Copies the values into a new boxed array of to - from entries, so later writes do not
        // alter the result.
        Float[] values = new Float[to - from];
        for (int ii = 0; ii < values.length; ++ii) {
            values[ii] = getQuick(from + ii);
        }
        return new CdComparableArray(values);
    }

    private void ensureCapacity() {
        float[] buffer = buffers[currentBuffer];
        // The current page still has a free slot, so nothing changes.
        if (currentBufferPos < buffer.length) {
            return;
        }
        // A full-size page that is full gets a new page appended after it, and the cursor moves to
        // slot 0 of that page. Only the outer array is copied; the existing pages are carried over
        // as they are.
        if (buffer.length == bufferItemCount) {
            float[][] newBuffers = new float[buffers.length + 1][];
            System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
            newBuffers[buffers.length] = new float[bufferItemCount];
            buffers = newBuffers;
            currentBuffer = buffers.length - 1;
            currentBufferPos = 0;
        } else {
            float[] newBuffer = new float[bufferItemCount];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffers[currentBuffer] = newBuffer;
        }
    }

    @Override
    public void trimToSize() {
        // A cursor at slot 0 means the last page is empty. With only one page, nothing is dropped.
        if (currentBufferPos == 0) {
            if (currentBuffer == 0) {
                return;
            }
            // Drops the empty trailing page and puts the cursor at the end of the previous page,
            // so the next add goes through ensureCapacity's growth path.
            float[][] newPages = new float[buffers.length - 1][];
            System.arraycopy(buffers, 0, newPages, 0, newPages.length);
            buffers = newPages;
            currentBuffer = buffers.length - 1;
            currentBufferPos = buffers[currentBuffer].length;
        } else if (currentBufferPos < bufferItemCount) {
            float[] newPage = new float[currentBufferPos];
            System.arraycopy(buffers[currentBuffer], 0, newPage, 0, newPage.length);
            buffers[currentBuffer] = newPage;
        }
    }

    @Override
    public void setQuick(int offset, float val) {
        // Uses the same page and slot split as getQuick. It can only write into allocated slots
        // and changes neither size nor the cursor.
        buffers[offset >> bufferItemCountBits][offset & bufferItemCountMask] = val;
    }

    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        // Only the low bits of each row id are used, so every rowId passed in must belong to page
        // buffer.
        float[] values = buffers[buffer];
        for (int row = 0; row < len; ++row) {
            int rowId = rowIds[row];
            float value = values[rowId & bufferItemCountMask];
            // Negative infinity is never passed to the aggregator, here or in aggregatePoint and
            // doAggregateRange.
            if (value != Float.NEGATIVE_INFINITY) {
                aggregator.aggregate(value);
            }
        }
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        float value = getQuick(rowId);
        if (value != Float.NEGATIVE_INFINITY) {
            aggregator.aggregate(value);
        }
    }

    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNumber, int startOffset, int endOffset) {
        // startOffset and endOffset are slots within page pageNumber; endOffset is exclusive.
        float[] page = buffers[pageNumber];
        for (int offset = startOffset; offset < endOffset; ++offset) {
            float value = page[offset];
            if (value != Float.NEGATIVE_INFINITY) {
                aggregator.aggregate(value);
            }
        }
    }

    public void copy(OlapFactFloatPaginatedList to) {
        if (isEmpty()) {
            return;
        }
        // Copies the whole page array, so the target's own initial page is discarded. The cursor is
        // placed right after the last row, so the next add continues where this list would.
        to.buffers = CdArrays.copy(buffers);
        to.currentBufferPos = currentBufferPos;
        to.currentBuffer = currentBuffer;
        to.size = size;
    }

    @Override
    public int lookup(float lookupValue, int start) {
        // A start outside 0..size-1 returns -1 without scanning, which covers every call on an
        // empty list.
        if (start < 0 || start >= size) {
            return -1;
        }
        // For example, with 4 slot bits a start of 37 begins at page 2, slot 5; each later page is
        // scanned from slot 0.
        int startIdx = start >> bufferItemCountBits;
        int startPageIdx = start & bufferItemCountMask;
        int rowId = start;
        for (int idx = startIdx; idx < buffers.length; ++idx) {
            float[] page = buffers[idx];
            int pageIdx = startPageIdx;
            // The size bound stops the scan at the last appended row, even though the last page
            // may have unused slots after it.
            while (rowId < size && pageIdx < page.length) {
                float value = page[pageIdx];
                // Float == is used, so NaN never matches and 0.0f matches -0.0f.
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
    public void setNew(int offset, float val) {
        // These locals shadow the cursor fields, which stay untouched, as does size.
        int currentBuffer = offset >> bufferItemCountBits;
        int currentBufferPos = offset & bufferItemCountMask;
        ensureCapacityMT(currentBuffer)[currentBufferPos] = val;
    }

    private float[] ensureCapacityMT(int currentBuffer) {
        // The first check runs without the lock, so writing into an existing full-size page takes
        // no lock. The expand methods check again once they hold the lock.
        if (currentBuffer >= buffers.length) {
            expandBuffersMT(currentBuffer);
        }
        float[] buffer = buffers[currentBuffer];
        if (buffer.length == bufferItemCount) {
            return buffer;
        }
        return expandBufferMT(currentBuffer);
    }

    private float[] expandBufferMT(int currentBuffer) {
        synchronized (LOCK) {
            float[] buffer = buffers[currentBuffer];
            // Checked again under the lock because another thread may have widened this page after
            // the unlocked check.
            if (buffer.length == bufferItemCount) {
                return buffer;
            }
            float[] newBuffer = new float[bufferItemCount];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffers[currentBuffer] = newBuffer;
            return newBuffer;
        }
    }

    private float[] expandBuffersMT(int currentBuffer) {
        synchronized (LOCK) {
            if (currentBuffer >= buffers.length) {
                // Grows the array to exactly currentBuffer + 1 pages and fills each new page at
                // full size. For example, with 3 pages, an offset in page 5 gives 6 pages, and
                // pages 3 to 5 are new.
                float[][] newBuffers = new float[currentBuffer + 1][];
                System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
                for (int i = buffers.length; i < newBuffers.length; ++i) {
                    newBuffers[i] = new float[bufferItemCount];
                }
                buffers = newBuffers;
            }
            return buffers[currentBuffer];
        }
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // restore reads these values back in this exact order, so the two methods must change
        // together.
        out.writeInt(currentBuffer);
        out.writeInt(currentBufferPos);
        out.writeInt(size);

        // -1 marks a null page array here, and a null page inside the loop below.
        out.writeInt(buffers == null ? -1 : buffers.length);
        if (buffers != null) {
            for (int bb = 0; bb < buffers.length; ++bb) {
                // On cancel the method returns at once and leaves a partial stream.
                if (context.isCancelling()) {
                    return;
                }
                float[] buffer = buffers[bb];
                out.writeInt(buffer == null ? -1 : buffer.length);
                if (buffer != null) {
                    out.writeFloats(buffer);
                }
            }
        }
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Reads the values in save's order. Nothing checks that size or the cursor agree with the
        // page lengths that are read.
        currentBuffer = in.readInt();
        currentBufferPos = in.readInt();
        size = in.readInt();

        int bufferCount = in.readInt();
        // A count of -1 keeps the pages already held.
        if (bufferCount > -1) {
            buffers = new float[bufferCount][];
            for (int bb = 0; bb < buffers.length; ++bb) {
                // On cancel the method returns, and the pages not yet read stay null.
                if (context.isCancelling()) {
                    return;
                }
                int bufferLen = in.readInt();
                if (bufferLen > -1) {
                    buffers[bb] = new float[bufferLen];
                    in.readFloats(buffers[bb]);
                }
            }
        }
    }
}
