/*
 * Keeps a list in a row of pages: _data holds one Object array per page, _pos the used slot count
 * of each page, and _startPos the list index of each page's first element. get() finds a page by
 * binary search over _startPos and then indexes into it. Writes go through append() at the end or
 * insertInternal() at a position, and both first call ensureCapacity(), which grows a page by
 * doubling up to default_max_array_size or, past that limit, splits it with addPage(). The sorted
 * subclass relies on insertInternal() to keep order while pages split.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CdPaginatedList<T> implements List<T> {

    private static final int DEFAULT_CAPACITY        = 64;

    /**
     * Upper bound on slots per page (2048 by default); a page that needs more is split into
     * several pages instead of grown.
     */
    protected static final int DEFAULT_MAX_ARRAY_SIZE = 1024 * 2;
    protected static final int DEFAULT_MULTIPLIER = 2;

    /**
     * Page size limit for this instance; it also caps the first page, so a limit below 64 gives a
     * smaller first page.
     */
    private final int default_max_array_size;
    /**
     * Number of pages a full page is split into; with 2, each split adds exactly one page.
     */
    final int default_multiplier;

    /**
     * Internal storage.
     */
    protected Object[][] _data;

    /**
     * Tells the start offset of current page.
     */
    protected int[] _startPos;

    /**
     * Tells number of elements in each page.
     */
    protected int[] _pos;

    /**
     * Number of elements in list.
     */
    protected long  _size;

    public CdPaginatedList() {
        this(DEFAULT_MAX_ARRAY_SIZE, DEFAULT_MULTIPLIER);
    }

    public CdPaginatedList(int default_max_array_size) {
        this(default_max_array_size, DEFAULT_MULTIPLIER);
    }

    /**
     * A multiplier below 2 is rejected because addPage() creates default_multiplier - 1 new pages,
     * and zero new pages would leave a full page just as full.
     */
    public CdPaginatedList(int default_max_array_size, int default_multiplier) {
        this.default_max_array_size = default_max_array_size;
        this.default_multiplier = default_multiplier;
        init();
        if (this.default_multiplier < 2) {
            throw new CdShouldNotBeHereProgrammingException("Algo will not work");
        }
    }

    /**
     * Starts over with one empty page of at most 64 slots, which grows by doubling up to
     * default_max_array_size. clear() also uses this, so it drops every page instead of nulling
     * the elements.
     */
    private void init() {
        _data = new Object[1][];
        _data [0] = new Object[Math.min(DEFAULT_CAPACITY, default_max_array_size)];
        _startPos = new int[1];
        _pos = new int[1];
        _size = 0;
    }

    @Override
    public boolean add(T t) {
        return append(t);
    }

    /**
     * ensureCapacity() either grows the last page or splits it; after a split the last page is the
     * tail part with free slots. _startPos needs no update since no page follows the one written.
     */
    protected boolean append(final T val) {
        ensureCapacity();

        final int page = getLastPage();

        _data[page][_pos[page]] = val;

        _size++;

        _pos[page]++;

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(final int offset) {
        // Example with page starts [0, 1025]: offset 1500 maps to page 1 and slot 1500 - 1025 =
        // 475.
        final int page = getPage(offset);
        return (T) _data[page][offset - _startPos[page]];
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public T last() {
        if (_size == 0) {
            return null;
        }
        int lastPage = getLastPage();
        return (T) _data[lastPage][_pos[lastPage] - 1];
    }

    public boolean removeLastItem() {
        if (_size == 0) {
            return false;
        }

        int lastPage = getLastPage();

        int pos = _pos[lastPage] - 1;
        _pos[lastPage] = pos;
        _data[lastPage][pos] = null;

        _size--;

        // Remove page when size becomes 0
        if (pos == 0 && lastPage != 0) {
            // Only _pos is shortened, and getLastPage() reads _pos.length, so later appends and
            // last() treat the previous page as the end of the list.
            int[] npos = new int[lastPage];
            System.arraycopy(_pos, 0, npos, 0, lastPage);
            _pos = npos;
        }
        return true;
    }

    @Override
    public void clear() {
        init();
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Returns true if any add() reported a change; the add() of this class and of the sorted
        // subclass both always return true.
        boolean ret = false;
        for (T item : c) {
            ret |= add(item);
        }
        return ret;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        return false;
    }

    @Override
    public int size() {
        // Narrows the long count to int; the sorted subclass offers getLongSize() for the full
        // value.
        return (int) _size;
    }

    @Override
    public boolean isEmpty() {
        return _size == 0;
    }

    @Override
    public boolean contains(final Object o) {
        return false;
    }

    protected boolean hasSinglePage() {
        return _pos.length == 1;
    }

    protected final int getLastPage() {
        return _pos.length - 1;
    }

    /**
     * Inserts value at slot offsetInArray of page, shifts the rest of that page right by one and
     * moves the start of every later page up by one. Callers pass a slot found by searching that
     * page, from 0 up to the page's used count.
     */
    protected void insertInternal(int page, int offsetInArray, final T value) {

        // An insert at the start of a page goes to the end of the previous page
        if (page != 0) {
            if (offsetInArray == 0) {
                // Same list position, earlier page: page 1, slot 0 becomes page 0, slot _pos[0].
                offsetInArray = _pos[--page];
            }
        }

        // A non-negative result means the page was split and is the list index of its first
        // element; the target slot is then mapped onto whichever part now holds it.
        int pageOffset = ensureCapacity(page, _pos[page] + 1);
        // Page has added, page offset relative to page data
        if (0 <= pageOffset) {
            // -1 because old items should be added in this page
            page = getPage(pageOffset + Math.max(0, offsetInArray - 1));
            // Example with default sizes: a full page starting at 0 splits into 1025 and 1023
            // items, so slot 1500 goes through getPage(1499) to page 1 and slot 475. Searching one
            // slot earlier sends the boundary slot 1025 to the end of page 0 instead of the start
            // of page 1.
            offsetInArray = pageOffset + offsetInArray - _startPos[page];
        }

        // Shift over
        final int pageSize = _pos[page];
        final Object[] hitArray = _data[page];

        // Shift
        System.arraycopy(hitArray, offsetInArray, hitArray, offsetInArray + 1, pageSize - offsetInArray);

        // Insert
        hitArray[offsetInArray] = value;

        _pos[page] = pageSize + 1;
        _size++;

        // Push start offset of pages by one, we just added an item
        for (int i = page + 1; i < _pos.length; i++) {
            // Without this step get() and getPage() would be off by one for every element after
            // the insert.
            _startPos[i]++;
        }

    }

    /**
     * Return page in which the given item should occur.
     *
     * @param offset
     * @return page for given offset
     */
    protected int getPage(int offset) {
        // Look for first page who starts with this offset
        int low = 0;
        int high = getLastPage();

        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midVal = _startPos[mid];

            if (midVal < offset) {
                low = mid + 1;
            } else if (midVal > offset) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // On a miss low is the first page starting after offset, so low - 1 is the last page
        // starting before it; starts [0, 1025] with offset 1024 give page 0.
        return low - 1;
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        // Walks the pages in order from page 0 and never changes the list; remove() is refused.
        return new Iterator<T>() {
            int page = 0;
            // hasNext() advances the cursor once per element, and next() calls it when needed
            // before it hands out that element.
            int posInPage = -1;
            // Turns false for good once the cursor runs past the last page.
            boolean hasNext = true;
            // Set when hasNext() has already moved the cursor onto an element not yet returned, so
            // calling hasNext() twice does not skip an element.
            boolean advanced = false;

            @Override
            public boolean hasNext() {
                if (!hasNext) {
                    return false;
                }

                if (advanced) {
                    return true;
                }
                advanced = true;

                posInPage++;
                // Loops instead of stepping once so that pages holding no elements are passed
                // over.
                while (posInPage >= _pos[page]) {
                    page++;
                    if (page >= _pos.length) {
                        hasNext = false;
                        break;
                    }
                    posInPage = 0;
                }

                return hasNext;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                advanced = false;
                return (T) _data[page][posInPage];
            }

            @Override
            public void remove() {
                throw new CdShouldNotBeHereProgrammingException();
            }
        };
    }

    /**
     * Shrinks every page array to its used length; a later write to a page regrows it through
     * ensureCapacity(), to at least twice its length.
     */
    public void trimToSize() {
        for (int i = 0; i < _pos.length; i++) {
            final Object[] d = _data[i];
            final int actualSize = _pos[i];

            if (d.length > actualSize) {
                Object[] temp = new Object[actualSize];

                System.arraycopy(d, 0, temp, 0, actualSize);

                _data[i] = temp;
            }
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        // Answers through contains(), so the result depends on the subclass's contains(); an empty
        // collection gives true.
        for (Object item : c) {
            if (!contains(item)) return false;
        }
        return true;
    }

    private void ensureCapacity() {
        final int page = getLastPage();
        ensureCapacity(page, _pos[page] + 1);
    }

    /**
     * Returns -1 when page already had room or was grown in place, or the list index of page's
     * first element when addPage() split it; insertInternal() uses that index to find where its
     * slot moved.
     */
    private int ensureCapacity(final int page, final int capacity) {
        final Object[] _array = _data[page];

        if (capacity > _array.length) {

            if (capacity > default_max_array_size) {
                // New page needed, grow the data for page and return position where it should be added
                int index = _startPos[page];
                addPage(page);
                return index;
            }
            else {
                // Doubles but never past the limit: with 2048, lengths go 64, 128, ... 2048.
                // Taking the max with capacity covers a page trimmed to length 0, where doubling
                // would stay 0.
                int newCap = Math.min(default_max_array_size, Math.max(_array.length << 1, capacity));
                final Object[] tmp = new Object[newCap];

                System.arraycopy(_array, 0, tmp, 0, _array.length);
                _data[page] = tmp;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the three bookkeeping arrays with default_multiplier - 1 extra entries right after
     * page, copies the pages before and after it into place, then deals the page's items out in
     * consecutive blocks. The original page array keeps the first block; each new page gets a
     * fresh array of full size.
     */
    protected void addPage(final int page) {
        int newPages = this.default_multiplier - 1;

        // Make space for new page
        int numPages = _pos.length + newPages;

        Object[][] ndata = new Object[numPages][];
        int[] nstartPos = new int[numPages];
        int[] npos = new int[numPages];

        System.arraycopy(_data, 0, ndata, 0, page);
        System.arraycopy(_startPos, 0, nstartPos, 0, page);
        System.arraycopy(_pos, 0, npos, 0, page);

        int start = page + 1;
        int nstart = start + newPages;
        int end = _pos.length - start;
        System.arraycopy(_data, start, ndata, nstart, end);
        System.arraycopy(_startPos, start, nstartPos, nstart, end);
        System.arraycopy(_pos, start, npos, nstart, end);

        // Split the items of the current page across it and the new pages
        start = 0;
        int sourceSize = _pos[page];
        // Example with multiplier 2 and 2048 items: blocks of 1025 and 1023 starting at list index
        // s and s + 1025. The + 1 makes the blocks cover every item when the division rounds down;
        // with multiplier 3 they are 683, 683 and 682.
        int sourceBlockSize = 1 + sourceSize / (newPages + 1);
        int startPos = _startPos[page];

        for (int i = page; i < page + newPages + 1; i++) {
            int size = Math.min(sourceBlockSize, sourceSize);

            if (i == page) {
                ndata[i] = _data[page];
            } else {
                ndata[i] = new Object[default_max_array_size];
                System.arraycopy(_data[page], start, ndata[i], 0, Math.min(default_max_array_size, size));
            }

            npos[i] = size;
            nstartPos[i] = startPos;
            startPos += size;
            start += size;
            sourceSize -= size;
        }

        // Overwrites the original page's slots whose items now live in the new pages, so it no
        // longer references them.
        Arrays.fill(_data[page], sourceBlockSize, _pos[page], 0);


        // Every item must have been dealt into some block.
        if (sourceSize != 0) throw new RuntimeException();

        // The new arrays replace the old ones only after the split is complete.
        _data = ndata;
        _pos = npos;
        _startPos = nstartPos;
    }

    @Override
    public boolean remove(Object o) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @NotNull
    @Override
    public Object[] toArray() {
        // Copies by calling get() for each index, so every element costs one page search.
        Object[] asArray = new Object[size()];
        for (int ii = 0; ii < size(); ii++) {
            asArray[ii] = get(ii);
        }
        return asArray;
    }

    @NotNull
    @Override
    public <T1> T1[] toArray(@NotNull T1[] a) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public T set(int index, T element) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void add(int index, T element) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public T remove(int index) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public int indexOf(Object o) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public int lastIndexOf(Object o) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @NotNull
    @Override
    public ListIterator<T> listIterator(int index) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @NotNull
    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        // Returns a copy in a new ArrayList, not a view, so later changes to either list don't
        // show in the other.
        CdCollections.subListRangeCheck(fromIndex, toIndex, size());
        List<T> subList = new ArrayList<T>(toIndex - fromIndex);
        for (int i = fromIndex; i < toIndex; i++) {
            subList.add(this.get(i));
        }
        return subList;
    }

    @NotNull
    @Override
    public ListIterator<T> listIterator() {
        throw new CdShouldNotBeHereProgrammingException();
    }
}
