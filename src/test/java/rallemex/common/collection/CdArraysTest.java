/*
 * Checks the array helpers of the collection package on small hand-made inputs. It covers a stable
 * ordering of positions by a comparator and a lexicographic comparison of Comparable arrays with
 * nulls first. It also covers the same ordering seen through CdComparableArray, and the zeros
 * CdIntArrayList reads in a gap left by a set past its end.
 */
package rallemex.common.collection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdArraysTest {

    @Test
    void sortsPositionsStably() {
        final int[] sizes = {4, 1, 2, 1};
        // The comparator looks at sizes {4, 1, 2, 1}. Positions 1 and 3 both have size 1 and stay
        // in that order because the sort is stable. Position 2 (size 2) comes next and position 0
        // (size 4) comes last, giving {1, 3, 2, 0}.
        assertArrayEquals(new int[]{1, 3, 2, 0}, CdArrays.sortedBubblePositions(sizes.length, (i, j) -> Integer.compare(sizes[i], sizes[j])));
    }

    @Test
    void comparesArraysLexicographicallyWithNullsFirst() {
        // The second elements compare as numbers, so 2 comes before 10. As text, "10" would sort
        // first.
        assertTrue(CdArrays.compareTo(new Comparable[]{"a", 2}, new Comparable[]{"a", 10}) < 0);
        // When one array is a prefix of the other, the shorter array comes first.
        assertTrue(CdArrays.compareTo(new Comparable[]{"a"}, new Comparable[]{"a", 1}) < 0);
        // The null in the first position already decides the order, so the later 9 against 1 is
        // never looked at.
        assertTrue(CdArrays.compareTo(new Comparable[]{null, 9}, new Comparable[]{"a", 1}) < 0);
        // Nulls in the same position count as equal, so the whole comparison gives 0.
        assertEquals(0, CdArrays.compareTo(new Comparable[]{"a", null}, new Comparable[]{"a", null}));
    }

    @Test
    void sortsComparableArraysInAscendingOrder() {
        final CdComparableArray a1 = new CdComparableArray(new Comparable[]{"a", 2});
        final CdComparableArray a10 = new CdComparableArray(new Comparable[]{"a", 10});
        assertTrue(a1.compareTo(a10) < 0);
        assertTrue(a10.compareTo(a1) > 0);
    }

    @Test
    void intListReadsZeroInTheGapOfASetPastTheEnd() {
        final CdIntArrayList list = new CdIntArrayList();
        list.add(5);
        list.add(6);
        list.clear();
        // After clear the size is 0, and setting index 2 grows the list to 3. Indexes 0 and 1 must
        // read 0, not the 5 and 6 stored before clear.
        list.set(2, 7);
        assertEquals(3, list.size());
        assertEquals(0, list.getInt(0));
        assertEquals(0, list.getInt(1));
        assertEquals(7, list.getInt(2));
    }
}
