/*
 * Configures a generic JDBC source in which the literal text NULL as catalog or schema means no
 * value. Result metadata comes from the shared helper with its flag set to true.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcPlainTypedDatasource extends OlapBuilderJdbcTypedDatasource {
  public OlapBuilderJdbcPlainTypedDatasource(final OlapBuilderDriverType driverType,
                                             final String dbName,
                                             final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected @Nullable String getCatalogName() {
    // The match is exact and case-sensitive: NULL yields null, while null or Null are passed on as
    // names.
    return dbName.equals("NULL") ? null : dbName;
  }

  @Override
  protected @Nullable String getSchemaName() {
    return schemaName.equals("NULL") ? null : schemaName;
  }

  @Override
  public void onResultSetMetaData(final IBuilderJdbcConnection openedConnection,
                                  final String sqlStatement,
                                  final GetMetaDataProcessor processor) throws SQLException {
    doGetMetaData(openedConnection, sqlStatement, processor, true);
  }
}
