/*
 * Handles Oracle sources with no catalog. The schema is the given schema or, when that is blank,
 * the user name. Result metadata comes from the prepared statement; if that yields nothing or
 * fails with error code 17144, the statement is run for one row and the metadata is read from its
 * result.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcOracleTypedDatasource extends OlapBuilderJdbcTypedDatasource {

  public OlapBuilderJdbcOracleTypedDatasource(final OlapBuilderDriverType driverType,
                                              final String dbName,
                                              final String user,
                                              final String schemaName) {
    // For user APP and a blank schema, the schema becomes APP; a non-blank schema is always used
    // as given.
    super(driverType,
          dbName,
          CdStringUtils.isNotNullAndNotBlank(schemaName) ? schemaName : user);
  }

  @Override
  protected @Nullable String getCatalogName() {
    return null;
  }

  @Override
  public void onResultSetMetaData(final IBuilderJdbcConnection openedConnection,
                                  final String sqlStatement,
                                  final GetMetaDataProcessor processor) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      ResultSetMetaData meta = null;
      stmt = openedConnection.createStatement(sqlStatement, 1);
      try {
        meta = stmt.getMetaData();
      } catch (SQLException ex) {
        // Only that one code is tolerated. Any other failure is rethrown, and the finally block
        // still closes the statement.
        if (ex.getErrorCode() != 17144) {
          throw ex;
        }
        // error code 17144: fall back to executing the statement below
      }

      if (meta == null) {
        stmt.setMaxRows(1);
        rs = stmt.executeQuery();
        meta = rs.getMetaData();
      }
      processor.onValid(meta);
    } finally {
      CdJdbcUtils.closeQuietly(rs);
      CdJdbcUtils.closeQuietly(stmt);
    }
  }
}
