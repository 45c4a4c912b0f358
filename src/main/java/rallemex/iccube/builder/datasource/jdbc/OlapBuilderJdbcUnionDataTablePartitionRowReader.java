/*
 * Reads the rows of one partition of a union table. The caller supplies the partition's SQL
 * already built, and initialisation runs it on the reader's connection with the table's fetch
 * size. The reader's name and partition key both come from the key it was given.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcUnionDataTablePartitionRowReader extends OlapBuilderJdbcDataTableRowReader {

    protected final OlapBuilderJdbcUnionTablePartitionKey partitionKey;
    protected final String partitionSql;

    public OlapBuilderJdbcUnionDataTablePartitionRowReader(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, final OlapBuilderBaseJdbcDataTable table, final IOlapBuilderTablePartitionKey partitionKey, final String partitionSql) {
        super(context, connectionPool, -1, table);

        // The key must be an OlapBuilderJdbcUnionTablePartitionKey, as produced by the union
        // table, or the cast throws ClassCastException.
        this.partitionKey = (OlapBuilderJdbcUnionTablePartitionKey) partitionKey;
        this.partitionSql = partitionSql;
    }

    @Override
    public void doInit() {
        // Base initialisation runs before the statement is created on this.connection. The
        // statement and its result set are kept in the inherited fields.
        super.doInit();

        try {
            if (OlapLoggers.BUILDER_TABLE.isDebugEnabled()) {
                OlapLoggers.BUILDER_TABLE.debug("DB table - [partition : " + this.partitionKey + "] [fetchSize : " + this.table.fetchSize + "] " + this.partitionSql);
            }

            this.statement = this.connection.createStatement(this.partitionSql, this.table.fetchSize);
            this.resultSet = this.statement.executeQuery();

        } catch (final SQLException ex) {
            // The SQLException is logged with the internal table name, then rethrown as
            // DATA_PROCESSING_FAILED carrying the end-user table name and the driver's message.
            OlapLoggers.BUILDER_TABLE.error("DB table [" + getTableName() + "] processing error", ex);
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_PROCESSING_FAILED, getFullTableNameForEndUser(), ex.getLocalizedMessage());
        }
    }

    @Override
    public String getName() {
        return this.partitionKey.getName();
    }

    @Nullable
    @Override
    public IOlapBuilderTablePartitionKey getPartitionKey() {
        return this.partitionKey;
    }

}
