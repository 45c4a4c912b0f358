/*
 * Subclasses supply the request, the document root and an error-tag test, and this class uses them
 * for both column discovery and row reading. Discovery runs one request, infers the columns from
 * the stream and then orders them. Full reads are delegated to OlapBuilderJsonTableRowReader.
 */
package rallemex.iccube.builder.datasource.json.base;

import com.google.gson.stream.JsonReader;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.gson.GsonTableColumnBuilder;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Support for Json based datasources.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderJsonBaseTable<C extends OlapBuilderJsonBaseConnection> extends OlapBuilderBaseDataTable<C> implements IOlapBuilderJsonDataTable<C> {

    public OlapBuilderJsonBaseTable() {
        super();
    }

    public OlapBuilderJsonBaseTable(String tableName) {
        super(tableName);
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(
            OlapRuntimeContext context,
            C openedConnection,
            OlapBuilderErrorManager errorManager
    ) throws Exception {
        final List<IOlapBuilderDataColumnDef> cols;
        // try-with-resources closes the reader even when column inference throws.
        try (JsonReader reader = getReaderForColumnDiscover(context, openedConnection)) {
            // The row limit given to the request is also handed to the column builder.
            cols = GsonTableColumnBuilder.getColumns(
                    reader,
                    getDocRoot(),
                    this::tagMatchesError,
                    getColumnDiscoverRowsLimit()
            );
        }

        // Selected columns come first, then columns sorted by name. For b selected, a unselected
        // and c selected, the order is b, c, a. reversed is needed because false sorts before
        // true.
        cols.sort(
                Comparator.comparing(IOlapBuilderDataColumnDef::isSelected).reversed()
                        .thenComparing((Function<IOlapBuilderDataColumnDef, String>) IOlapBuilderNamedDef::getName)
        );

        return cols;
    }

    /**
     * Subclasses override this to change the limit used for discovery; -1 is also what the row
     * reader passes for full reads.
     */
    protected int getColumnDiscoverRowsLimit() {
        return -1;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(
            OlapRuntimeContext context,
            C connection,
            OlapBuilderErrorManager errorManager
    ) {
        // Refresh reuses the normal discovery path instead of a separate one.
        return discoverAllColumns(context, connection, errorManager);
    }

    protected JsonReader getReaderForColumnDiscover(OlapRuntimeContext context, C openedConnection) {
        // Unwraps the supplier at once to get the single reader used for discovery.
        return executeRequest(context, openedConnection, getColumnDiscoverRowsLimit()).get();
    }

    @Override
    protected IOlapBuilderTableRowReader<C> doCreateFullTableRowReader(OlapBuilderContext locale, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        // The table name doubles as the name shown to end users.
        return new OlapBuilderJsonTableRowReader<>(locale, connectionPool, maxRowCount, this, getName());
    }

    public abstract String[] getDocRoot();

    @Override
    public abstract Supplier<JsonReader> executeRequest(OlapRuntimeContext context, C connection, int rowLimit);

    @Override
    public boolean tagMatchesError(String tag) {
        return false;
    }
}
