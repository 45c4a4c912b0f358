package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.RandomAccess;

/**
 * Keeps elements in comparator order on top of the paged storage. add() and addIfMissing() pick a
 * page with binarySearchPage(), then a slot in it with Arrays.binarySearch, and pass both to
 * insertInternal(); lookups use the same two steps. An element comparing equal to stored ones goes
 * after them, and the first element of an empty list goes through append() since there is nothing
 * to search.
 */
public class CdPaginatedSortedList<T> extends CdPaginatedList<T> implements CdISortedList<T>, RandomAccess {

    private final Comparator comparator;
    /**
     * Shallow size of one instance, measured on the first shallowSizeOf() call; -1 means not yet
     * measured. Being static, it is shared by every instance.
     */
    private static long SHALLOW_SIZE_OF = -1;

    public CdPaginatedSortedList() {
        this(Comparator.naturalOrder(), DEFAULT_MAX_ARRAY_SIZE);
    }

    public CdPaginatedSortedList(Comparator<T> comparator) {
        this(comparator, DEFAULT_MAX_ARRAY_SIZE);
    }

    public CdPaginatedSortedList(int default_max_array_size) {
        this(Comparator.naturalOrder(), default_max_array_size);
    }

    /**
     * Raw comparator so the constructors can pass Comparator.naturalOrder(); with that comparator
     * the elements must be Comparable.
     */
    protected CdPaginatedSortedList(Comparator comparator, int default_max_array_size) {
        super(default_max_array_size, DEFAULT_MULTIPLIER);
        this.comparator = comparator;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(final T item) {
        if (_size == 0) {
            append(item);
            return true;
        }

        // binarySearchPage() reads each page's first and last element; with one page the answer is
        // page 0 anyway.
        int page = hasSinglePage() ? 0 : binarySearchPage(item, comparator);

        final int pageSize = _pos[page];
        Object[] pageArray = _data[page];

        int pagePos = Arrays.binarySearch(pageArray, 0, pageSize, item, comparator);

        if (pagePos >= 0) {
            // Item already found, move until the last of its kind
            while (++pagePos < pageSize && comparator.compare(item, pageArray[pagePos]) == 0) ;
            // Example: adding 5 to [3, 5, 5, 7] finds one of the 5s, steps to slot 3 and inserts
            // there, giving [3, 5, 5, 5, 7].
            insertInternal(page, pagePos, item);
        } else {
            // Decodes the miss value -(insertion point) - 1; a result of -3 means slot 2.
            pagePos = -pagePos - 1;
            insertInternal(page, pagePos, item);
        }

        return true;
    }

    /**
     * Same search as add(), but returns false without inserting when the chosen page holds an
     * element comparing equal to item.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean addIfMissing(T item) {
        if (_size == 0) {
            append(item);
            return true;
        }

        int page = hasSinglePage() ? 0 : binarySearchPage(item, comparator);

        int pagePos = Arrays.binarySearch(_data[page], 0, _pos[page], item, comparator);

        if (pagePos >= 0) {
            // Item already found, return
            return false;
        }

        pagePos = -pagePos - 1;
        insertInternal(page, pagePos, item);

        return true;
    }

    @Override
    public long getLongSize() {
        return _size;
    }

    @Override
    public boolean contains(final Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public int indexOf(Object item) {
        if (_size == 0) {
            return -1;
        }

        return binarySearch(item, comparator);
    }

    /**
     * On a hit returns the list index, page start plus slot. On a miss returns the negative value
     * Arrays.binarySearch gave for the chosen page, which encodes a slot in that page, not a list
     * position.
     */
    public int binarySearch(Object key, Comparator comparator) {
        int page = hasSinglePage() ? 0 : binarySearchPage(key, comparator);

        int pagePos = Arrays.binarySearch(_data[page], 0, _pos[page], key, comparator);

        if (pagePos >= 0) {
            return _startPos[page] + pagePos;
        } else {
            return pagePos;
        }
    }

    /**
     * It searches for page in which the given item should live,
     * comparing the item with the max and the min of each page.
     *
     * @param item
     * @return index of page in which the item should live
     */
    private int binarySearchPage(Object item, Comparator comparator) {
        int comp;

        int low = 0;
        int high = getLastPage();

        while (low <= high) {
            int mid = (low + high) >>> 1;
            final Object[] page = _data[mid];

            // comp > 0 means the page's last element is smaller than item, so item belongs to a
            // later page.
            comp = -comparator.compare(page[_pos[mid] - 1], item);
            if (comp == 0) {
                // item equals this page's maximum and a run of equal items may continue on later
                // pages; getLastMatching() picks the last page of that run so new duplicates go
                // after the existing ones.
                return getLastMatching(mid, item, comparator);
            }

            if (comp > 0) {
                low = mid + 1;
            } else {
                // Check if min of this page is less
                comp = -comparator.compare(page[0], item);

                if (comp == 0) {
                    return mid; // key found
                }

                // Min is less, same page
                if (comp >= 0) {
                    return mid;
                }
                // min is greater, check earlier
                high = mid - 1;
            }
        }
        // If item is greater than every page maximum, low ends past the last page and this returns
        // the last page; if item is smaller than every minimum it returns 0.
        return Math.max(0, low - 1); // key not found.
    }

    /**
     * Moves forward while the next page starts with item, and goes on only while that page also
     * ends with item, because only then can the run continue further.
     */
    private int getLastMatching(int page, Object item, Comparator comparator) {
        // Go forward
        final int maxPage = getLastPage();
        int lookupPage = page + 1;
        while (lookupPage <= maxPage) {
            final Object[] pageArray = _data[lookupPage];

            if (comparator.compare(pageArray[0], item) == 0) {

                // This page contains all above elements in the last page, skip it
                page = lookupPage;

                // Check, if this page is ending with the item, if yes then move forward
                if (comparator.compare(pageArray[_pos[lookupPage] - 1], item) == 0) {
                    lookupPage ++;
                    continue;
                }
            }
            break;
        }
        return page;
    }

    public Comparator getComparator() {
        return comparator;
    }

    public long shallowSizeOf() {
        // Adds the object's own size, the outer page array, each page array without its elements,
        // and the two int arrays.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        if (_data != null) {
            size += CdRamUsageEstimator.shallowSizeOf(_data);
            for (Object[] child : _data) {
                if (child != null) {
                    size += CdRamUsageEstimator.shallowSizeOf(child);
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
}
