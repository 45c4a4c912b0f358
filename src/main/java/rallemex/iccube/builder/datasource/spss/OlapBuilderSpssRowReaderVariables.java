/*
 * Serves one reference table from its mapper: doInit takes the mapper the connection returns for
 * this table's name, and each call to doNextRow yields the mapper's row at the current row number.
 * Rows come from the mapper's in-memory data, not from a moving reader, so isRowSafe reports true.
 */
package rallemex.iccube.builder.datasource.spss;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderSpssRowReaderVariables extends OlapBuilderAbstractTableRowReader<OlapBuilderSpssTable,OlapBuilderSpssConnection> {
    private OlapBuilderSpssMappers refTable;
    
    public OlapBuilderSpssRowReaderVariables(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, OlapBuilderSpssTable table, int maxRowCount) {
        super(context, connectionPool, maxRowCount, table, table.getName());
    }

    @Override
    public void doInit() {
        initConnection();
        refTable = connection.getRefTable(getTableName());
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    @Override
    public @Nullable IOlapBuilderTableRow doNextRow() {
        // Returns null, which ends the table, when the connection has no mapper for the name or
        // once the row number reaches the mapper's size.
        return refTable != null && rowNb() < refTable.size() ? refTable.getRowForVariableRefData(rowNb()) : null;
    }
}
