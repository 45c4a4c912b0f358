/*
 * Reads one logical table from several tables or queries, one per partition, whose names come from
 * the partitionsSql query. Partition keys come either from running that query or from an explicit
 * requested list. Each key is put into the partition SQL template, with $COLUMNS$ replaced by the
 * selected columns. A per-partition reader runs one such statement, while a full select joins the
 * statements of all partitions with UNION ALL. Column discovery uses columnsSql when it is set,
 * and otherwise the first partition name.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderJdbcUnionDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "jdbcUnion")
public class OlapBuilderJdbcUnionDataTable extends OlapBuilderBaseJdbcDataTable {

    /**
     * Template used when partitionSql is blank. $PARTITION$ receives the partition name as
     * formatted by the connection for a table name, and $COLUMNS$ receives the selected column
     * list. For example, key sales_2 with columns a and b gives SELECT a, b FROM sales_2, with
     * quoting left to the connection.
     */
    public static final String DEFAULT_PARTITION = "SELECT $COLUMNS$ FROM $PARTITION$";

    public static final CdProperty PARTITIONS_SQL = new CdReadWriteProperty(OlapBuilderJdbcUnionDataTable.class, "partitionsSql");
    public static final CdProperty COLUMNS_SQL = new CdReadWriteProperty(OlapBuilderJdbcUnionDataTable.class, "columnsSql");
    public static final CdProperty PARTITION_SQL = new CdReadWriteProperty(OlapBuilderJdbcUnionDataTable.class, "partitionSql");

    /**
     * Query whose first column lists the partition names. It runs during column discovery,
     * partition listing and full select.
     */
    @XmlElement(name = "partitionsSql", required = true)
    private String partitionsSql;
    /**
     * Optional template; null or blank falls back to DEFAULT_PARTITION.
     */
    @XmlElement(name = "partitionSql", required = false)
    @Nullable
    private String partitionSql;
    /**
     * Optional; when not blank, it is handed to column discovery in place of the first partition
     * name.
     */
    @XmlElement(name = "columnsSql", required = false)
    @Nullable
    private String columnsSql;


    /**
     * JAXB needs a no-argument constructor to unmarshal the jdbcUnion element.
     */
    public OlapBuilderJdbcUnionDataTable() {

    }

    public OlapBuilderJdbcUnionDataTable(final int defaultFetchSize) {
        super(defaultFetchSize);
    }

    @Override
    public boolean isNameReadOnly() {
        return false;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "JDBC Union";
    }

    @Override
    public boolean isDiscoveredInDataSource() {
        return false;
    }

    @Override
    public boolean canCleanupNotUsedColumns() {
        return true;
    }

    /**
     * A change to any of the three SQL strings forces a column refresh, since together they decide
     * where the columns are read from. newTable must be an OlapBuilderJdbcUnionDataTable, or the
     * cast throws ClassCastException.
     */
    @Override
    public boolean isRefreshColumnOnUpdate(final IOlapBuilderDataTableDef newTable) {
        if (super.isRefreshColumnOnUpdate(newTable)) {
            return true;
        }

        final OlapBuilderJdbcUnionDataTable tableUpdate = (OlapBuilderJdbcUnionDataTable) newTable;
        return !Objects.equals(this.partitionsSql, tableUpdate.partitionsSql)
                || !Objects.equals(this.columnsSql, tableUpdate.columnsSql)
                || !Objects.equals(this.partitionSql, tableUpdate.partitionSql)
                ;
    }

    @Override
    public boolean hasTablePartitioning() {
        return true;
    }

    public String getPartitionsSql() {
        return partitionsSql;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(final OlapRuntimeContext context, OlapBuilderJdbcConnection openedConnection, OlapBuilderErrorManager errorManager) throws Exception {
        String tableName;

        if (CdStringUtils.isNotNullAndNotBlank(this.columnsSql)) {
            tableName = this.columnsSql;

            if (OlapLoggers.BUILDER_TABLE.isDebugEnabled()) {
                OlapLoggers.BUILDER_TABLE.debug("DB table [" + getName() + "] discover columns from columnsSql : " + tableName);
            }
        } else {
            // This runs the partition query on the connection already opened by the caller, so no
            // pooled connection is borrowed here.
            final List<IOlapBuilderTablePartitionKey> keys = getAvailablePartitionKeys(openedConnection);

            if (!keys.isEmpty()) {
                // Columns are read from the first partition only, so the other partitions are
                // expected to expose the same columns.
                tableName = keys.get(0).getStrValue();

                if (OlapLoggers.BUILDER_TABLE.isDebugEnabled()) {
                    OlapLoggers.BUILDER_TABLE.debug("DB table [" + getName() + "] discover columns from 1st. partitionSql : " + tableName);
                }
            } else {
                // No columnsSql and no partitions means no discovery query runs, and an empty
                // column list is returned.
                tableName = null;

                if (OlapLoggers.BUILDER_TABLE.isDebugEnabled()) {
                    OlapLoggers.BUILDER_TABLE.debug("DB table [" + getName() + "] discover columns from partitionSql : none found");
                }
            }
        }

        List<? extends IOlapBuilderDataColumnDef> columns;
        if (tableName != null) {
            // The chosen name or SQL is passed to the plain JDBC table's static discovery as if it
            // were a table.
            columns = OlapBuilderJdbcDataTable.doDiscoverAllColumns(tableName, openedConnection, errorManager);
        } else {
            columns = new ArrayList<>();
        }

        return columns;
    }

    @Override
    protected List<IOlapBuilderTablePartitionKey> doGetPartitionKeys(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, @Nullable final OlapBuilderTableRequestedPartitionKeys requestedPartitions) {
        // A null request lists every partition returned by partitionsSql. Otherwise the requested
        // keys are used as given and are not checked against that query.
        if (requestedPartitions == null) {
            return getAvailablePartitionKeys(context, connectionPool);
        } else {
            return getRequestedPartitionKeys(requestedPartitions);
        }
    }

    /**
     * Borrows a pooled connection and returns it in finally, so it goes back to the pool even when
     * the lookup throws.
     */
    private List<IOlapBuilderTablePartitionKey> getAvailablePartitionKeys(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool) {
        final OlapBuilderJdbcConnection connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), getDataSource());

        try {
            return getAvailablePartitionKeys(connection);
        } finally {
            connectionPool.releaseOpenedConnection(connection);
        }
    }

    /**
     * Builds one key per row from the first column's toString, in result order and keeping
     * duplicates. For example, rows t1, NULL, t2 give the keys t1 and t2. An SQLException is
     * logged and rethrown as DATA_PROCESSING_FAILED, and the result set and statement are closed
     * in finally.
     */
    private List<IOlapBuilderTablePartitionKey> getAvailablePartitionKeys(final OlapBuilderJdbcConnection connection) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            if (OlapLoggers.BUILDER_TABLE.isDebugEnabled()) {
                OlapLoggers.BUILDER_TABLE.debug("DB table - partition names : " + this.partitionsSql);
            }

            statement = connection.createStatement(this.partitionsSql, this.fetchSize);
            resultSet = statement.executeQuery();

            final List<IOlapBuilderTablePartitionKey> keys = new ArrayList<>();
            while (resultSet.next()) {
                final Object partitionKey = resultSet.getObject(1);
                // wasNull must be read after getObject to know whether that column was SQL NULL.
                if (!resultSet.wasNull()) {
                    final String partitionKeyS = partitionKey != null ? partitionKey.toString() : null;

                    if (partitionKeyS != null) {
                        if (OlapLoggers.BUILDER_TABLE.isDebugEnabled()) {
                            OlapLoggers.BUILDER_TABLE.debug("DB table - partition name  : " + partitionKeyS);
                        }

                        keys.add(new OlapBuilderJdbcUnionTablePartitionKey(partitionKeyS));
                    }
                }
            }

            if (OlapLoggers.BUILDER_TABLE.isDebugEnabled()) {
                OlapLoggers.BUILDER_TABLE.debug("DB table - partition names : " + keys.size());
            }

            return keys;

        } catch (final SQLException ex) {
            OlapLoggers.BUILDER_TABLE.error("DB table [" + getName() + "] partition names lookup error", ex);
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.DATA_PROCESSING_FAILED, new Serializable[]{getName(), ex.getLocalizedMessage()});
        } finally {
            CdJdbcUtils.closeQuietly(resultSet);
            CdJdbcUtils.closeQuietly(statement);
        }
    }

    /**
     * Only lists of discrete keys are accepted; a range request fails with
     * RANGE_PARTITION_NOT_SUPPORTED. Each requested string becomes a key unchanged, and an empty
     * list gives no keys.
     */
    private List<IOlapBuilderTablePartitionKey> getRequestedPartitionKeys(final OlapBuilderTableRequestedPartitionKeys requestedPartitions) {
        if (requestedPartitions.isRange()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.RANGE_PARTITION_NOT_SUPPORTED, getName());
        }

        final List<IOlapBuilderTablePartitionKey> tKeys = new ArrayList<>();
        final List<String> rKeys = requestedPartitions.getKeys();

        for (String rKey : rKeys) {
            tKeys.add(new OlapBuilderJdbcUnionTablePartitionKey(rKey));
        }

        return tKeys;
    }

    /**
     * The connection is borrowed only to build the SQL, for table-name formatting and column
     * names, and is released before returning. The reader gets the pool rather than this
     * connection.
     */
    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderJdbcConnection> doCreatePartitionTableRowReaders(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, final IOlapBuilderTablePartitionKey partitionKey) {
        final OlapBuilderJdbcConnection connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), getDataSource());
        try {
            final String sql = createPartitionSql(connection, partitionKey);
            return new OlapBuilderJdbcUnionDataTablePartitionRowReader(context, connectionPool, this, partitionKey, sql);
        } catch (final SQLException ex) {
            OlapLoggers.BUILDER_TABLE.error("DB table [" + getName() + "] row-reader setup error", ex);
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.DATA_PROCESSING_FAILED, new Serializable[]{getName(), ex.getLocalizedMessage()});
        } finally {
            connectionPool.releaseOpenedConnection(connection);
        }
    }

    private String createPartitionSql(OlapBuilderJdbcConnection connection, IOlapBuilderTablePartitionKey partitionKey) throws SQLException {
        String sql = CdStringUtils.isNotNullAndNotBlank(this.partitionSql) ? this.partitionSql : DEFAULT_PARTITION;

        // String.replace substitutes every occurrence of a placeholder, so a template may use each
        // placeholder more than once.
        sql = sql.replace("$PARTITION$", connection.getTableNameForSqlStatement(partitionKey.getStrValue()));
        // When no selected column is flagged for table select, $COLUMNS$ becomes an empty string.
        sql = sql.replace("$COLUMNS$", getColumnsSql(connection));

        if (OlapLoggers.BUILDER_TABLE.isDebugEnabled()) {
            OlapLoggers.BUILDER_TABLE.debug("DB table [" + getName() + "] partitionSql setup : " + sql);
        }

        return sql;
    }

    /**
     * Joins the connection-formatted names of selected columns flagged isForTableSelect with ", ".
     * For example, a (flagged), b (not flagged) and c (flagged) give "a, c". The first flag keeps
     * a separator from leading the list.
     */
    private String getColumnsSql(final OlapBuilderJdbcConnection connection) throws SQLException {
        final StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (IOlapBuilderDataColumnDef columnDef : getSelectedColumns()) {
            if (columnDef.isForTableSelect()) {
                if (!first) {
                    sb.append(", ");
                }

                sb.append(OlapBuilderJdbcDataTable.getJbcColumnName(connection, columnDef));

                first = false;
            }
        }

        return sb.toString();
    }

    /**
     * Incremental load is rejected with DATA_PROCESSING_FAILED before any query runs.
     */
    @Override
    protected String createSelectStatement(final OlapBuilderJdbcConnection connection, final boolean incrLoad) throws SQLException {
        if (incrLoad) {
            OlapLoggers.BUILDER_TABLE.error("DB table [" + getName() + "] full row-reader setup error (incr. load)");
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_PROCESSING_FAILED, getName(), ("incr. load w/ union partitioning not supported yet"));
        }

        final List<IOlapBuilderTablePartitionKey> keys = getAvailablePartitionKeys(connection);
        // With no partitions, the select statement is an empty string.
        if (keys.isEmpty()) {
            return "";
        }

        final StringBuilder unionAll = new StringBuilder();
        // Partitions k1 and k2 give "<sql for k1> UNION ALL <sql for k2>". UNION ALL keeps rows
        // that appear in more than one partition, and every partition's statement must return the
        // same column list.
        for (int kk = 0; kk < keys.size(); kk++) {
            final IOlapBuilderTablePartitionKey key = keys.get(kk);
            if (kk > 0) {
                unionAll.append(" UNION ALL ");
            }

            unionAll.append(createPartitionSql(connection, key));
        }

        final String sql = unionAll.toString();

        return sql;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderJdbcConnection>, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection>> getValidator() {
        return new OlapBuilderJdbcUnionDataTableValidator();
    }

}
