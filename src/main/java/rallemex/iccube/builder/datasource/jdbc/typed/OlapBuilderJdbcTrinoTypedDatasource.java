/*
 * Configures metadata access for Trino. The catalog comes from its own constructor argument, not
 * from the database name. Table discovery is limited to tables and views, and result-set metadata
 * is read from a prepared statement without running it. Non-table names such as columns are always
 * wrapped in the driver's identifier quote. Table names are quoted only when their case differs
 * from the case the driver stores identifiers in.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcTrinoTypedDatasource extends OlapBuilderJdbcTypedDatasource {

    /**
     * Narrower than the base list, because synonyms are left out.
     */
    protected static final String[] TABLE_TYPES = new String[]{ "TABLE", "VIEW" };

    private final String catalogName;

    public OlapBuilderJdbcTrinoTypedDatasource(OlapBuilderDriverType driverType, String catalogName, String schemaName) {
        // The base dbName receives "?", and this class never reads it, because getCatalogName
        // returns the separate catalogName field.
        super(driverType, "?", schemaName);// the catalog is kept separately in catalogName
        this.catalogName = CdXmlParametersUtils.replace(catalogName);
    }

    @Override
    protected String[] getTableTypes() {
        return TABLE_TYPES;
    }

    @Override
    protected @Nullable String getCatalogName() {
        return catalogName;
    }

    @Override
    public void onResultSetMetaData(IBuilderJdbcConnection openedConnection, String sqlStatement, GetMetaDataProcessor processor) throws SQLException {
        doGetMetaData(openedConnection, sqlStatement, processor, false);
    }

    @Override
    public String getEntityNameForSqlStatement(DatabaseMetaData meta, String name, boolean isTable) throws SQLException {
        name = isTable ? adaptTableName(meta, name) : name;
        String quoteString = meta.getIdentifierQuoteString();
        // A name that already contains the quote string is returned unchanged, so pre-quoted names
        // are not wrapped twice.
        if (!name.contains(quoteString)) {
            if (!isTable) {// non-table names are always quoted
                return addQuoteToEntityName(name, quoteString);
            }
            // With lower-case storage and a double-quote string, the table "Sales" is returned as
            // "\"Sales\"", while "sales" stays bare.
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
        return quoteString + name + quoteString;
    }
}
