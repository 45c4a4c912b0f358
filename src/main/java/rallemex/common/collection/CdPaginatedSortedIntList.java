package rallemex.common.collection;

import java.util.Comparator;
import java.util.RandomAccess;

/**
 * A sorted int list. Equal items are placed after the existing ones, so the insertion order among
 * equals is kept.
 */
public class CdPaginatedSortedIntList extends CdPaginatedIntList implements CdIIntArrayList, RandomAccess {

    private final static long SHALLOW_SIZE_OF = -1;

    private final Comparator<Integer> comparator;

    public CdPaginatedSortedIntList(Comparator<Integer> comparator) {
        this.comparator = comparator;
    }

    @Override
    public boolean add(final int item) {
        if (_size == 0) {
            super.add(item);
            return true;
        }

        // Looks up the page by its first and last values, then searches only inside that page.
        int page = hasSinglePage() ? 0 : binarySearchPage(item, comparator);

        final int pageSize = _pos[page];
        int[] pageArray = _data[page];

        int pagePos = CdArrays.binarySearch(pageArray, 0, pageSize, item, comparator);

        if (pagePos >= 0) {
            // Item already found, move until the last of its kind
            while (++pagePos < pageSize && comparator.compare(item, pageArray[pagePos]) == 0) ;
            insertInternal(page, pagePos, item);
        } else {
            // Arrays.binarySearch encodes a miss as -(insertionPoint) - 1. Example: -3 means
            // insert at position 2.
            pagePos = -pagePos - 1;
            insertInternal(page, pagePos, item);
        }

        return true;
    }

    public boolean contains(int o) {
        return indexOf(o) >= 0;
    }

    @Override
    public int indexOf(int item) {
        if (_size == 0) {
            return -1;
        }

        return binarySearch(item, comparator);
    }

    /**
     * A hit returns a global index. A miss returns the raw negative code relative to the page, not
     * a global insertion point.
     */
    public int binarySearch(Object key, Comparator comparator) {
        int page = hasSinglePage() ? 0 : binarySearchPage(key, comparator);

        int pagePos = CdArrays.binarySearch(_data[page], 0, _pos[page], key, comparator);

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
            final int[] page = _data[mid];

            comp = -comparator.compare(page[_pos[mid] - 1], item);
            if (comp == 0) {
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
        return Math.max(0, low - 1); // key not found.
    }

    /**
     * Equal items can span several pages. This goes forward to the last page that starts with the
     * item, so inserts land after every equal item.
     */
    private int getLastMatching(int page, Object item, Comparator comparator) {
        // Go forward
        final int maxPage = getLastPage();
        int lookupPage = page + 1;
        while (lookupPage <= maxPage) {
            final int[] pageArray = _data[lookupPage];

            if (comparator.compare(pageArray[0], item) == 0) {

                // This page contains all above elements in the last page, skip it
                page = lookupPage;

                // Check, if this page is ending with the item, if yes then move forward
                if (comparator.compare(pageArray[_pos[lookupPage] - 1], item) == 0) {
                    lookupPage++;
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

}
