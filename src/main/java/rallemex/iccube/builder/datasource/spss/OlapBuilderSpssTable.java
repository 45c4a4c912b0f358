/*
 * Exposes an SPSS source as a cube builder data table, serialized under the XML element
 * spssDataTable. The table name chooses the row reader: the exact name "# SPSS_DATA" reads data
 * rows, and any other name reads variable rows. Columns come from the mapper that the opened
 * connection returns for the table name. Refresh discovery hands off to the base class
 * discoverAllColumns.
 */
package rallemex.iccube.builder.datasource.spss;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "spssDataTable")
public class OlapBuilderSpssTable extends OlapBuilderBaseDataTable<OlapBuilderSpssConnection> {
    /**
     * No-argument constructor for XML binding, which needs one to create instances.
     */
    protected OlapBuilderSpssTable() {
    }

    public OlapBuilderSpssTable(String tableName, String description) {
        super(tableName, description);
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderSpssConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        // The name match is exact and case-sensitive, so a name that differs even in spacing falls
        // through to the variables reader.
        if ("# SPSS_DATA".equals(getName())) {
            return new OlapBuilderSpssRowReaderData(context, connectionPool, this, maxRowCount);
        }
        return new OlapBuilderSpssRowReaderVariables(context, connectionPool, this, maxRowCount);
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderSpssConnection openedConnection, OlapBuilderErrorManager errorManager) throws Exception {
        List<OlapBuilderDataColumn> columns = new ArrayList<>();

        // When the connection has no mapper for this name, the result is null, and an empty column
        // list is returned rather than an error.
        OlapBuilderSpssMappers refTable = openedConnection.getRefTable(getName());
        if (refTable != null) {
            columns.addAll(refTable.getColumns());
        }

        return columns;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(OlapRuntimeContext context, OlapBuilderSpssConnection connection, OlapBuilderErrorManager errorManager) {
        return discoverAllColumns(context, connection, errorManager);
    }
}
