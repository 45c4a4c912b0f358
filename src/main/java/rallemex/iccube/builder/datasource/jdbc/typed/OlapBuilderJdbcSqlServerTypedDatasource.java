/*
 * Specializes the SQL-Server-like datasource for SQL Server. Create-table names are joined with a
 * literal dot, and a table or schema that already contains a dot is rejected. Entity names are
 * wrapped in square brackets with closing brackets doubled. Table names are then split at every
 * dot into separately bracketed parts.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcSqlServerTypedDatasource extends OlapBuilderJdbcSqlServerLikeTypedDatasource {

    public OlapBuilderJdbcSqlServerTypedDatasource(OlapBuilderDriverType driverType, String dbName, String schemaName) {
        super(driverType, dbName, schemaName);
    }

    @Override
    public String getTableNameForCreateTable(DatabaseMetaData meta, @Nullable String tableCatalog, @Nullable String tableSchema, String tableName) throws SQLException {
        // getEntityNameForSqlStatement turns every dot of a table name into a part boundary. A dot
        // inside the schema or table would therefore be read as an extra name level.
        if (tableName.contains(".")) {
            throw new CdShouldNotBeHereProgrammingException("SQL Server contains a table name with a dot : " + tableName);
        }
        if (tableSchema != null && !tableSchema.isEmpty()) {
            if (tableSchema.contains(".")) {
                throw new CdShouldNotBeHereProgrammingException("SQL Server contains a table schema with a dot  : " + tableSchema);
            }
            return tableSchema + "." + tableName;
        }
        return tableName;
    }

    @Override
    public String getEntityNameForSqlStatement(DatabaseMetaData meta, String name, boolean isTable) throws SQLException {
        if (isTable) {
            // Quoting comes before the replace: "dbo.Sales" first becomes "[dbo.Sales]" and then
            // "[dbo].[Sales]". Column names keep any dot inside a single bracket pair.
            return addQuoteToEntityName(name).replace(".", "].[");
        }
        return addQuoteToEntityName(name);
    }

    private String addQuoteToEntityName(String name) {
        // Doubling "]" escapes it inside bracket quoting, so "a]b" becomes "[a]]b]".
        name = name.replace("]", "]]");
        return "[" + name + "]";
    }
}
