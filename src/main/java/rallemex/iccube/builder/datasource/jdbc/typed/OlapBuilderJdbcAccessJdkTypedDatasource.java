/*
 * Configures a JDBC source that always reports a null catalog, so the dbName given to the
 * constructor is passed up but never returned as the catalog. Result metadata comes from the
 * shared doGetMetaData helper with its flag set to false.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.SQLException;

public class OlapBuilderJdbcAccessJdkTypedDatasource extends OlapBuilderJdbcTypedDatasource {
  public OlapBuilderJdbcAccessJdkTypedDatasource(final OlapBuilderDriverType driverType,
                                                 final String dbName,
                                                 final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected String getCatalogName() {
    return null;
  }

  @Override
  public void onResultSetMetaData(final IBuilderJdbcConnection openedConnection,
                                  final String sqlStatement,
                                  final GetMetaDataProcessor processor) throws SQLException {
    doGetMetaData(openedConnection, sqlStatement, processor, false);
  }

}
