package rallemex.common.collection;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdArraysTest {

    @Test
    void binarySearchComparesItemsWithKeyInRange() {
        final String[] names = {"apple", "banana", "cherry", "date", "fig"};
        final int[] sorted = {4, 0, 1, 2, 3, 4};
        final Comparator<Object> byName = (item, key) -> names[(Integer) item].compareTo((String) key);

        assertEquals(3, CdArrays.binarySearch(sorted, 1, 5, "cherry", byName));
        assertEquals(-(4 + 1), CdArrays.binarySearch(sorted, 1, 5, "coconut", byName));
        assertEquals(-(1 + 1), CdArrays.binarySearch(sorted, 1, 5, "aaa", byName));
        assertEquals(-(5 + 1), CdArrays.binarySearch(sorted, 1, 5, "fig", byName));
    }

    @Test
    void sortsPositionsStablyAndComparesArraysLexicographically() {
        final int[] sizes = {4, 1, 2, 1};
        assertArrayEquals(new int[]{1, 3, 2, 0}, CdArrays.sortedBubblePositions(sizes.length, (i, j) -> Integer.compare(sizes[i], sizes[j])));

        assertTrue(CdArrays.compareTo(new Comparable[]{"a", 2}, new Comparable[]{"a", 10}) < 0);
        assertTrue(CdArrays.compareTo(new Comparable[]{"a"}, new Comparable[]{"a", 1}) < 0);
        assertTrue(CdArrays.compareTo(new Comparable[]{null, 9}, new Comparable[]{"a", 1}) < 0);
        assertEquals(0, CdArrays.compareTo(new Comparable[]{"a", null}, new Comparable[]{"a", null}));
    }
}
