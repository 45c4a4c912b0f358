/*
 * Packs byte arrays into a list of pages and returns an int handle that holds the page number in
 * its low bits and the start offset in its high bits. add appends each array to the last page if
 * it fits there. Otherwise it uses the first page that has room or can grow to the default size,
 * and failing that it opens a new page. currentPos tracks each page's fill level, in parallel with
 * bytes. trimAndFreeze shrinks the pages and clears currentPos, after which add throws
 * ReadOnlyBufferException.
 */
package rallemex.common.utils;

import rallemex.common.system.CdRamUsageEstimator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.List;

public class CdPaginatedByteArrayContainer {
    protected static final long SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(new CdPaginatedByteArrayContainer(15));
    private static final long I_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(Integer.valueOf(42));

    private static final int TRIM_ARRAY_MIN_BYTES = 16;

    protected final int pageBitPos;
    protected final ArrayList<byte[]> bytes;
    protected final ArrayList<Integer> currentPos;

    public CdPaginatedByteArrayContainer(int pageSizePos) {
        this.bytes = new ArrayList<>();
        this.currentPos = new ArrayList<>();
        // Example: a pageSizePos of 15 gives a pageBitPos of 17. That allows up to 131072 pages
        // and a default page size of 32768 bytes, with offsets stored in the top 15 bits of the
        // handle.
        this.pageBitPos = 32 - pageSizePos;
    }

    private int getPageBitPos() {
        return pageBitPos;
    }

    private int getPageMask() {
        return (1 << (pageBitPos)) - 1;
    }

    private int getMaxNumberPages() {
        return getPageMask() + 1;
    }

    private int getDefaultPageSize() {
        final int pageSizePos = 32 - pageBitPos;
        return 1 << pageSizePos;
    }


    public long sizeOf() {
        long size = SHALLOW_SIZE_OF;
        size += CdRamUsageEstimator.shallowSizeOfEx(bytes);
        for (byte[] bits : bytes) {
            size += CdRamUsageEstimator.sizeOf(bits);
        }

        size += CdRamUsageEstimator.shallowSizeOfEx(currentPos);
        // Counts one boxed Integer per fill level, using the measured cost of a sample Integer.
        size += currentPos.size() * I_SHALLOW_SIZE_OF;

        return size;
    }

    public void trimAndFreeze() {
        // An empty currentPos doubles as the frozen marker, so a second call, or a call on a
        // container that never received data, returns at once.
        if (currentPos.isEmpty()) {
            return; // already trimmed
        }

        trim();

        currentPos.clear();
    }

    public void trim() {
        for (int i = 0; i < bytes.size(); i++) {
            byte[] array = bytes.get(i);
            Integer size = currentPos.get(i);
            // A page is shrunk to its fill level only when more than TRIM_ARRAY_MIN_BYTES of it
            // are unused.
            if (size + TRIM_ARRAY_MIN_BYTES < array.length) {
                bytes.set(i, CdArrayUtils.trimToSize(array, size));
            }
        }
        bytes.trimToSize();
        currentPos.trimToSize();
    }

    public int size() {
        return bytes.size();
    }

    public List<byte[]> getBytes() {
        return bytes;
    }

    public ByteBuffer get(int magicNumber) {
        int page = getPage(magicNumber);
        int posInPage = getPosInPage(magicNumber);
        final byte[] array = bytes.get(page);
        // the entry starts with its size as a little-endian unsigned short
        final int size = (char) (((array[posInPage] & 0xFF) | (((array[posInPage + 1]) & 0xFF) << 8)));
        // The view starts at the two length bytes themselves and spans size bytes, so the stored
        // length includes those two bytes; slice makes position 0 the start of the entry.
        ByteBuffer buffer = ByteBuffer.wrap(array, posInPage, size).slice();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    public int add(byte[] serialize) throws CdPaginatedByteArrayContainerOverflow {
        // The two lists differ in size once trimAndFreeze has cleared currentPos, so adding to a
        // frozen container is refused.
        if (currentPos.size() != bytes.size())
            throw new ReadOnlyBufferException();

        int arraySize = serialize.length;

        int page = getPageForArray(arraySize);
        int posInPage = currentPos.get(page);
        // The array is copied as is, so get can read it back only if its first two bytes already
        // hold its length.
        System.arraycopy(serialize, 0, bytes.get(page), posInPage, arraySize);

        currentPos.set(page, posInPage + arraySize);

        return buildMagicNumber(page, posInPage);
    }

    private int getPageForArray(int arraySize) throws CdPaginatedByteArrayContainerOverflow {
        if (currentPos.isEmpty()) {
            return newPageFor(arraySize);
        }

        Integer pos = currentPos.getLast();
        int lastPageSize = bytes.getLast().length;

        // If the array does not fit after the last page's fill level, every page is searched from
        // the first.
        if (pos + arraySize > lastPageSize) {
            return newPageFor(arraySize);
        }

        return currentPos.size() - 1;
    }

    private int newPageFor(int arraySize) throws CdPaginatedByteArrayContainerOverflow {

        final int defaultPageSize = getDefaultPageSize();

        for (int i = 0; i < currentPos.size(); i++) {

            byte[] currentBytes = bytes.get(i);
            final int pageSizeInBytes = currentBytes.length;
            final int expectedSize = currentPos.get(i) + arraySize;

            // Example with a default size of 32768: a 20000-byte page holding 19990 bytes cannot
            // take 100 more in place, but 20090 plus 16 fits the default size, so it is copied
            // into a 32768-byte array.
            if (expectedSize <= pageSizeInBytes) {
                return i;
            }

            if (expectedSize + TRIM_ARRAY_MIN_BYTES <= defaultPageSize) {
                // grow the size of the page, expanding it!
                byte[] ar = new byte[defaultPageSize];
                System.arraycopy(currentBytes, 0, ar, 0, currentBytes.length);
                bytes.set(i, ar);
                return i;
            }
        }

        // Page numbers must fit in the low pageBitPos bits of the handle.
        if (bytes.size() >= getMaxNumberPages()) {
            throw new CdPaginatedByteArrayContainerOverflow(getErrorInfo() + "too many pages [" + bytes.size() + " >= " +
                    getMaxNumberPages() + "]");
        }

        // An array larger than the default page size gets a page of exactly its own size.
        final int newArraySize = Math.max(arraySize, defaultPageSize);
        bytes.add(new byte[newArraySize]);
        currentPos.add(0);
        return currentPos.size() - 1;
    }

    protected String getErrorInfo() {
        return "[containers] ";
    }

    public int getPage(int magicNumber) {
        return magicNumber & getPageMask();
    }

    public int getPosInPage(int magicNumber) {
        return magicNumber >>> getPageBitPos();
    }

    public int buildMagicNumber(int page, int posInPage) {
        return page + (posInPage << getPageBitPos());
    }
}
