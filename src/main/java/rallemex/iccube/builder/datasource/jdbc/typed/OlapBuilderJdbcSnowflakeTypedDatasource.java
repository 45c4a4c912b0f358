/*
 * Adapts the MySQL datasource for Snowflake without backtick quoting. Table names are qualified
 * with the catalog and the schema, each added only when it is non-blank.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class OlapBuilderJdbcSnowflakeTypedDatasource extends OlapBuilderJdbcMySQLTypedDatasource {

  public OlapBuilderJdbcSnowflakeTypedDatasource(final OlapBuilderDriverType driverType, final String dbName, final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected boolean isUsingBackticks() {
    return false;
  }

  @Override
  protected String adaptTableName(DatabaseMetaData meta, String tableName) throws SQLException {
    final String sep = meta.getCatalogSeparator();
    // With catalog DB, schema PUBLIC and separator ".", table T becomes DB.PUBLIC.T; with a blank
    // schema it becomes DB.T.
    return prepend(getCatalogName(), sep) + prepend(getSchemaName(), sep) + tableName;
  }

  @NotNull
  private String prepend(final String name, final String sep) {
    return CdStringUtils.isNotNullAndNotBlank(name) ? name + sep : "";
  }
}
