/*
 * Keeps one page of browsed rows by counting every row passed in and storing only those whose
 * position falls inside the requested page. The page is 1-based: pageSize 50 and pageNumber 3 give
 * maxRowCount 150 and firstCollectedRowNumber 100, so rows 100 to 149 are kept and isDone turns
 * true at 50 kept rows. All access to the row list and counter is made under the list's monitor.
 */
package rallemex.iccube.builder.model.impl.browsing;

import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OlapBuilderBrowsingDataTableInfo implements IOlapBuilderBrowsingDataTableInfo {
    private final IOlapBuilderTabularDataDef tabularData;
    private final int pageSize;
    private final int pageNumber;
    private final int maxRowCount;
    private final List<OlapBuilderBaseDataTableRow> rows = new ArrayList<>();
    private final int firstCollectedRowNumber;
    private int collectedRowNumber;

    public OlapBuilderBrowsingDataTableInfo(IOlapBuilderTabularDataDef tabularData, int pageSize, int pageNumber) {
        this.tabularData = tabularData;
        // Limit browsing page size
        this.pageSize = Math.min(pageSize, 10_000);
        this.pageNumber = pageNumber;
        this.maxRowCount = this.pageSize * this.pageNumber;
        this.firstCollectedRowNumber = this.maxRowCount - this.pageSize;
        this.collectedRowNumber = 0;
    }

    @Override
    public boolean isAttachedTo(IOlapBuilderTabularDataDef tabularData) {
        return this.tabularData == tabularData;
    }

    @Override
    public int getMaxRowCount() {
        return maxRowCount;
    }

    @Override
    public void onRowBrowsed(OlapBuilderBaseDataTableRow row) {
        synchronized (rows) {
            // The counter still advances for skipped rows, so it always holds the number of rows
            // seen, starting at zero.
            if (!isDone() && collectedRowNumber >= firstCollectedRowNumber) {
                rows.add(row);
            }

            collectedRowNumber++;
        }
    }

    public List<OlapBuilderBaseDataTableRow> getRows() {
        synchronized (rows) {
            return Collections.unmodifiableList(rows);
        }
    }

    @Override
    public boolean isDone() {
        synchronized (rows) {
            // Compares the kept rows to pageSize, not to maxRowCount.
            return rows.size() >= this.pageSize;
        }
    }
}
