/*
 * Reuses the Postgres naming and quoting rules for Redshift but reports no catalog name. It reads
 * result metadata through the shared doGetMetaData helper with its flag set to false and suggests
 * a fetch size of 100 rows.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcAWSRedshiftTypedDatasource extends OlapBuilderJdbcPostgresTypedDatasource {
  public OlapBuilderJdbcAWSRedshiftTypedDatasource(final OlapBuilderDriverType driverType,
                                                   final String dbName,
                                                   final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected @Nullable String getCatalogName() {
    return null;
  }

  @Override
  public void onResultSetMetaData(final IBuilderJdbcConnection openedConnection,
                                  final String sqlStatement,
                                  final GetMetaDataProcessor processor) throws SQLException {
    // Replaces any inherited handling with the shared helper and passes false for its flag.
    doGetMetaData(openedConnection, sqlStatement, processor, false);
  }

  @Override
  public int getDefaultFetchSize() {
    return 100;
  }
}
