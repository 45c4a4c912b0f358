/*
 * Reuses the MySQL datasource for HyperSQL without backtick quoting, so name quoting falls through
 * to the base class, and it reports no catalog name.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcHyperSqlTypedDatasource extends OlapBuilderJdbcMySQLTypedDatasource {

  public OlapBuilderJdbcHyperSqlTypedDatasource(final OlapBuilderDriverType driverType, final String dbName, final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected boolean isUsingBackticks() {
    return false;
  }

  @Override
  protected @Nullable String getCatalogName() {
    return null;
  }
}
