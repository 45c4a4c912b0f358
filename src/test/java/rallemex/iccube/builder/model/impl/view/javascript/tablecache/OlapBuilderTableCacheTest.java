/*
 * Checks that an index built on column a still maps each key to its own row after the rows are
 * sorted on column b.
 */
package rallemex.iccube.builder.model.impl.view.javascript.tablecache;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OlapBuilderTableCacheTest {

    @Test
    void indexFollowsRowsAfterSort() {
        final IOlapBuilderDataColumnDef a = OlapBuilderDataColumn.createStringColumn("a");
        final IOlapBuilderDataColumnDef b = OlapBuilderDataColumn.createStringColumn("b");
        final OlapBuilderTableCache cache = new OlapBuilderTableCache(null, List.of(a, b), new ArrayList<>(), "t");
        // The test fills values itself, one column per definition, a then b as in the list given
        // to the constructor, before any row arrives.
        cache.values.add(cache.createColumn(a));
        cache.values.add(cache.createColumn(b));
        cache.onNewRow(0, c -> c == a ? "x" : "2");
        cache.onNewRow(1, c -> c == a ? "y" : "1");

        assertEquals("2", cache.getIndex(new String[]{"a"}).lookupValue(List.of("x"), "b"));
        // Sorting on b may move the rows; the lookup for x must still return its own b value 2,
        // not the other row's 1.
        cache.sort(new String[]{"b"}, 1);
        assertEquals("2", cache.getIndex(new String[]{"a"}).lookupValue(List.of("x"), "b"));
    }
}
