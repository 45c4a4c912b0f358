/*
 * Adapts table reading to browsing by copying each row's values into an
 * OlapBuilderBaseDataTableRow and passing it to a shared OlapBuilderBrowsingDataTableInfo, which
 * decides which rows to keep and when the page is full. onNewRow checks completion before and
 * after each row, so rows stop being built once the info reports done.
 */
package rallemex.iccube.builder.model.impl.browsing;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTableRow;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderBrowseDataTableListener extends OlapBuilderAbstractTableListener {
    private final OlapBuilderBrowsingDataTableInfo browsingInfo;
    private final List<IOlapBuilderDataColumnDef> columns;

    public OlapBuilderBrowseDataTableListener(
            OlapBuilderBrowsingDataTableInfo browsingInfo,
            List<IOlapBuilderDataColumnDef> columns) {
        this.browsingInfo = browsingInfo;
        this.columns = columns;
    }

    /**
     * Wraps the info's own list, so rows added later show through this read-only view.
     */
    public List<OlapBuilderBaseDataTableRow> getRows() {
        return Collections.unmodifiableList(browsingInfo.getRows());
    }

    @Override
    public boolean onNewRow(
            OlapBuilderContext context,
            IOlapBuilderTabularDataDef originalTable,
            IOlapBuilderTabularDataDef tabularData,
            List<IOlapBuilderDataColumnDef> columns,
            @Nullable IOlapBuilderTablePartitionKey partition,
            int rowNb,
            IOlapBuilderTableRow row) {
        // Once the page is full, no row object is built at all.
        if (browsingInfo.isDone()) {
            return false;
        }

        // Values follow the order of the columns given at construction, not the columns argument
        // of this call.
        Object[] values = new Object[this.columns.size()];

        for (int idx = 0; idx < this.columns.size(); idx++) {
            IOlapBuilderDataColumnDef column = this.columns.get(idx);
            values[idx] = row.getJavaNativeDataValue(column);
        }

        browsingInfo.onRowBrowsed(new OlapBuilderBaseDataTableRow(rowNb, values));

        // Reports whether the info still accepts rows, so the reader is told false right after the
        // last wanted row.
        return !browsingInfo.isDone();
    }
}
