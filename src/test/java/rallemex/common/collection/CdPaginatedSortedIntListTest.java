package rallemex.common.collection;

import java.util.Comparator;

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
            keys[ii] = String.format("k%05d", (ii * 7919) % 5_000);
        }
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

        final Comparator<Object> byKey = (item, key) -> keys[(Integer) item].compareTo((String) key);
        final int found = list.binarySearch("k04321", byKey);
        assertEquals("k04321", keys[list.getInt(found)]);
        assertTrue(list.binarySearch("k04321x", byKey) < 0);
    }
}
