package rallemex.common.collection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdArraysTest {

    @Test
    void sortsPositionsStably() {
        final int[] sizes = {4, 1, 2, 1};
        assertArrayEquals(new int[]{1, 3, 2, 0}, CdArrays.sortedBubblePositions(sizes.length, (i, j) -> Integer.compare(sizes[i], sizes[j])));
    }

    @Test
    void comparesArraysLexicographicallyWithNullsFirst() {
        assertTrue(CdArrays.compareTo(new Comparable[]{"a", 2}, new Comparable[]{"a", 10}) < 0);
        assertTrue(CdArrays.compareTo(new Comparable[]{"a"}, new Comparable[]{"a", 1}) < 0);
        assertTrue(CdArrays.compareTo(new Comparable[]{null, 9}, new Comparable[]{"a", 1}) < 0);
        assertEquals(0, CdArrays.compareTo(new Comparable[]{"a", null}, new Comparable[]{"a", null}));
    }
}
