/*
 * Defines a JDBC table whose rows come from a user-written SQL statement instead of a named
 * database table, XML-bound as jdbcStatement. Columns are found by having the typed data source
 * report the result-set metadata of the statement. The load query is the statement itself;
 * incremental loads use a dedicated incremental statement or wrap the main one as a subquery
 * filtered by the base class's incremental where clause. A change in the SQL text forces a column
 * refresh on update.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcTypedDatasource;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderJdbcStatementValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlRootElement(name = "jdbcStatement")
public class OlapBuilderJdbcStatementDataTable
    extends
    OlapBuilderBaseJdbcDataTable
{
    public static final CdProperty SQL_STATEMENT = new CdReadWriteProperty(OlapBuilderJdbcStatementDataTable.class,
        "sql");
    public static final CdProperty SQL_INCREMENTAL_STATEMENT = new CdReadWriteProperty(
        OlapBuilderJdbcStatementDataTable.class, "sqlIncremental");

    @XmlElement(name = "sqlStatement", required = true)
    private String sqlStatement;

    /**
     * Optional override for incremental loads; when null or blank, createSelectStatement wraps
     * sqlStatement instead.
     */
    @XmlElement(name = "sqlIncremental", required = true)
    private String sqlIncremental;

    public OlapBuilderJdbcStatementDataTable()
    {
        super();
    }

    public OlapBuilderJdbcStatementDataTable(int defaultFetchSize)
    {
        super(defaultFetchSize);
    }

    public OlapBuilderJdbcStatementDataTable(String tableName, String sqlStatement)
    {
        this(tableName, sqlStatement, DEFAULT_FETCH_SIZE);
    }

    public OlapBuilderJdbcStatementDataTable(String tableName, String sqlStatement, int defaultFetchSize)
    {
        super(tableName, defaultFetchSize);
        this.sqlStatement = sqlStatement;
    }

    @Override
    public boolean isNameReadOnly()
    {
        return false;
    }

    @Override
    public String getInternalFriendlyTypeName()
    {
        return "JDBC Statement";
    }

    public String getSql()
    {
        return sqlStatement;
    }

    public void setSql(String sql)
    {
        this.sqlStatement = sql;
    }

    public String getSqlIncremental()
    {
        return sqlIncremental;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context,
                                                                             OlapBuilderJdbcConnection openedConnection,
                                                                             OlapBuilderErrorManager errorManager)
        throws Exception
    {
        if (OlapLoggers.BUILDER.isDebugEnabled())
        {
            OlapLoggers.BUILDER.debug("[DB] discovering columns for table [" + getName() + "] started");
        }
        try {
            List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
            // The cast requires the table's data source to be an OlapBuilderJdbcDataSource.
            OlapBuilderJdbcTypedDatasource typedDataSource = ((OlapBuilderJdbcDataSource) getDataSource()).getOrCreateTypedDataSource();
            // The callback appends columns built from the statement's metadata, tagged
            // "sql-statement", into the list that is returned once the call completes.
            typedDataSource.onResultSetMetaData(openedConnection, getSql(),
                meta -> OlapBuilderJdbcDataSource.addColumnsFromQueryMeta(columns, meta, "sql-statement"));
            return columns;
        }
        finally {
            // Runs in finally, so the done message is logged even when discovery throws.
            if (OlapLoggers.BUILDER.isDebugEnabled())
            {
                OlapLoggers.BUILDER.debug("[DB] discovering columns for table [" + getName() + "] done");
            }
        }
    }

    @Override
    protected String createSelectStatement(OlapBuilderJdbcConnection connection, boolean incrLoad)
        throws SQLException
    {
        String ret;
        if (incrLoad)
        {
            // Whitespace-only incremental SQL counts as absent and falls back to the wrapped form.
            if (CdStringUtils.isNotNullAndNotBlank(sqlIncremental))
            {
                ret = sqlIncremental;
            }
            else
            {
                // Example: sql "SELECT a FROM t" becomes "SELECT * FROM (SELECT a FROM t) temp "
                // followed by the incremental where clause; the alias names the derived table,
                // which many databases require.
                ret = "SELECT * FROM (" + getSql() + ") temp " + getIncrementalWhereClause(connection);
            }
        }
        else
        {
            ret = getSql();
        }
        return ret;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderJdbcConnection>, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection>> getValidator()
    {
        return new OlapBuilderJdbcStatementValidator();
    }

    /**
     * The statement is not discovered in the DB
     */
    @Override
    public boolean isDiscoveredInDataSource()
    {
        return false;
    }

    @Override
    public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable)
    {
        // Returns true whenever the base class already asks for a refresh; otherwise only when the
        // SQL text differs, with two null statements counting as equal. The cast requires newTable
        // to be a statement table.
        if (!super.isRefreshColumnOnUpdate(newTable))
        {
            OlapBuilderJdbcStatementDataTable tableUpdate = (OlapBuilderJdbcStatementDataTable) newTable;
            return !Objects.equals(sqlStatement, tableUpdate.sqlStatement);
        }
        return true;
    }
}
