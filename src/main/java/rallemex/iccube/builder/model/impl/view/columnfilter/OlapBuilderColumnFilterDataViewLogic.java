/*
 * Serves the rows of a column filter view by wrapping each row that arrives from the underlying
 * table and passing the wrapper on to the view's listeners. When a value is requested for a view
 * column, the wrapper looks up the original column through getOriginalColumn and then reads that
 * column from the source row. Row data is not copied.
 */
package rallemex.iccube.builder.model.impl.view.columnfilter;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.OlapBuilderAbstractTableRow;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderColumnFilterDataViewLogic extends OlapBuilderSingleTableDataViewLogic<OlapBuilderColumnFilterDataView> {
    public OlapBuilderColumnFilterDataViewLogic(OlapBuilderColumnFilterDataView view) {
        super(view);
    }

    @Override
    public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver) {
        // Contributes no columns, because the view's own doCreateSelectedColumns already returns
        // its column list.
        return Collections.emptyList();
    }

    /**
     * Called once per incoming row and returns whatever fireTableNewRow returns for the wrapped
     * row.
     */
    @Override
    public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
        // Values are read from the source row each time getDataImpl is called, so the wrapper
        // holds no copy of them.
        OlapBuilderAbstractTableRow filteredRow = new OlapBuilderAbstractTableRow() {
            @Override
            public Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
                IOlapBuilderDataColumnDef builderDataColumnDef = view.getOriginalColumn(columnDef);
                // A null columnDef is not rejected here and is passed on to the source row as
                // null, while a non-null column with no mapping throws.
                if (builderDataColumnDef == null && columnDef != null) {
                    throw new CdRuntimeException("internal error: the column [" + columnDef + "] is missing from the table [" + view.getName() + "]");
                }

                return data.getJavaNativeDataValue(builderDataColumnDef);
            }
        };
        return view.fireTableNewRow(context, originalTable, tabularData, columns, partition, rowNb, filteredRow);
    }
}
