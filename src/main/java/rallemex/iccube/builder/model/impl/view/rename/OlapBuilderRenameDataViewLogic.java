/*
 * Builds the rename view's output columns and forwards each incoming row to the view's listeners.
 * Setup duplicates every selected column of the direct underlying source, naming the duplicate
 * anew when it is among the renamed columns. It records in underlyingColumnDefs which original
 * column each duplicate came from. Row forwarding reads each view column's value through that map,
 * so setup must run before rows arrive.
 */
package rallemex.iccube.builder.model.impl.view.rename;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderRenameDataViewLogic extends OlapBuilderSingleTableDataViewLogic<OlapBuilderRenameDataView> {
    public OlapBuilderRenameDataViewLogic(OlapBuilderRenameDataView view) {
        super(view);
    }

    @Override
    public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver) {
        // Cleared first so entries from an earlier setup do not linger in the map that onNewRow
        // reads.
        underlyingColumnDefs.clear();

        // With nothing to rename, the view exposes no columns, not the unchanged underlying ones.
        if (view.isEmpty()) {
            return Collections.emptyList();
        }

        List<IOlapBuilderDataColumnDef> underlyingColumns = view.getDirectUnderlying().getSelectedColumns();
        List<IOlapBuilderDataColumnDef> renamedColumn = view.getColumnsDefs();
        List<String> names = view.getNewNames();
        List<IOlapBuilderDataColumnDef> list = new ArrayList<>();
        for (int i = 0; i < underlyingColumns.size(); i++) {
            IOlapBuilderDataColumnDef columnDef = underlyingColumns.get(i);
            // The column's position in the renamed list picks its name. If it is second in
            // columnsDefs and newNames is ["x", "y"], it gets y. If newNames is only ["x"], index
            // 1 is out of range and newName stays null.
            int idx = renamedColumn.indexOf(columnDef);
            String newName = idx >= 0 && idx < names.size() ? names.get(idx) : null;
            IOlapBuilderDataColumnDef forView = columnDef.duplicateForView(newName);
            list.add(forView);
            // Keyed by the duplicate so onNewRow can map each view column back to the column held
            // by the underlying row.
            underlyingColumnDefs.put(forView, columnDef);
        }
        return list;
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context,
                            IOlapBuilderTabularDataDef originalTable,
                            IOlapBuilderTabularDataDef tabularData,
                            List<IOlapBuilderDataColumnDef> columns,
                            @Nullable IOlapBuilderTablePartitionKey partition,
                            int rowNb,
                            IOlapBuilderTableRow data) {
        // The row is not copied: each view column's value is read on demand from the underlying
        // row through the map, and the result of fireTableNewRow is returned as is.
        return view.fireTableNewRow(context, originalTable, partition, rowNb, columnDef -> data.getJavaNativeDataValue(underlyingColumnDefs.get(columnDef)));
    }
}
