/*
 * Base class for database-specific JDBC behaviour in the builder. It resolves the catalog and
 * schema for metadata lookups, filters excluded schemas and quotes identifiers for generated SQL.
 * It also writes cached rows back with batched UPDATE and INSERT statements. Subclasses must
 * supply getCatalogName and onResultSetMetaData, and may override hooks such as getTableTypes,
 * adaptTableName and getTableNameForCreateTable. updateOrInsert ties the write path together: it
 * quotes the table name, opens a write connection, runs doInsertOrUpdate and commits once at the
 * end.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.collection.CdIComparableList;
import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.iccube.builder.datasource.jdbc.IBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataTable;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import java.lang.reflect.InvocationTargetException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public abstract class OlapBuilderJdbcTypedDatasource {

    /**
     * Default table types passed to DatabaseMetaData.getTables. Subclasses narrow them by
     * overriding getTableTypes.
     */
    private static final String[] TABLE_TYPES = new String[]{ "TABLE", "VIEW", "SYNONYM" };

    protected final OlapBuilderDriverType driverType;
    protected final String dbName;
    protected final String schemaName;
    /**
     * Holds lowercased schema names, and is empty when the constructor got none.
     */
    protected final Set<String> excludedSchemas;

    public OlapBuilderJdbcTypedDatasource(OlapBuilderDriverType driverType, String dbName, String schemaName) {
        this(driverType, dbName, schemaName, null);
    }

    protected OlapBuilderJdbcTypedDatasource(OlapBuilderDriverType driverType, String dbName, String schemaName, String excludedSchemas) {
        this.driverType = driverType;
        this.dbName = CdXmlParametersUtils.replace(dbName);
        this.schemaName = CdXmlParametersUtils.replace(schemaName);
        // "sys;information_schema" becomes {"sys", "information_schema"}. A null argument gives
        // the immutable empty set.
        this.excludedSchemas = excludedSchemas == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(CdXmlParametersUtils.replace(excludedSchemas).toLowerCase().split(";")));
    }

    public ResultSet getDbTables(DatabaseMetaData metaData, @Nullable String tableNamePattern) throws SQLException {
        String catalogName = getCatalogName();
        String schemaName = getSchemaNameForMetaRetrieval();
        String[] types = getTableTypes();
        ResultSet rs = metaData.getTables(catalogName, schemaName, tableNamePattern, types);
        return rs;
    }

    protected String[] getTableTypes() {
        return TABLE_TYPES;
    }

    /**
     * The null column pattern returns every column of the matching tables.
     */
    public ResultSet getDbColumns(DatabaseMetaData metaData, String tableName) throws SQLException {
        String catalogName = getCatalogName();
        String schemaName = getSchemaNameForMetaRetrieval();
        ResultSet rs = metaData.getColumns(catalogName, schemaName, tableName, null);
        return rs;
    }

    /**
     * The default ignores catalog and schema and returns the bare name.
     */
    public String getTableNameForCreateTable(DatabaseMetaData meta, @Nullable String tableCatalog, @Nullable String tableSchema, String tableName) throws SQLException {
        return tableName;
    }

    public boolean isSchemaAccepted(String schemaName) {
        // A null schema is always accepted. The match ignores case because the stored names and
        // the argument are both lowercased.
        return schemaName == null || !excludedSchemas.contains(schemaName.toLowerCase());
    }

    protected abstract @Nullable String getCatalogName();

    protected @Nullable String getSchemaName() {
        return schemaName;
    }

    /**
     * A blank schema becomes null. In JDBC an empty string matches only objects without a schema,
     * while null does not narrow the search.
     */
    protected @Nullable String getSchemaNameForMetaRetrieval(){
        String schema = getSchemaName();
        return CdStringUtils.isNullOrBlank(schema) ? null : schema;
    }

    /**
     * Both shown subclasses delegate to doGetMetaData with executeQuery false.
     */
    public abstract void onResultSetMetaData(IBuilderJdbcConnection openedConnection, String sqlStatement, GetMetaDataProcessor processor) throws SQLException;

    /**
     * Applied only to table names, before quoting. The default returns the name unchanged.
     */
    protected String adaptTableName(DatabaseMetaData meta, String tableName) throws SQLException {
        return tableName;
    }

    public String getEntityNameForSqlStatement(DatabaseMetaData meta, String name, boolean isTable) throws SQLException {
        name = isTable ? adaptTableName(meta, name) : name;
        String quoteString = meta.getIdentifierQuoteString();
        // Names that already contain the quote string stay as they are. Other names are quoted
        // only when their case differs from the driver's storage case, so the mixed case survives.
        // With upper-case storage and a double-quote string, "Sales" becomes "\"Sales\"" and
        // "SALES" stays bare. Unlike in the Trino subclass, column names follow the same rule.
        if (!name.contains(quoteString)) {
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

    public void afterDiscoverColumns(IBuilderJdbcConnection openedConnection) {
    }

    /**
     * Returns 1000 unless a subclass overrides it.
     */
    public int getDefaultFetchSize() {
        return 1000;
    }

    /**
     * When executeQuery is false, only the prepared statement's metadata is read, so the driver
     * must expose PreparedStatement.getMetaData before execution. The finally block closes the
     * statement even when the processor throws.
     */
    protected void doGetMetaData(IBuilderJdbcConnection conn, String sql, GetMetaDataProcessor processor, boolean executeQuery) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.createStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
            if (executeQuery) {
                stmt.execute();
            }

            ResultSetMetaData meta = stmt.getMetaData();
            processor.onValid(meta);
        } finally {
            CdJdbcUtils.closeQuietly(stmt);
        }
    }

    public boolean supportsAutoCommit() {
        return true;
    }

    /**
     * Final, so subclasses change the write only through doInsertOrUpdate and the naming hooks.
     * Metadata comes from the original connection, while rows go through the separate write
     * connection. commit runs only if doInsertOrUpdate returns normally, and try-with-resources
     * closes the write connection in either case.
     */
    public final void updateOrInsert(OlapBuilderJdbcConnection connection, OlapBuilderJdbcDataTable table, List<IOlapBuilderDataColumnDef> cacheKeyColumns, List<IOlapBuilderDataColumnDef> cacheValueColumns,
         Map<List<Comparable>, List<Comparable>> toInsert, Map<List<Comparable>, List<Comparable>> toUpdate, int batchMaxSize) throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        DatabaseMetaData metaData = connection.getMetaData();
        String tableName = getEntityNameForSqlStatement(metaData, table.getName(), true);
        try (Connection writeConnection = connection.createWriteConnection()) {

            doInsertOrUpdate(cacheKeyColumns, cacheValueColumns, toInsert, toUpdate, metaData, tableName, writeConnection, batchMaxSize);
            writeConnection.commit();
        }
    }

    protected void doInsertOrUpdate(List<IOlapBuilderDataColumnDef> cacheKeyColumns, List<IOlapBuilderDataColumnDef> cacheValueColumns, Map<List<Comparable>, List<Comparable>> toInsert, Map<List<Comparable>, List<Comparable>> toUpdate, DatabaseMetaData metaData, String tableName, Connection writeConnection, int batchMaxSize) throws SQLException {
        // Gives the number of placeholders in the INSERT statement.
        int columnSize = cacheKeyColumns.size() + cacheValueColumns.size();
        if (!toUpdate.isEmpty()) {
            // Value columns v1 and v2 with key k give "UPDATE t SET v1 = ?, v2 = ? WHERE k = ?",
            // with every name passed through getEntityNameForSqlStatement.
            String sqlValues = getAsSql(cacheValueColumns, metaData, " = ?", ", ");
            String sqlKey = getAsSql(cacheKeyColumns, metaData, " = ?", " AND ");

            String statement = "UPDATE " + tableName + " SET " + sqlValues + " WHERE " + sqlKey;
            try (PreparedStatement updateStatement = writeConnection.prepareStatement(statement)) {
                int rowCount = 0;
                for (Map.Entry<List<Comparable>, List<Comparable>> entry : toUpdate.entrySet()) {
                    List<Comparable> keyValues = entry.getKey();
                    List<Comparable> valueValues = entry.getValue();

                    // Sizes are checked for each row before binding, so a mismatched entry fails
                    // with IndexOutOfBoundsException instead of binding wrong parameters. Batches
                    // already sent before that row are not undone by this method.
                    if (cacheKeyColumns.size() != keyValues.size()) {
                        throw new IndexOutOfBoundsException("Key Size mismatch " + cacheKeyColumns.size() + ", " + keyValues.size());
                    }
                    if (cacheValueColumns.size() != valueValues.size()) {
                        throw new IndexOutOfBoundsException("Value Size mismatch " + cacheValueColumns.size() + ", " + valueValues.size());
                    }
                    // Binding must follow the statement's placeholder order: value columns take
                    // 1..n, and i carries on into the keys. With two values and one key, the
                    // values bind to 1 and 2 and the key to 3.
                    int i = 1;
                    for (Comparable value : valueValues) {
                        setValue(updateStatement, cacheValueColumns.get(i - 1), i++, value);
                    }
                    int j = 0;
                    for (Comparable value : keyValues) {
                        setValue(updateStatement, cacheKeyColumns.get(j++), i++, value);
                    }
                    updateStatement.addBatch();
                    // With batchMaxSize 500, the batch is sent after rows 500, 1000 and so on.
                    // Zero or a negative size disables these flushes, so every row goes out in the
                    // final executeBatch.
                    if (batchMaxSize > 0 && ++rowCount % batchMaxSize == 0) {
                        updateStatement.executeBatch();
                    }
                }
                // Sends the rows added since the last intermediate flush.
                updateStatement.executeBatch();
            }
        }
        if (!toInsert.isEmpty()) {
            // The INSERT lists keys first and then values, matching the binding below. Keys k and
            // values v1, v2 give "(k, v1, v2) VALUES (?, ?, ?)".
            String colNames = getAsSql(cacheKeyColumns, metaData, "", ", ") + ", " + getAsSql(cacheValueColumns, metaData, "", ", ");
            String sqlValues = String.join(", ", Collections.nCopies(columnSize, "?"));
            String statement = "INSERT INTO " + tableName + " (" + colNames + ") VALUES (" + sqlValues + ")";
            try (PreparedStatement insertStatement = writeConnection.prepareStatement(statement)) {
                int rowCount = 0;
                for (Map.Entry<List<Comparable>, List<Comparable>> entry : toInsert.entrySet()) {
                    List<Comparable> keyValues = entry.getKey();
                    List<Comparable> valueValues = entry.getValue();

                    if (cacheKeyColumns.size() != keyValues.size()) {
                        throw new IndexOutOfBoundsException("Key Size mismatch " + cacheKeyColumns.size() + ", " + keyValues.size());
                    }
                    if (cacheValueColumns.size() != valueValues.size()) {
                        throw new IndexOutOfBoundsException("Value Size mismatch " + cacheValueColumns.size() + ", " + valueValues.size());
                    }
                    // Here keys take 1..k and values continue from k+1, the reverse of the UPDATE
                    // order.
                    int i = 1;
                    for (Comparable value : keyValues) {
                        setValue(insertStatement, cacheKeyColumns.get(i - 1), i++, value);
                    }
                    int j = 0;
                    for (Comparable value : valueValues) {
                        setValue(insertStatement, cacheValueColumns.get(j++), i++, value);
                    }
                    insertStatement.addBatch();
                    if (batchMaxSize > 0 && ++rowCount % batchMaxSize == 0) {
                        insertStatement.executeBatch();
                    }
                }
                insertStatement.executeBatch();
            }
        }
    }

    private static void setValue(PreparedStatement statement, IOlapBuilderDataColumnDef col, int i, Comparable value) throws SQLException {
        // A Joda LocalDate is converted through toDate, at midnight in the default time zone, and
        // bound as a java.sql.Date.
        if (value instanceof LocalDate) {
            Date javaDate = ((LocalDate) value).toDate();
            statement.setDate(i, new java.sql.Date(javaDate.getTime()));
            return;
        }
        // Arrays are built only when the column is declared as an array and the value is a
        // CdIComparableList, with col.getTableType() passed as the SQL type name. Every other
        // value, null included, goes to setObject.
        if (col.isArray() && value instanceof CdIComparableList) {
            Array valueAsArray = statement.getConnection().createArrayOf(col.getTableType(), ((CdIComparableList) value).toComparableArray().getArray());
            statement.setArray(i, valueAsArray);
        } else {
            statement.setObject(i, value);
        }
    }

    /**
     * Joins the column names, each quoted as a non-table name and followed by endFix. Columns a
     * and b with " = ?" and ", " give "a = ?, b = ?", and an empty list gives "".
     */
    private String getAsSql(List<IOlapBuilderDataColumnDef> cacheValueColumns, DatabaseMetaData metaData, String endFix, String delimiter) throws SQLException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cacheValueColumns.size(); i++) {
            builder.append(i != 0 ? delimiter : "")
                    .append(getEntityNameForSqlStatement(metaData, cacheValueColumns.get(i).getName(), false))
                    .append(endFix);
        }
        return builder.toString();
    }

    /**
     * Receives a Properties object, which the default leaves unchanged.
     */
    public void overrideParams(Properties params) {
    }

    /**
     * Returns true unless a subclass overrides it.
     */
    public boolean isDiscoverColumnOnMetaSupported() {
        return true;
    }

    @FunctionalInterface
    public interface GetMetaDataProcessor {
        void onValid(ResultSetMetaData metaData) throws SQLException;
    }
}
