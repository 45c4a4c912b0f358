/*
 * Adapts the Sybase datasource for SQL Anywhere with an empty catalog name and a fixed "."
 * separator, and wraps names in double quotes for SQL.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class OlapBuilderJdbcSqlAnywhereTypedDatasource extends OlapBuilderJdbcSybaseTypedDatasource {

  public static final String CATALOG_SEPARATOR = ".";

  public OlapBuilderJdbcSqlAnywhereTypedDatasource(final OlapBuilderDriverType driverType, final String dbName, final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected String getCatalogName() {
    return "";
  }

  @Override
  protected String getCatalogSeparator(final DatabaseMetaData meta) throws SQLException {
    return CATALOG_SEPARATOR;
  }

  @Override
  public String getEntityNameForSqlStatement(final DatabaseMetaData meta, final String name, boolean isTable) throws SQLException {
    if (isTable) {
      // Table names may be schema-qualified and go through asTableNameForQuery; other names are
      // quoted whole.
      return asTableNameForQuery(name);
    }
    return addQuotedChar(name);
  }

  protected String asTableNameForQuery(String tableName) throws SQLException {
    // A name is split only when it contains both a space and a dot: dbo.my table becomes "dbo"."my
    // table", while dbo.orders is quoted whole as "dbo.orders".
    if (tableName.contains(" ") && tableName.contains(".")) {
      String[] names = tableName.split("\\.");
      return addQuotedChar(names[0]) + "." + addQuotedChar(names[1]);
    } else {
      return addQuotedChar(tableName);
    }
  }

  @NotNull
  private String addQuotedChar(String tableOrColName) {
    return "\"" + tableOrColName + "\"";
  }
}
