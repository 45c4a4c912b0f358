/*
 * Handles MySQL-style sources: the database name is used as the catalog and names are wrapped in
 * the driver's identifier quote string. Result metadata comes from the prepared statement or, when
 * the driver gives none before execution, from running it for one row. Subclasses switch off the
 * quoting through isUsingBackticks.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class OlapBuilderJdbcMySQLTypedDatasource extends OlapBuilderJdbcTypedDatasource {

  public OlapBuilderJdbcMySQLTypedDatasource(final OlapBuilderDriverType driverType, final String dbName, final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected String getCatalogName() {
    return dbName;
  }

  @Override
  public void onResultSetMetaData(final IBuilderJdbcConnection openedConnection,
                                  final String sqlStatement,
                                  final GetMetaDataProcessor processor) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = openedConnection.createStatement(sqlStatement, 1);

      ResultSetMetaData meta = stmt.getMetaData();
      // JDBC allows getMetaData to return null before execution. Capping the rows at 1 keeps the
      // fallback query cheap while still yielding column metadata.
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

  protected boolean isUsingBackticks() {
    return true;
  }

  @Override
  public String getEntityNameForSqlStatement(final DatabaseMetaData meta, final String name, boolean isTable) throws SQLException {
    if (!isUsingBackticks()) {
      return super.getEntityNameForSqlStatement(meta, name, isTable);
    }

    String quoteString = meta.getIdentifierQuoteString();
    // A name that already holds the quote string, such as `db`.`t`, is taken as quoted and left
    // alone. Otherwise t becomes `t` when the quote string is a backtick.
    if (name.contains(quoteString)) {
      return name;
    }
    return quoteString + name + quoteString;
  }
}
