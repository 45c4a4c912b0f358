/*
 * Qualifies table names with the configured schema using the driver's catalog separator and
 * reports no catalog name. Result metadata is read through the shared helper with its flag set to
 * false.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcDb2TypedDatasource extends OlapBuilderJdbcTypedDatasource {

  public OlapBuilderJdbcDb2TypedDatasource(final OlapBuilderDriverType driverType, final String dbName, final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected String adaptTableName(DatabaseMetaData meta, String tableName) throws SQLException {
    // The schema and the separator must both be non-blank. With schema SALES and separator ".",
    // the table ORDERS becomes SALES.ORDERS; otherwise the name is returned unchanged, even if it
    // is already qualified.
    String catalogSeparator = meta.getCatalogSeparator();
    if (CdStringUtils.isNotNullAndNotBlank(schemaName) && CdStringUtils.isNotNullAndNotBlank(catalogSeparator)) {
      return schemaName + catalogSeparator + tableName;
    }
    return tableName;
  }

  @Override
  protected @Nullable String getCatalogName() {
    return null;
  }

  @Override
  public void onResultSetMetaData(final IBuilderJdbcConnection openedConnection,
                                  final String sqlStatement,
                                  final GetMetaDataProcessor processor) throws SQLException {
    doGetMetaData(openedConnection, sqlStatement, processor, false);
  }
}
