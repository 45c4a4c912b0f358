/*
 * Fills paginated lists with enough items to span many pages, then reads them back by position.
 * For the sorted int list it checks that order is kept across pages, that equal keys stay in
 * insertion order, and that binary search works with a comparator between an item and a searched
 * key. The plain and int paginated lists are checked with small pages, and the iterator is checked
 * when next is called without hasNext.
 */
package rallemex.common.collection;

import java.util.Comparator;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdPaginatedSortedIntListTest {

    @Test
    void keepsItemsSortedOverSeveralPagesAndFindsThemByKey() {
        // items are indexes of rows; they are sorted and searched by the row's key, as the sorted
        // children of a level are
        final int count = 70_000;
        final String[] keys = new String[count];
        for (int ii = 0; ii < count; ii++) {
            // 7919 shares no factor with 5000, so each block of 5000 indexes takes every key
            // exactly once and 70000 items give each key 14 times, added out of key order. For
            // example, index 1 gives k02919 and index 2 gives k00838 (15838 mod 5000).
            keys[ii] = String.format("k%05d", (ii * 7919) % 5_000);
        }
        // The items are plain indexes, but they are ordered by the key of their row, never by
        // their own int value.
        final CdPaginatedSortedIntList list = new CdPaginatedSortedIntList(Comparator.comparing(ii -> keys[ii]));
        for (int ii = 0; ii < count; ii++) {
            list.add(ii);
        }

        assertEquals(count, list.size());
        for (int pos = 1; pos < count; pos++) {
            final int prev = list.getInt(pos - 1);
            final int item = list.getInt(pos);
            final int cmp = keys[prev].compareTo(keys[item]);
            // sorted, and equal keys keep the order they were added in
            assertTrue(cmp < 0 || (cmp == 0 && prev < item), "position " + pos);
        }

        // The first argument is an item of the list and the second is the searched key, so the
        // comparator crosses two types and needs both casts.
        final Comparator<Object> byKey = (item, key) -> keys[(Integer) item].compareTo((String) key);
        // Any of the 14 items carrying k04321 may be the one found, so only its key is checked.
        final int found = list.binarySearch("k04321", byKey);
        assertEquals("k04321", keys[list.getInt(found)]);
        // A key that no item has gives a negative result.
        assertTrue(list.binarySearch("k04321x", byKey) < 0);
    }

    @Test
    void paginatedListsWithSmallPagesKeepItemsAndIterateWithNextAlone() {
        // Pages of 16 make 200 items fill 13 pages, 12 full ones and one half full, so reads cross
        // page boundaries.
        final CdPaginatedList<Integer> list = new CdPaginatedList<>(16);
        final CdPaginatedIntList ints = new CdPaginatedIntList(16, 2);
        for (int ii = 0; ii < 200; ii++) {
            list.add(ii);
            ints.add(ii);
        }
        for (int ii = 0; ii < 200; ii++) {
            assertEquals(ii, list.get(ii));
            assertEquals(ii, ints.getInt(ii));
        }
        final Iterator<Integer> it = list.iterator();
        // next is called before any hasNext, and then hasNext twice in a row must not move the
        // iterator past 1.
        assertEquals(0, it.next());
        assertTrue(it.hasNext());
        assertTrue(it.hasNext());
        assertEquals(1, it.next());
    }
}
