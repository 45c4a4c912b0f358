/*
 * Base listener with default behaviour for the required hooks. It reports no post-order listener
 * and is not for fact building. Its init and started hooks do nothing, and onNewRow returns true,
 * so the default onNewRows batch never stops early. Subclasses override only the hooks they need.
 */
package rallemex.iccube.builder.model.builders;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderAbstractTableListener implements IOlapBuilderTableListener {

    @Override
    public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
        return false;
    }

    @Override
    public boolean isForFactBuilding() {
        return false;
    }

    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
        return true;
    }
}
