/*
 * Tracks a browse driven by a row predicate: test forwards each row to the visitor and marks the
 * browse done when the visitor rejects one, while onRowBrowsed counts rows and marks it done past
 * maxRows. Either path sets the same flag, and once set it is never cleared.
 */
package rallemex.iccube.builder.model.impl.browsing;

import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTableRow;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public class OlapBuilderBrowsingDataTableInfoWithPredicate
        implements IOlapBuilderBrowsingDataTableInfo, Predicate<IOlapBuilderTableRow> {
    private final IOlapBuilderTabularDataDef tabularData;
    private final AtomicInteger rowCount = new AtomicInteger();
    private final Predicate<IOlapBuilderTableRow> visitor;
    private final int maxRows;
    private boolean done = false;

    public OlapBuilderBrowsingDataTableInfoWithPredicate(
            IOlapBuilderTabularDataDef tabularData,
            Predicate<IOlapBuilderTableRow> visitor,
            int maxRows) {
        this.tabularData = tabularData;
        this.visitor = visitor;
        this.maxRows = maxRows;
    }

    @Override
    public boolean isAttachedTo(IOlapBuilderTabularDataDef tabularData) {
        return this.tabularData == tabularData;
    }

    @Override
    public void onRowBrowsed(OlapBuilderBaseDataTableRow row) {
        // The row itself is ignored; with maxRows 3 the fourth call sets done, and maxRows -1
        // disables the limit.
        if ((rowCount.incrementAndGet() > maxRows) && (maxRows != -1)) {
            done = true;
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public int getMaxRowCount() {
        return maxRows;
    }

    @Override
    public boolean test(IOlapBuilderTableRow row) {
        // A rejected row ends the browse for good, even if more rows would pass.
        if (!visitor.test(row)) {
            done = true;

            return false;
        }

        return true;
    }
}
