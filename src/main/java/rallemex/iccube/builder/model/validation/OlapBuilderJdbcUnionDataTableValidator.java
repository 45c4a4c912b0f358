/*
 * Validates a JDBC union table, which must define the SQL that yields its partitions, before the
 * parent's table checks run. checkTableExists then looks the table name up in the database
 * metadata and succeeds only when exactly one table matches. Errors from the partition check go to
 * the context, while ambiguous matches are only logged; SQL failures propagate to the caller.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcUnionDataTable;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OlapBuilderJdbcUnionDataTableValidator extends OlapBuilderNonEmptyDataTableValidator<
                OlapBuilderJdbcConnection,
                IOlapBuilderDataSource<OlapBuilderJdbcConnection>> {

    public OlapBuilderJdbcUnionDataTableValidator() {
        super(false);
    }

    @Override
    protected boolean checkTable(
                    OlapBuilderValidationContext context,
                    OlapBuilderJdbcConnection connection,
                    IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> dataTable)
                    throws SQLException {
        // Only union tables need partitions SQL; other table types go straight to the parent
        // check.
        if (dataTable instanceof final OlapBuilderJdbcUnionDataTable table) {
            final String partitionNamesSql = table.getPartitionsSql();
            // A blank or missing partitions query adds an error and returns false without running
            // the parent's checks.
            if (CdStringUtils.isNullOrBlank(partitionNamesSql)) {
                context.addError(
                                OlapBuilderJdbcUnionDataTable.PARTITIONS_SQL,
                                OlapBuilderErrorCode.EMPTY_PARTITIONS_SQL_STATEMENT,
                                dataTable.getName());
                return false;
            }
        }
        // The parent's checkTable runs only after the partitions SQL is present.
        return super.checkTable(context, connection, dataTable);
    }

    @Override
    protected boolean checkTableExists(
                    OlapRuntimeContext context,
                    OlapBuilderJdbcConnection connection,
                    IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> dataTable)
                    throws SQLException {

        // Same lookup as in OlapBuilderJdbcDataTableValidator, repeated here because this class
        // extends the non-empty validator directly.
        final OlapBuilderJdbcDataSource dataSource = connection.getDataSource();
        final String dataTableName = dataTable.getName();

        // The debug guard avoids building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[DB] validating existence of table [" + dataTableName + "] started");
        }

        boolean found = false;
        ResultSet rs = null;
        try {
            // Every returned row is a table whose name matches, possibly in different schemas or
            // catalogs.
            rs = dataSource.getDbTables(connection.getMetaData(), dataTableName);

            while (rs.next()) {
                final String tableCatalog = rs.getString("TABLE_CAT");
                final String tableSchema = rs.getString("TABLE_SCHEM");
                final String tableType = rs.getString("TABLE_TYPE");
                final String tableName = rs.getString("TABLE_NAME");

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[DB] table info : "
                                    + tableName
                                    + " . "
                                    + tableType
                                    + " . schema:"
                                    + tableSchema
                                    + " . catalog:"
                                    + tableCatalog);
                }
                // A second matching row means the name is ambiguous, e.g. the same table in two
                // schemas, so found is reset to false and the scan stops; zero rows also leave it
                // false.
                if (found) {
                    LOGGER.error("[DB] table validation error - multiple DB tables : " + tableName);
                    found = false;
                    break;
                } else {
                    found = true;
                }
            }
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[DB] validating existence of table [" + dataTableName + "] done");
            }
            // Closing in finally releases the result set even when the metadata query or iteration
            // throws; rs may still be null if getDbTables failed.
            CdJdbcUtils.closeQuietly(rs);
        }
        return found;
    }
}
