/*
 * Checks that keys built from several list-valued columns are not lost when one of those columns
 * holds an empty list.
 */
package rallemex.iccube.builder.model.def;

import rallemex.common.collection.CdComparableArray;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IOlapBuilderTableRowTest {

    @Test
    void expandsListsWhenOneColumnHoldsAnEmptyList() {
        final IOlapBuilderDataColumnDef a = OlapBuilderDataColumn.createStringColumn("a");
        final IOlapBuilderDataColumnDef b = OlapBuilderDataColumn.createStringColumn("b");
        // Column a yields x and y, column b an empty array; the two values of a still come back as
        // two keys.
        final IOlapBuilderTableRow row = c -> c == a ? new CdComparableArray(new Comparable[]{"x", "y"}) : new CdComparableArray(new Comparable[0]);

        final CdComparableArray keys = row.getJavaNativeDataValues(List.of(a, b));
        assertEquals(2, keys.size());
    }
}
