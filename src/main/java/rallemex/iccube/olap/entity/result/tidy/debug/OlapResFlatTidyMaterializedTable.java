/*
 * Holds a flat debug table as a list of typed value columns and passes the query, row count and
 * row-limit flags to the parent with a fixed table class ID. The constructor rejects columns of
 * unequal size. setNaN marks the table and then each column.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class OlapResFlatTidyMaterializedTable extends OlapResTidyMaterializedTable<OlapResFlatTidyMaterializedTableColumn<?>> {

    private final List<OlapResFlatTidyMaterializedTableColumn<?>> columns;

    public OlapResFlatTidyMaterializedTable(final Map<String, Object> query, final int rowCount,
                                            final int tidyMaxRowCount, final boolean tidyMaxRowCountReached,
                                            final List<OlapResFlatTidyMaterializedTableColumn<?>> columns) {
        super(TidyTableClassID.TIDY_TABLE, query, rowCount, tidyMaxRowCount, tidyMaxRowCountReached, false);
        this.columns = columns;

        sanityCheck();
    }

    /**
     * Compares each column's size against the first column's size. With zero or one column there
     * is nothing to compare, so the check passes. Example: sizes 3, 3, 2 fail on the third column,
     * reporting that 3 was expected.
     */
    private void sanityCheck() {
        if (columns.size() > 1) {
            final int expectedSize = columns.get(0).size();
            for (int i = 1; i < columns.size(); ++i) {
                final OlapResFlatTidyMaterializedTableColumn<?> col = columns.get(i);
                if (col.size() != expectedSize)
                    throw new RuntimeException("Internal Error building output table : column [" + col.name + "] size is " + col.size() + ", expected " + expectedSize);
            }
        }
    }

    @Override
    public void setNaN() {
        super.setNaN();
        // The parent's marking runs first, then each column builds its own NaN companion.
        for (OlapResFlatTidyMaterializedTableColumn<?> column : columns) {
            column.setNaN();
        }
    }

    /**
     * A flat table has no cell error, so this always returns null.
     */
    @Override
    @Nullable
    public OlapResMdxTidyMaterializedTableCellError getCellError() {
        return null;
    }

    @Override
    public List<OlapResFlatTidyMaterializedTableColumn<?>> getColumns() {
        return columns;
    }
}
