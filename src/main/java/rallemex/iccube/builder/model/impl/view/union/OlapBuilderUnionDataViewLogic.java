/*
 * Merges the rows of several tables into one union view. Setup builds the view columns as the
 * union of column names across the direct underlying tables; the first table's copy of a column is
 * kept, and a later column with the same name but a different type is reported. When a table
 * starts, an array is built that maps each view column index to that table's column. Each incoming
 * row is then wrapped so that reads go through that array. The map of arrays is created in setup
 * and cleared at processing init, so setup must run before processing.
 */
package rallemex.iccube.builder.model.impl.view.union;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderMultiTableDataViewLogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Resolve into an unity;
 * Column are fully resolved as wee process each input
 * Ignore missing column
 * Fail if type differs
 */
public class OlapBuilderUnionDataViewLogic extends OlapBuilderMultiTableDataViewLogic<OlapBuilderUnionDataView>
{

    /**
     * Keyed by source table; each array is indexed by view column index, and a null entry means
     * the table supplies nothing for that column.
     */
    private ConcurrentHashMap<IOlapBuilderTabularDataDef, IOlapBuilderDataColumnDef[]> columnMapper;


    public OlapBuilderUnionDataViewLogic(OlapBuilderUnionDataView view)
    {
        super(view);
    }

    @Override
    public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver)
    {
        // Flat column and check type
        List<IOlapBuilderTabularDataDef> underlyings = view.getDirectUnderlyings();
        // Insertion order fixes the column order: tables T1(a, b) and T2(b, c) give view columns
        // a, b, c.
        Map<String, IOlapBuilderDataColumnDef> viewColumns = new LinkedHashMap<>();

        for (int i = 0; i < underlyings.size(); i++)
        {
            IOlapBuilderTabularDataDef table = underlyings.get(i);
            for (int j = 0; j < table.getSelectedColumns().size(); j++)
            {
                IOlapBuilderDataColumnDef column = table.getSelectedColumns().get(j);
                IOlapBuilderDataColumnDef prevCol = viewColumns.get(column.getName());
                // The first occurrence is copied with duplicateForView(null). Later columns with
                // that name are only compared by type and never replace it.
                if(prevCol == null)
                    viewColumns.put(column.getName(), column.duplicateForView(null));
                else if(prevCol.getType() != column.getType())
                    errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_UNION_COL_MISMATCH, view.getName(), table.getName(), column.getName(),
                            prevCol.getType().toString(), column.getType().toString());
            }
        }

        // A fresh map replaces any mappings from an earlier setup.
        this.columnMapper = new ConcurrentHashMap<>();

        Collection<IOlapBuilderDataColumnDef> viewCols = viewColumns.values();
        return new ArrayList<>(viewCols);
    }

    @Override
    protected void onProcessingInit(OlapBuilderContext context)
    {
        super.onProcessingInit(context);
        // Drops arrays built for tables in a previous processing run.
        this.columnMapper.clear();
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
    {
        // Update String -> Column for that table
        List<IOlapBuilderDataColumnDef> viewCols = view.getSelectedColumns();
        // Update Index -> Column for fast access
        IOlapBuilderDataColumnDef[] conv = new IOlapBuilderDataColumnDef[viewCols.size()];
        // Registered before it is filled; the loop below writes every slot.
        columnMapper.put(tabularData, conv);

        for (int j = 0; j < viewCols.size(); j++)
        {
            IOlapBuilderDataColumnDef viewCol = viewCols.get(j);
            // Slots are addressed by the view column's own index, which is assumed to lie between
            // 0 and size-1. Whatever the lookup returns is stored, null included.
            conv[viewCol.getIndex()] = tabularData.lookupSelectedColumn(viewCol.getName());
        }


        // The superclass is notified only after the mapping for this table exists.
        super.onTableProcessingStarted(context, tabularData);
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context,
                         IOlapBuilderTabularDataDef originalTable,
                         IOlapBuilderTabularDataDef tabularData,
                         List<IOlapBuilderDataColumnDef> columns,
                         @Nullable IOlapBuilderTablePartitionKey partition,
                         int rowNb, IOlapBuilderTableRow row)
    {
        // Looked up once per row; the anonymous row below captures the array.
        IOlapBuilderDataColumnDef[] mapper = columnMapper.get(tabularData);
        return view.fireTableNewRow(context, originalTable, partition, rowNb, new IOlapBuilderTableRow() {
            @Nullable
            @Override
            public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef)
            {
                // Only view columns may be read through the wrapper; any other table type throws.
                if(! "VIEW".equals(columnDef.getTableType())) throw new CdShouldNotBeHereProgrammingException();
                int index = columnDef.getIndex();
                IOlapBuilderDataColumnDef tableCol = mapper[index];
                // A column missing from this table yields null for the row instead of an error.
                return tableCol == null ? null : row.getJavaNativeDataValue(tableCol);
            }
        });


    }
}
