/*
 * Configures a Kylin source with no catalog and its own copy of the schema name. Result metadata
 * is read through the shared helper with its flag set to true, and entity names are used exactly
 * as given.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcKylinTypedDatasource extends OlapBuilderJdbcTypedDatasource {
  /**
   * getSchemaName returns this field as is, and it may be null, instead of going through the
   * inherited getter.
   */
  private final String schemaName;

  public OlapBuilderJdbcKylinTypedDatasource(final OlapBuilderDriverType driverType, final String dbName, final String schemaName) {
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
  public String getEntityNameForSqlStatement(final DatabaseMetaData meta, final String name, boolean isTable) {
    // No quoting or qualification is applied: the name goes into the SQL exactly as supplied, so
    // it must already be valid as written.
    return name;
  }
}
