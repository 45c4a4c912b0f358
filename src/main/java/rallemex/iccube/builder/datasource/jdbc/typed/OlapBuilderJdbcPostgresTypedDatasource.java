/*
 * Adapts the SQL Server-like datasource for Postgres and lists materialized views as tables too.
 * Names that are not tables are always quoted. Tables are first qualified by adaptTableName and
 * quoted only when their case differs from the case the database stores.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class OlapBuilderJdbcPostgresTypedDatasource extends OlapBuilderJdbcSqlServerLikeTypedDatasource {

  public OlapBuilderJdbcPostgresTypedDatasource(final OlapBuilderDriverType driverType,
                                                final String dbName,
                                                final String schemaName) {
    super(driverType, dbName, schemaName);
  }

  @Override
  protected String[] getTableTypes() {
    String[] typesS = super.getTableTypes();
    // Appends one entry to the inherited types; for example TABLE, VIEW becomes TABLE, VIEW,
    // MATERIALIZED VIEW.
    String[] types = new String[typesS.length + 1];
    System.arraycopy(typesS, 0, types, 0, typesS.length);
    types[typesS.length] = "MATERIALIZED VIEW";
    return types;
  }

  @Override
  public String getEntityNameForSqlStatement(final DatabaseMetaData meta, String name, boolean isTable) throws SQLException {
    name = isTable ? adaptTableName(meta, name) : name;
    String quoteString = meta.getIdentifierQuoteString();

    // A name that already contains the quote string is returned unchanged. With lower-case
    // storage, Orders is quoted while orders is left bare.
    if (!name.contains(quoteString)) {
      if (!isTable) {
        return addQuoteToEntityName(name, quoteString);
      }
      if (meta.storesLowerCaseIdentifiers() && !name.equals(name.toLowerCase())) {
        return addQuoteToEntityName(name, quoteString);
      }
      if (meta.storesUpperCaseIdentifiers() && !name.equals(name.toUpperCase())) {
        return addQuoteToEntityName(name, quoteString);
      }
    }
    return name;
  }

  private String addQuoteToEntityName(String name, String quoteString) {
    // Only the part after the last dot is quoted, so s.Orders becomes s."Orders". A name with no
    // dot, or one ending in a dot, is quoted whole.
    int dotPosition = name.lastIndexOf('.');
    if (dotPosition != -1 && dotPosition < name.length() - 1) {
      return name.substring(0, dotPosition + 1)
             + quoteString
             + name.substring(dotPosition + 1)
             + quoteString;
    }
    return quoteString + name + quoteString;
  }

}
