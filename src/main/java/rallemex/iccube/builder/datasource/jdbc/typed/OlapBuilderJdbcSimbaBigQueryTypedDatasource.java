/*
 * Configures a BigQuery source through the Simba driver, where tables are addressed as
 * schema.table. The configured schema prefixes bare table names, and when it is blank the table's
 * own schema prefixes names for CREATE TABLE. Column lookup splits a qualified name back into
 * schema and table, autocommit is reported unsupported, and names go into SQL unquoted.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcSimbaBigQueryTypedDatasource extends OlapBuilderJdbcTypedDatasource {
  /**
   * Shadows the inherited field, so the getters and helpers here see the raw constructor value.
   */
  private final String schemaName;

  public OlapBuilderJdbcSimbaBigQueryTypedDatasource(final OlapBuilderDriverType driverType, final String dbName, final String schemaName) {
    super(driverType, dbName, schemaName);
    this.schemaName = schemaName;
  }

  @Override
  protected @Nullable String getCatalogName() {
    return null;
  }

  @Override
  protected @Nullable String getSchemaName() {
    return schemaName;
  }

  @Override
  public void onResultSetMetaData(final IBuilderJdbcConnection openedConnection,
                                  final String sqlStatement,
                                  final GetMetaDataProcessor processor) throws SQLException {
    doGetMetaData(openedConnection, sqlStatement, processor, true);
  }

  @Override
  public String getTableNameForCreateTable(final DatabaseMetaData meta,
                                           final @Nullable String tableCatalog,
                                           final @Nullable String tableSchema,
                                           final String tableName) throws SQLException {
    // The table's own schema is used only when no schema is configured: a blank schema with
    // tableSchema sales and table orders gives sales.orders.
    if (CdStringUtils.isNullOrBlank(schemaName) && CdStringUtils.isNotNullAndNotBlank(tableSchema)) {
      return tableSchema + "." + tableName;
    }
    return tableName;
  }

  @Override
  public ResultSet getDbColumns(DatabaseMetaData metaData, String tableName) throws SQLException {
    String catalogName = getCatalogName();
    String schemaName = getSchemaNameForMetaRetrieval();
    // A name like sales.orders overrides the schema and becomes the table orders. A name with more
    // than one dot, such as p.sales.orders, is passed through whole.
    if (tableName.contains(".")) {
      String[] pattern = tableName.split("\\.");
      if (pattern.length == 2) {
        schemaName = pattern[0];
        tableName = pattern[1];
      }
    }
    final ResultSet rs = metaData.getColumns(catalogName, schemaName, tableName, null);
    return rs;
  }

  @Override
  protected String adaptTableName(final DatabaseMetaData meta, String tableName) {
    // Already qualified names are kept as they are; with schema sales, orders becomes
    // sales.orders.
    return !tableName.contains(".") && !CdStringUtils.isNullOrBlank(schemaName) ?
        schemaName + "." + tableName : tableName;
  }

  @Override
  public boolean supportsAutoCommit() {
    return false;
  }

  @Override
  public String getEntityNameForSqlStatement(final DatabaseMetaData meta, final String name, boolean isTable){
    return name;
  }
}
