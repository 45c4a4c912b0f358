/*
 * Listener logic for a view with one source. Each processing event from its single table is
 * forwarded to the view unchanged. Nothing is counted, because only one table ever reports.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.HashMap;
import java.util.Map;

public abstract class OlapBuilderSingleTableDataViewLogic<VIEW extends OlapBuilderBaseSingleTableDataView> extends OlapBuilderBaseDataViewLogic<VIEW> {

    /**
     * Created empty along with the logic. Only the reference is final, so its entries can still
     * change.
     */
    protected final Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> underlyingColumnDefs = new HashMap<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>();

    public OlapBuilderSingleTableDataViewLogic(VIEW view) {
        super(view);
    }

    protected void onProcessingInit(OlapBuilderContext context) {
    }

    /**
     * The subclass hook runs before the view's init event is fired, so subclass setup is already
     * in place when that event goes out.
     */
    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        onProcessingInit(context);
        view.fireTableProcessingInit(context);
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        view.fireTableProcessingStarted(context);
    }

    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        view.fireTableRowsProcessingCompleted(context);
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        view.fireTableProcessingCompleted(context);
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        view.fireTableProcessingFinally(context);
    }

}
