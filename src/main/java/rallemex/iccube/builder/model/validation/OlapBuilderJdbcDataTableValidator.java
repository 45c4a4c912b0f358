/*
 * Confirms that a JDBC data table's name resolves to exactly one table in the database metadata.
 * The lookup goes through the data source's getDbTables with the connection's metadata, then the
 * rows are counted, logging each at debug level. Zero matches and several matches both yield
 * false, the latter with an error log; SQL failures propagate to the caller.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OlapBuilderJdbcDataTableValidator extends OlapBuilderNonEmptyDataTableValidator<
                OlapBuilderJdbcConnection,
                IOlapBuilderDataSource<OlapBuilderJdbcConnection>> {

    public OlapBuilderJdbcDataTableValidator() {
        super(false);
    }

    @Override
    protected boolean checkTableExists(
                    OlapRuntimeContext context,
                    OlapBuilderJdbcConnection connection,
                    IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> dataTable)
                    throws SQLException {

        final OlapBuilderJdbcDataSource dataSource = connection.getDataSource();
        final String dataTableName = dataTable.getName();

        // The debug guard avoids building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[DB] validating existence of table [" + dataTableName + "] started");
        }

        boolean found = false;
        ResultSet rs = null;
        try {
            // Every row is a table whose name matches, possibly in different schemas or catalogs.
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
                // A second row means the name is ambiguous, e.g. the same table in two schemas, so
                // the result is reset to false and the scan stops.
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
            // The result set is closed even when the lookup or iteration throws, and rs may still
            // be null here if getDbTables failed.
            CdJdbcUtils.closeQuietly(rs);
        }
        return found;
    }
}
