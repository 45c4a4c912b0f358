/*
 * Feeds every row of the bridge table into a bridge map during fact building. The key and value
 * column lists are taken from the definition once, at construction, and passed with each row to
 * the map's addRow. The init and start hooks do nothing, so all the listener's work happens in
 * onNewRow.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSingleBridgeListener implements IOlapBuilderTableListener {
    private final List<IOlapBuilderDataColumnDef> keyCols;
    private final List<IOlapBuilderDataColumnDef> valCols;
    private final OlapSingleBridgeBaseMap map;

    OlapSingleBridgeListener(OlapSingleBridgeBaseMap map, OlapSingleBridgeDef bridgeDef) {
        this.map = map;
        keyCols = bridgeDef.getKeyCols();
        valCols = bridgeDef.getValCols();
    }

    /**
     * Always false; the cycle detector passed in is not consulted.
     */
    @Override
    public boolean hasPostOrderListener(final OlapBuilderViewCycleDetector cycleDetector) {
        return false;
    }

    @Override
    public boolean isForFactBuilding() {
        return true;
    }

    @Override
    public void onTableProcessingInit(final OlapBuilderContext context, final IOlapBuilderTabularDataDef tabularData) {
    }

    @Override
    public void onTableProcessingStarted(final OlapBuilderContext context, final IOlapBuilderTabularDataDef tabularData) {
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context, final IOlapBuilderTabularDataDef originalTable,
                            final IOlapBuilderTabularDataDef tabularData, final List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, final int rowNb, final IOlapBuilderTableRow row) {
        // The cancellation check runs before the row is stored, labelled add-bridge.
        context.assertNotCancelling("add-bridge");

        map.addRow(row, keyCols, valCols);
        // Every row returns true; the row number, partition, column list and original table passed
        // in are not used.
        return true;
    }
}
