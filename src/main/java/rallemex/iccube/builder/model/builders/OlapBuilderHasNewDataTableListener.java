/*
 * Listener that records whether at least one row was delivered, without stopping delivery.
 */
package rallemex.iccube.builder.model.builders;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderHasNewDataTableListener extends OlapBuilderAbstractTableListener {

    /**
     * Starts false and is set to true on the first row. Nothing here resets it. Because it is
     * volatile, a thread calling hasNewData sees a write made on the processing thread.
     */
    private volatile boolean hasNewData;

    public boolean hasNewData() {
        return hasNewData;
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
        hasNewData = true;
        return true;
    }
}
