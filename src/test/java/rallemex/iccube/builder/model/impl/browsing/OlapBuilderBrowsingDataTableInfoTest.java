/*
 * Feeds numbered rows until the info reports it is done, then checks that only one page of them is
 * kept.
 */
package rallemex.iccube.builder.model.impl.browsing;

import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTableRow;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OlapBuilderBrowsingDataTableInfoTest {

    @Test
    void keepsOnlyTheRequestedPage() {
        // With the arguments 100 and 3, the kept rows are those numbered 200 to 299; the bound of
        // 1000 only ends the loop if isDone never turns true.
        final OlapBuilderBrowsingDataTableInfo info = new OlapBuilderBrowsingDataTableInfo(null, 100, 3);
        for (int i = 0; i < 1000 && !info.isDone(); i++) {
            info.onRowBrowsed(new OlapBuilderBaseDataTableRow(i, new Object[]{"v" + i}));
        }
        assertEquals(100, info.getRows().size());
        assertEquals(200, info.getRows().get(0).getJavaNativeValues()[0]);
        assertEquals(299, info.getRows().get(99).getJavaNativeValues()[0]);
    }
}
