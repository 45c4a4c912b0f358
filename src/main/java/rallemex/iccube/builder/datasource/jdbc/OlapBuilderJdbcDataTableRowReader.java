/*
 * Reads rows of a builder table from a JDBC result set and exposes each one as a row object whose
 * column values are fetched on demand. doInit gets a connection and sets up string-to-date
 * conversion from the data source settings. doNextRow advances the shared resultSet and wraps the
 * current cursor position in a row. done cancels and closes the statement and result set before
 * the base class finishes. The statement and resultSet fields are not assigned here, so doNextRow
 * needs resultSet set unless emptyRS is true.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.OlapBuilderAbstractTableRow;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.Serializable;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class OlapBuilderJdbcDataTableRowReader
    extends
    OlapBuilderAbstractTableRowReader<OlapBuilderBaseJdbcDataTable, OlapBuilderJdbcConnection>
{
    /**
     * When true, doNextRow returns null without touching resultSet, so resultSet may stay unset
     * for an empty read.
     */
    protected boolean emptyRS = false;
    protected PreparedStatement statement;
    protected ResultSet resultSet;

    public OlapBuilderJdbcDataTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                             int maxRowCount, OlapBuilderBaseJdbcDataTable table)
    {
        super(context, connectionPool, maxRowCount, table, table.getName());
    }

    @Override
    public void doInit()
    {
        if (OlapLoggers.JDBC.isDebugEnabled())
        {
            OlapLoggers.JDBC.debug(
                "[JDBC] table [" + getTableName() + "] reader init : get-or-creating a new connection");
        }
        initConnection();
        // The null check keeps the debug log from calling identityHashCode on a connection that
        // initConnection did not provide.
        if (OlapLoggers.JDBC.isDebugEnabled() && connection != null)
        {
            OlapLoggers.JDBC.debug(
                "[JDBC] table [" + getTableName() + "] reader using the connection [" + System.identityHashCode(
                    connection) + "]");
        }
        OlapBuilderJdbcDataSource ds = table.getTypedDataSource();
        // Uses the data source's locale and date pattern; getValue later applies this through
        // hasStringToDate and parseStringToDate.
        extractStringToDateConverter(ds.getStringConverterLocale(), ds.getStringDateConverter());
    }

    @Override
    public boolean isRowSafe()
    {
        // Rows read their columns lazily from the live resultSet cursor, so a row's values are
        // only valid until the next doNextRow call moves the cursor.
        return false;
    }

    @Override
    public IOlapBuilderTableRow doNextRow()
    {
        try
        {
            // A null return marks the end of data; SQL errors are logged and rethrown as
            // DATA_PROCESSING_FAILED carrying the table name.
            if (emptyRS || !resultSet.next()) return null;
        }
        catch (SQLException ex)
        {
            OlapLoggers.BUILDER_TABLE.error("DB table [" + getTableName() + "] processing error", ex);
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_PROCESSING_FAILED, getTableName(),
                ex.getMessage());
        }
        // The data source flag picks the row type: the Access JDK row caches each column value,
        // while the plain row reads the result set again on each call.
        boolean isAccessJdk = connection.getDataSource().isAccessJdk();
        if (!isAccessJdk)
        {
            return createTableRow();
        }
        return createTableRowForAccessJdk();
    }

    @Override
    public void done()
    {
        if (OlapLoggers.JDBC.isDebugEnabled())
        {
            OlapLoggers.JDBC.debug(
                "[JDBC] table [" + getTableName() + "] reader done - cancel the statement [" + (connection == null ? ""
                    : System.identityHashCode(connection)) + "]");
        }
        // The statement is cancelled before anything is closed, which stops a query that may still
        // be running when reading ends before the last row; then the result set, then the
        // statement are closed, then the base class runs.
        CdJdbcUtils.cancelQuietly(statement);
        if (OlapLoggers.JDBC.isDebugEnabled())
        {
            OlapLoggers.JDBC.debug(
                "[JDBC] table [" + getTableName() + "] reader done - releasing the result-set [" + (connection == null
                    ? ""
                    : System.identityHashCode(connection)) + "]");
        }
        CdJdbcUtils.closeQuietly(resultSet);
        if (OlapLoggers.JDBC.isDebugEnabled())
        {
            OlapLoggers.JDBC.debug(
                "[JDBC] table [" + getTableName() + "] reader done - releasing the statement [" + (connection == null
                    ? ""
                    : System.identityHashCode(connection)) + "]");
        }
        CdJdbcUtils.closeQuietly(statement);
        if (OlapLoggers.JDBC.isDebugEnabled())
        {
            OlapLoggers.JDBC.debug(
                "[JDBC] table [" + getTableName() + "] reader done - releasing the connection [" + (connection == null
                    ? ""
                    : System.identityHashCode(connection)) + "]");
        }
        super.done();
    }

    private IOlapBuilderTableRow createTableRow()
    {
        // Each getDataImpl call reads straight from resultSet, so the row must be read before the
        // cursor moves on.
        return new OlapBuilderAbstractTableRow() {
            @Override
            public Object getDataImpl(IOlapBuilderDataColumnDef columnDef)
            {
                String name = columnDef.getName();
                try {
                    Object value = getValue(columnDef, name);
                    return value;
                }
                catch (SQLException ex) {
                    OlapLoggers.BUILDER_TABLE.error(
                        "DB table [" + getTableName() + "] [col:" + name + "] processing error", ex);
                    throw new OlapBuilderErrorException(ex,
                        OlapBuilderErrorCode.DATA_PROCESSING_FAILED, new Serializable[] {
                        getTableName(), "[col:" + name + "] " + ex.getMessage()
                    });
                }
            }
        };
    }

    @SuppressWarnings({"null", "DataFlowIssue"})
    private IOlapBuilderTableRow createTableRowForAccessJdk()
    {
        // The cache is created once per row, so values never leak between rows.
        Map<String, Object> cache = new HashMap<>();
        return new OlapBuilderAbstractTableRow() {
            @Override
            public Object getDataImpl(IOlapBuilderDataColumnDef columnDef)
            {
                String name = columnDef.getName();
                try {
                    Object value = cache.get(name);
                    if (value == null)
                    {
                        value = getValue(columnDef, name);
                        // SQL NULL is stored as the row object itself, because HashMap.get also
                        // returns null for an absent key; e.g. a null column "amount" caches this,
                        // and later reads return null without hitting the result set again.
                        cache.put(name, value == null ? this : value);
                    }
                    if (value != this)
                    {
                        return value;
                    }
                    return null;
                }
                catch (SQLException ex) {
                    OlapLoggers.BUILDER_TABLE.error(
                        "DB table [" + getTableName() + "] [col:" + name + "] processing error", ex);
                    throw new OlapBuilderErrorException(ex,
                        OlapBuilderErrorCode.DATA_PROCESSING_FAILED, new Serializable[] {getTableName(),
                        "[col:" + name + "] " + ex.getMessage()});
                }
            }
        };
    }

    private Object getValue(IOlapBuilderDataColumnDef columnDef, String name) throws SQLException
    {
        // -1 means the column index is not resolved yet; findColumn looks it up by name and stores
        // it on the shared column def, so later rows skip the lookup.
        int index = columnDef.getJdbcIndex();
        if (index == -1)
        {
            columnDef.setJdbcIndex(index = resultSet.findColumn(name));
        }
        Object value = resultSet.getObject(index);
        // A string is converted only when the column is date-typed and a string-to-date converter
        // was set up in doInit.
        if (columnDef.getType().isDateType() && value instanceof String && hasStringToDate())
        {
            value = parseStringToDate(columnDef, (String) value);
        }
        if (columnDef.isArray() && value instanceof Array)
        {
            // For array columns a JDBC Array is replaced by the Java array it holds.
            value = ((Array) value).getArray();
        }
        return value;
    }
}
