/*
 * Feeds the rows of a lookup table's source into OlapLookupTable during the build. It marks itself
 * as taking part in fact building and declines a post-order listener. The init and start callbacks
 * do nothing, so all the work happens in onNewRow.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapLookupTableListener implements IOlapBuilderTableListener {

  private final OlapLookupTable lookupTable;

  public OlapLookupTableListener(OlapLookupTable lookupTable) {
    this.lookupTable = lookupTable;
  }

  @Override
  public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
    return false;
  }

  @Override
  public boolean isForFactBuilding() {
    return true;
  }

  @Override
  public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {

  }

  @Override
  public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {

  }

  @Override
  public boolean onNewRow(OlapBuilderContext context,
                          IOlapBuilderTabularDataDef originalTable,
                          IOlapBuilderTabularDataDef tabularData,
                          List<IOlapBuilderDataColumnDef> columns,
                          @Nullable IOlapBuilderTablePartitionKey partition,
                          int rowNb,
                          IOlapBuilderTableRow row) {
    // Checks for cancellation before each row so a cancelled build stops while the table is still
    // being filled.
    context.assertNotCancelling("add-lookup-table");
    // originalTable is passed instead of tabularData, so error messages from addRow carry that
    // table's name. A bad or duplicate key throws out of this call.
    lookupTable.addRow(context, originalTable, row);
    return true;
  }

}
