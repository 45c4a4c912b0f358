/*
 * Adapts the MySQL-style datasource for Hive. It reports no catalog, turns off the parent's own
 * quoting branch and wraps names in backticks itself, with a default fetch size of 100 rows.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderHiveSqlTypedDatasource extends OlapBuilderJdbcMySQLTypedDatasource {

  public OlapBuilderHiveSqlTypedDatasource(final OlapBuilderDriverType driverType, final String dbName, final String schemaName) {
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

  @Override
  public String getEntityNameForSqlStatement(final DatabaseMetaData meta, final String name, boolean isTable) throws SQLException {
    // Because isUsingBackticks is false, the parent hands the name on to its own superclass. A
    // result without a leading backtick is then wrapped, so orders becomes `orders`.
    String entityName = super.getEntityNameForSqlStatement(meta, name, isTable);
    if (!entityName.startsWith("`")) {
      entityName = "`" + entityName + "`";
    }
    return entityName;
  }

  @Override
  public int getDefaultFetchSize() {
    return 100;
  }
}
