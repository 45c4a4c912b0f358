/*
 * A growable int list split into pages: _data holds the page arrays, _pos the used count of each
 * page, and _startPos the list index of each page's first entry. Reads find the page by binary
 * search over _startPos. Appends go to the last page, while inserts shift the rest of one page and
 * add one to the start of every later page. A page that would outgrow the maximum size is split by
 * addPage into default_multiplier pages, and the page holding the target is then looked up again.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;

import java.util.Arrays;

public class CdPaginatedIntList {
    private static final int DEFAULT_CAPACITY = 64;
    private static final int DEFAULT_MAX_ARRAY_SIZE = 32 * 1024;
    private static final int DEFAULT_MULTIPLIER = 2;
    private static long SHALLOW_SIZE_OF = -1;
    private final int default_max_array_size;
    private final int default_multiplier;
    protected int[][] _data;
    protected int[] _startPos;
    protected int[] _pos;
    protected int _size;

    /**
     * Default CdPaginatedIntList with 64 nodes in the first page, max 32 K per page.
     */
    public CdPaginatedIntList() {
        this(DEFAULT_MAX_ARRAY_SIZE, DEFAULT_MULTIPLIER);
    }

    /**
     * @param default_max_array_size maximum page size
     * @param default_multiplier     number of pages a full page is split into, at least 2
     */
    public CdPaginatedIntList(int default_max_array_size, int default_multiplier) {
        _data = new int[1][];
        // The first page starts small and grows by doubling up to the maximum page size.
        _data[0] = new int[Math.min(DEFAULT_CAPACITY, default_max_array_size)];
        _startPos = new int[1];
        _pos = new int[1];
        this.default_max_array_size = default_max_array_size;
        this.default_multiplier = default_multiplier;

        // With a multiplier of 1, addPage would create no new page to split into.
        if (this.default_multiplier < 2) {
            throw new CdShouldNotBeHereProgrammingException("Algo will not work");
        }
    }

    public CdPaginatedIntList(Integer[] values) {
        // Pages hold between 64 and 32 K entries: 40000 values give a page size of 32768 and 2
        // pages, while 100 values give one page.
        final int pageSize = (Math.max(DEFAULT_CAPACITY, Math.min(values.length, DEFAULT_MAX_ARRAY_SIZE)));
        final int numberOfPages = Math.max(1, values.length / pageSize + ((values.length % pageSize) == 0 ? 0 : 1));
        _data = new int[numberOfPages][];
        _startPos = new int[numberOfPages];
        _pos = new int[numberOfPages];
        int index = 0;
        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) {
            // The last page gets spare room: at least 64 slots, otherwise twice the highest power
            // of two in what remains. So 7232 remaining values get an 8192-slot page, and an empty
            // input still gets 64.
            int[] page = this._data[pageIdx] = new int[(pageIdx == numberOfPages - 1) ? Math.max(DEFAULT_CAPACITY, Integer.highestOneBit(values.length - index) << 1) : pageSize];
            this._startPos[pageIdx] = index;

            int posPage;
            for (posPage = 0; posPage < pageSize && index < values.length; posPage++, index++) {
                // Each Integer is unboxed here, so a null element throws NullPointerException.
                page[posPage] = values[index];
            }
            this._pos[pageIdx] = posPage;
        }
        _size = values.length;
        this.default_max_array_size = DEFAULT_MAX_ARRAY_SIZE;
        this.default_multiplier = DEFAULT_MULTIPLIER;
    }

    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        if (_data != null) {
            size += CdRamUsageEstimator.shallowSizeOf(_data);
            for (int[] data : _data) {
                if (data != null) {
                    size += CdRamUsageEstimator.sizeOf(data);
                }
            }
        }
        if (_startPos != null) {
            size += CdRamUsageEstimator.sizeOf(_startPos);
        }
        if (_pos != null) {
            size += CdRamUsageEstimator.sizeOf(_pos);
        }
        return size;
    }

    public void insert(int offset, int value) {
        // Inserting at offset size is an append; any larger offset throws.
        if (offset >= _size) {
            if (offset == _size) {
                add(value);
            } else {
                throw new RuntimeException();
            }
        } else {
            int page = getPage(offset);
            // Making room may split the page, so the page index is taken from ensureCapacity,
            // which looks up the page holding offset again.
            page = ensureCapacity(page, _pos[page] + 1, offset);
            int arraySize = _pos[page];
            final int[] hitArray = _data[page];
            final int offsetInArray = offset - _startPos[page];
            System.arraycopy(hitArray, offsetInArray, hitArray, offsetInArray + 1, arraySize - offsetInArray);
            hitArray[offsetInArray] = value;
            _pos[page] = arraySize + 1;
            _size++;
            for (int i = page + 1; i < _data.length; i++) {
                _startPos[i] = _startPos[i] + 1;
            }
        }
    }

    /**
     * Binary search for the last page whose start is at or before offset. With starts 0, 100 and
     * 200, offset 150 gives page 1, and offset 100 also gives page 1, so an index on a boundary
     * belongs to the later page.
     */
    private int getPage(final int offset) {
        int low = 0;
        int high = _startPos.length - 1;
        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final long midVal = _startPos[mid];
            if (midVal < offset) {
                low = mid + 1;
            } else if (midVal <= offset) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return low - 1;
    }

    protected void insertInternal(int page, int offsetInArray, int value) {
        // An insert at the very start of any page but the first is appended to the end of the
        // previous page instead.
        if (page != 0 && offsetInArray == 0) {
            page--;
            offsetInArray = _pos[page];
        }
        int pageOffset = ensureCapacityAndGetOffset(page, _pos[page] + 1);
        if (pageOffset >= 0) {
            // After a split, pageOffset is the old page's start. Looking up the entry just before
            // the target keeps an insert on the new boundary at the end of the first piece;
            // offsetInArray is then rebased to that page's start.
            page = getPage(pageOffset + Math.max(0, offsetInArray - 1));
            offsetInArray = pageOffset + offsetInArray - _startPos[page];
        }
        final int pageSize = _pos[page];
        final int[] hitArray = _data[page];
        System.arraycopy(hitArray, offsetInArray, hitArray, offsetInArray + 1, pageSize - offsetInArray);
        hitArray[offsetInArray] = value;
        _pos[page] = pageSize + 1;
        _size++;
        for (int i = page + 1; i < _pos.length; i++) {
            _startPos[i]++;
        }
    }

    protected boolean hasSinglePage() {
        return _pos.length == 1;
    }

    protected final int getLastPage() {
        return _pos.length - 1;
    }

    public boolean add(int val) {
        // Makes room in the last page, by growing or splitting it, before writing at its used
        // count.
        ensureCapacity();
        int page = _data.length - 1;
        _data[page][_pos[page]] = val;
        this._size++;
        _pos[page]++;
        return true;
    }

    public int getInt(int offset) {
        int page = getPage(offset);
        return _data[page][offset - _startPos[page]];
    }

    public int size() {
        return this._size;
    }

    public void trimToSize() {
        for (int i = 0; i < _data.length; i++) {
            int[] d = _data[i];
            int actualSize = _pos[i];
            // Each page is cut to its used length; a later insert into it grows it again by
            // doubling.
            if (d.length > actualSize) {
                int[] temp = new int[actualSize];
                System.arraycopy(d, 0, temp, 0, actualSize);
                _data[i] = temp;
            }
        }
    }

    private void ensureCapacity() {
        ensureCapacity(_data.length - 1, _pos[_data.length - 1] + 1, 0);
    }

    /**
     * Returns -1 when the page only had to grow or already had room, and the page's old start
     * index when it had to be split.
     */
    private int ensureCapacityAndGetOffset(final int page, final int capacity) {
        final int[] _array = _data[page];
        if (capacity > _array.length) {
            if (capacity > default_max_array_size) {
                int index = _startPos[page];
                addPage(page);
                return index;
            }
            // Doubles the page, or grows it to the requested capacity if that is larger, but never
            // past the maximum page size.
            final int newCap = Math.min(default_max_array_size, Math.max(_array.length << 1, capacity));
            final int[] tmp = new int[newCap];
            System.arraycopy(_array, 0, tmp, 0, _array.length);
            _data[page] = tmp;
        }
        return -1;
    }

    private int ensureCapacity(int page, final int capacity, final int offset) {
        final int[] _array = _data[page];
        if (capacity > _array.length) {
            if (capacity > default_max_array_size) {
                addPage(page);
                return getPage(offset);
            }
            final int newCap = Math.min(default_max_array_size, Math.max(_array.length << 1, capacity));
            final int[] tmp = new int[newCap];
            System.arraycopy(_array, 0, tmp, 0, _array.length);
            _data[page] = tmp;
        }
        return page;
    }

    private void addPage(int page) {
        // The full page stays in place as the first piece, and default_multiplier - 1 new pages
        // are inserted after it, moving later pages along.
        int newPages = default_multiplier - 1;
        int numPages = _data.length + newPages;
        int[][] ndata = new int[numPages][];
        int[] nstartPos = new int[numPages];
        int[] npos = new int[numPages];
        System.arraycopy(_data, 0, ndata, 0, page);
        System.arraycopy(_startPos, 0, nstartPos, 0, page);
        System.arraycopy(_pos, 0, npos, 0, page);

        int start = page + 1;
        int nstart = start + newPages;
        int end = _data.length - start;
        System.arraycopy(_data, start, ndata, nstart, end);
        System.arraycopy(_startPos, start, nstartPos, nstart, end);
        System.arraycopy(_pos, start, npos, nstart, end);
        start = 0;
        int sourceSize = _pos[page];
        // Each piece takes 1 + size / multiplier entries and the last takes what is left, so a
        // full 32768-entry page split in two gives 16385 and 16383.
        int sourceBlockSize = 1 + sourceSize / (newPages + 1);
        int startPos = _startPos[page];

        for (int i = page; i < page + newPages + 1; i++) {
            int size = Math.min(sourceBlockSize, sourceSize);
            if (i == page) {
                ndata[i] = _data[page];
            } else {
                // New pieces are allocated at the full maximum size, so they can take inserts
                // without reallocating.
                ndata[i] = new int[default_max_array_size];
                System.arraycopy(_data[page], start, ndata[i], 0, Math.min(default_max_array_size, size));
            }
            npos[i] = size;
            nstartPos[i] = startPos;
            startPos += size;
            start += size;
            sourceSize -= size;
        }
        // Clears the entries that were copied out of the first piece, beyond its new used count.
        Arrays.fill(_data[page], sourceBlockSize, _pos[page], 0);
        // The pieces together must account for every entry of the split page.
        if (sourceSize != 0) {
            throw new RuntimeException();
        }
        _data = ndata;
        _pos = npos;
        _startPos = nstartPos;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
