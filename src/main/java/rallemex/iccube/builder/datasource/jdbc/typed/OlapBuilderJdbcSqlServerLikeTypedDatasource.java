/*
 * Adapts the generic JDBC metadata lookups to SQL-Server-style databases. The configured database
 * name is used as the JDBC catalog, and "sys" and "information_schema" are passed as excluded
 * schemas. A "schema.table" argument is split at its first dot, and its schema part replaces the
 * configured schema. Create-table names join schema and table with the driver's catalog separator.
 * Result-set metadata is read from a prepared statement that is never executed.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderJdbcSqlServerLikeTypedDatasource extends OlapBuilderJdbcTypedDatasource {

    public OlapBuilderJdbcSqlServerLikeTypedDatasource(OlapBuilderDriverType driverType, String dbName, String schemaName) {
        // The base constructor lowercases this semicolon-separated list, so isSchemaAccepted also
        // rejects "SYS" or "Information_Schema".
        super(driverType, dbName, schemaName, "sys;information_schema");
    }

    @Override
    protected String getCatalogName() {
        return dbName;
    }

    @Override
    public ResultSet getDbTables(DatabaseMetaData metaData, @Nullable String tableNamePattern) throws SQLException {
        String catalogName = getCatalogName();
        String schemaName = getSchemaNameForMetaRetrieval();
        // Only the first dot splits: "dbo.Sales" gives schema "dbo" and pattern "Sales", and
        // "a.b.c" gives schema "a" and pattern "b.c". Without a dot, the configured schema is
        // kept, or null when it is blank.
        if (tableNamePattern != null && tableNamePattern.contains(".")) {
            int dotPos = tableNamePattern.indexOf(".");
            schemaName = tableNamePattern.substring(0, dotPos);
            tableNamePattern = tableNamePattern.substring(dotPos + 1);
        }

        String[] types = getTableTypes();
        ResultSet rs = metaData.getTables(catalogName, schemaName, tableNamePattern, types);
        return rs;
    }

    @Override
    public ResultSet getDbColumns(DatabaseMetaData metaData, String tableName) throws SQLException {
        String catalogName = getCatalogName();
        String schemaName = getSchemaNameForMetaRetrieval();
        // Same first-dot split as getDbTables. A null or dot-free name keeps the configured
        // schema, and the null column pattern does not narrow the columns returned.
        if (tableName != null && tableName.contains(".")) {
            int dotPos = tableName.indexOf(".");
            schemaName = tableName.substring(0, dotPos);
            tableName = tableName.substring(dotPos + 1);
        }
        ResultSet rs = metaData.getColumns(catalogName, schemaName, tableName, null);
        return rs;
    }

    @Override
    public String getTableNameForCreateTable(DatabaseMetaData meta, @Nullable String tableCatalog, @Nullable String tableSchema, String tableName) throws SQLException {
        // A null or empty schema yields the bare table name. With a driver separator of ".",
        // schema "dbo" and table "Sales" give "dbo.Sales".
        if (tableSchema != null && !tableSchema.isEmpty()) {
            return tableSchema + getCatalogSeparator(meta) + tableName;
        }
        return tableName;
    }

    /**
     * Overridable, so a subclass can replace the separator the driver reports.
     */
    protected String getCatalogSeparator(DatabaseMetaData meta) throws SQLException {
        return meta.getCatalogSeparator();
    }

    @Override
    public void onResultSetMetaData(IBuilderJdbcConnection openedConnection, String sqlStatement, GetMetaDataProcessor processor) throws SQLException {
        // false: the statement is only prepared, and its metadata is read without running the
        // query.
        doGetMetaData(openedConnection, sqlStatement, processor, false);
    }
}
