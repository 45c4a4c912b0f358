/*
 * Describes a JDBC data source that is read from and written to XML through JAXB field access, and
 * turns its stored settings into a connection URL, a Properties set of connection parameters and a
 * database-specific helper object. Those three derived values are built lazily under the object's
 * own lock, cached in transient fields and dropped together in onUpdated, so the setters alone do
 * not refresh them. The helper is chosen once, from the explicit similarTo setting or else by
 * asking the driver type about the generated URL. The class then hands table listing, column
 * metadata lookups, identifier formatting and fetch size to that helper. Column discovery either
 * reads database metadata or runs a one-row query, and the class also builds the web wizard
 * entries and maps driver types to their UX editor subclasses.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.security.CdPassword;
import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.common.xml.CdPasswordXmlAdapter;
import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderHiveSqlTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcAWSAthenaTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcAWSRedshiftTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcAccessJdkTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcDb2TypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcHyperSqlTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcKylinTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcMySQLTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcOracleTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcPlainTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcPostgresTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcSimbaBigQueryTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcSnowflakeTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcSqlAnywhereTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcSqlServerTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcSybaseTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcTrinoTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.typed.OlapBuilderJdbcTypedDatasource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderDB2JdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderMySqlJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderOracleJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderPostgresJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderRedshiftJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderSqlServerJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderSybaseJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderTrinoJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderUrlJdbcDataSource;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.validation.OlapBuilderJdbcDataSourceValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderDataSourceNameForm;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.log.OlapRequestId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * This entity allows to import data from SQL Database using JDBC connection.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "jdbcDS")
public class OlapBuilderJdbcDataSource extends OlapBuilderBaseDataSource<OlapBuilderJdbcConnection> implements IOlapBuilderJaxbListener {
    /**
     * Shared builder logger; the debug lines in this class check isDebugEnabled first, so their
     * string concatenation is skipped when debug is off.
     */
    public static final Logger LOGGER = OlapLoggers.BUILDER;

    /**
     * Property descriptors for the bindable attributes. DB_TYPE is declared with
     * CdProperty.Access.METHOD, and this class offers getDbType and setDbType, which read and
     * write driverType.
     */
    public static final CdProperty DB_TYPE = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "dbType", CdProperty.Access.METHOD);
    public static final CdProperty DRIVER_TYPE = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "driverType");
    public static final CdProperty SIMILAR_TO = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "similarTo");
    public static final CdProperty SERVER_NAME = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "serverName");
    public static final CdProperty PORT_NUMBER = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "portNumber");
    public static final CdProperty DB_NAME = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "dbName");
    public static final CdProperty SCHEMA_NAME = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "schemaName", false);
    public static final CdProperty CATALOG_NAME = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "catalog", false);
    public static final CdProperty URL_PARAMS = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "urlParams");
    public static final CdProperty USER = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "user");
    public static final CdProperty PASSWORD = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "password");
    public static final CdProperty PLAYGROUND = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "playground");
    public static final CdProperty STRING_CONVERTER_LOCALE = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "stringConverterLocale");
    public static final CdProperty DATE_FORMAT = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "stringDateConverter");
    /**
     * Bound to the same stringDateConverter name as DATE_FORMAT. Only getNameForDescription
     * differs: it returns the base name with NG appended, so the two descriptors can be told apart
     * in descriptions.
     */
    public static final CdProperty DATE_FORMAT_NG = new CdReadWriteProperty(OlapBuilderJdbcDataSource.class, "stringDateConverter") {
        @Override
        public String getNameForDescription() {
            return super.getName() + "NG";
        }
    };

    /**
     * Table types a user may create on this source; createEmptyCreateTable turns either of them
     * into a fresh instance.
     */
    static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(
            OlapBuilderJdbcStatementDataTable.class, OlapBuilderJdbcUnionDataTable.class);

    /**
     * Selects the URL template, the driver class and the outcome of every is-database check. Those
     * checks throw CdProgrammingException when it is null.
     */
    @XmlAttribute(required = true)
    private OlapBuilderDriverType driverType;
    /**
     * When set, this alone picks the helper type in getOrCreateTypedDataSource, and the URL-based
     * detection chain is skipped entirely.
     */
    @XmlAttribute(required = false)
    @Nullable
    private OlapBuilderJdbcSimilarTo similarTo;
    /**
     * For the SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL driver type this holds the JDBC driver class
     * name rather than a host; see the four-String constructor.
     */
    @XmlAttribute(required = true)
    private String serverName;
    /**
     * Kept as text so it can pass through CdXmlParametersUtils.replace before URL creation; it may
     * be null.
     */
    @XmlAttribute(required = false)
    private String portNumber;
    /**
     * For the URL driver type this holds the whole JDBC URL, which is why
     * getOrCreateTypedDataSource tests it for jdbc: prefixes.
     */
    @XmlAttribute(required = true)
    private String dbName;

    /**
     * When true, getEntityNameForSqlStatement returns names exactly as given instead of asking the
     * helper to format them.
     */
    @XmlAttribute
    private boolean dontAddQuotes;

    /**
     * Passed through CdXmlParametersUtils.replace before it becomes the user connection parameter.
     * The Oracle helper receives this raw value instead.
     */
    @XmlAttribute(required = true)
    private String user;
    /**
     * Nullable. overrideParams reads its clear field only when the password is not null.
     */
    @XmlJavaTypeAdapter(CdPasswordXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private CdPassword password;
    @XmlAttribute(required = false)
    private String schemaName;
    /**
     * For the URL driver type the replaced catalog stands in as the database name given to
     * helpers. Trino and Athena helpers found by URL detection also receive it.
     */
    @XmlAttribute(required = false)
    private String catalog;
    /**
     * Text in java.util.Properties format, parsed by createParams. For example, the two lines
     * ssl=true and loginTimeout=30 give two entries before user and password are added on top.
     */
    @XmlAttribute(required = false)
    private String urlParams;
    @XmlAttribute(required = false)
    private String playground;
    @XmlAttribute(required = false)
    private String stringDateConverter;
    @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
    @XmlElement(name = "stringDateConverterLocale")
    private Locale stringConverterLocale;
    /**
     * Lazily built helper for database-specific behaviour. It is transient, is written only while
     * holding this object's lock, and is cleared in onUpdated.
     */
    @XmlTransient
    @Nullable
    private OlapBuilderJdbcTypedDatasource typedDataSource;
    /**
     * URL cache filled by getOrCreateURL and cleared by onUpdated; it is never written to XML.
     */
    @XmlTransient
    @Nullable
    private String cachedURL;
    /**
     * Connection parameter cache filled by getOrCreateParams and cleared by onUpdated; it is never
     * written to XML.
     */
    @XmlTransient
    @Nullable
    private Properties cachedParams;

    public OlapBuilderJdbcDataSource() {
    }

    /**
     * Leaves every other setting null or false; createEmptyDataSource uses it with the URL driver
     * type.
     */
    public OlapBuilderJdbcDataSource(OlapBuilderDriverType driverType) {
        this.driverType = driverType;
    }

    /**
     * Copies the settings of ds under a new driver type. The caches stay null, so the URL,
     * parameters and helper are rebuilt for the new type, and the same CdPassword instance is
     * shared with ds.
     */
    public OlapBuilderJdbcDataSource(OlapBuilderJdbcDataSource ds, OlapBuilderDriverType driverType) {
        super(ds.getName(), ds.getDescription(), ds.getVisibility(), ds.isIncludeSynonyms(), ds.disableReadOnlyMode(), ds.disableAutoCommitFalse());
        this.driverType = driverType;
        this.serverName = ds.serverName;
        this.portNumber = ds.portNumber;
        this.dbName = ds.dbName;
        this.user = ds.user;
        this.dontAddQuotes = ds.dontAddQuotes;
        this.password = ds.password;
        this.schemaName = ds.schemaName;
        this.catalog = ds.catalog;
        this.urlParams = ds.urlParams;
        this.stringDateConverter = ds.stringDateConverter;
        this.stringConverterLocale = ds.stringConverterLocale;
        this.playground = ds.playground;
        this.similarTo = ds.similarTo;
    }

    public OlapBuilderJdbcDataSource(String name, OlapBuilderDriverType driverType, String serverName, String dbName, String user, String password) {
        super(name);
        this.driverType = driverType;
        this.serverName = serverName;
        this.dbName = dbName;
        this.user = user;
        // Wraps the clear text in a new CdPassword; the port is left null.
        this.password = new CdPassword(password, null);
    }

    public OlapBuilderJdbcDataSource(String name, OlapBuilderDriverType driverType, String serverName, @Nullable Integer portNumber, String dbName, String user, String password, boolean dontAddQuotes) {
        super(name);
        this.driverType = driverType;
        this.serverName = serverName;
        // A null port stays null, and any other value is stored as its decimal text, so 5432
        // becomes "5432".
        this.portNumber = portNumber != null ? String.valueOf(portNumber) : null;
        this.dbName = dbName;
        this.user = user;
        this.password = new CdPassword(password, null);
        this.dontAddQuotes = dontAddQuotes;
    }

    /**
     * URL-style source: serverName holds the driver class name, dbName holds the URL, and the URL
     * also serves as the data source name.
     */
    public OlapBuilderJdbcDataSource(String driverName, String url, String user, String password) {
        super(url);
        this.driverType = OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL;
        this.serverName = driverName;
        this.dbName = url;
        this.user = user;
        this.password = new CdPassword(password, null);
    }

    /**
     * Places this source in the SQL group of the web UI; the two methods below report the type key
     * jdbc and the caption SQL.
     */
    @Override
    public UxBuilderDataSourceTypeGroupId getUxGroupId() {
        return UxBuilderDataSourceTypeGroupId.dsTypeGroupSql;
    }

    @Override
    protected String getReportDataSourceType() {
        return "jdbc";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "SQL";
    }

    /**
     * Runs the superclass hook first, then drops the URL, parameters and helper under the same
     * lock that builds them. The next lookup rebuilds all three from the current fields.
     */
    @Override
    public void onUpdated() {
        super.onUpdated();
        synchronized (this) {
            typedDataSource = null;
            cachedURL = null;
            cachedParams = null;
        }
    }

    public OlapBuilderDriverType getDriverType() {
        return driverType;
    }

    public void setDriverType(OlapBuilderDriverType driverType) {
        this.driverType = driverType;
    }

    /**
     * Each is-database check refuses a missing driverType, builds or reuses the cached URL, and
     * lets the driver type decide from that URL. getOrCreateTypedDataSource calls these checks in
     * a fixed order and takes the first match.
     */
    public boolean isMySql() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isMySql(url);
    }

    public boolean isDb2() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isDb2(url);
    }

    public boolean isSybase() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isSybase(url);
    }

    public boolean isSqlServer() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isSqlServer(url);
    }

    private boolean isAWSRedshift() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isAWSRedshift(url);
    }

    private boolean isOracle() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isOracle(url);
    }

    private boolean isSnowflake() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isSnowflake(url);
    }

    public boolean isTrino() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isTrino(url);
    }

    public boolean isAthena() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isAthena(url);
    }

    private boolean isSqlAnywhere() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isSqlAnywhere(url);
    }

    private boolean isHyperSQL() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isHyperSQL(url);
    }

    private boolean isPostgres() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isPostgres(url);
    }

    public boolean isAccessJdk() {
        if (driverType == null) {
            throw new CdProgrammingException("missing driverType");
        }
        final String url = getOrCreateURL();
        return driverType.isAccessJdk(url);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getCatalog() {
        return catalog;
    }

    /**
     * The Ex getters return the stored value passed through CdXmlParametersUtils.replace. The URL,
     * parameters and helper are built from these values rather than from the raw fields.
     */
    public String getCatalogEx() {
        return CdXmlParametersUtils.replace(catalog);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getSchemaNameEx() {
        return CdXmlParametersUtils.replace(schemaName);
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbNameEx() {
        return CdXmlParametersUtils.replace(dbName);
    }

    /**
     * Delegates to the driver type with serverName, which holds the driver class name for the URL
     * driver type. The wizard in createUxType loads the class named here.
     */
    public String getDriverName() {
        return driverType.getDriverName(serverName);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Unlike the other Ex getters, this goes through CdPasswordXmlAdapter.unmarshalVariable rather
     * than CdXmlParametersUtils.replace.
     */
    public String getUserEx() {
        return CdPasswordXmlAdapter.unmarshalVariable(user);
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    @Nullable
    public String getPlayground() {
        return playground;
    }

    @Override
    public boolean isDiscoverTablesSupported() {
        return true;
    }

    public void assertJdbcDriver() throws OlapBuilderJdbcDataSourceException {
    }

    @Override
    public OlapBuilderJdbcConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        return new OlapBuilderJdbcConnection(this);
    }

    @Override
    @Nullable
    public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        return CREATED_TABLE_TYPES;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> getValidator() {
        return new OlapBuilderJdbcDataSourceValidator();
    }

    @Override
    public OlapBuilderBaseDataTable<OlapBuilderJdbcConnection> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        if (tableType != null && OlapBuilderJdbcUnionDataTable.class.isAssignableFrom(tableType)) {
            return new OlapBuilderJdbcUnionDataTable(getDefaultFetchSize());
        } else {
            return new OlapBuilderJdbcStatementDataTable(getDefaultFetchSize());
        }
    }

    @Override
    public OlapBuilderBaseJdbcDataTable createEmptyDiscoverTable(String tableName) {
        return new OlapBuilderJdbcDataTable(tableName, getDefaultFetchSize());
    }

    /**
     * Builds the helper on first use, so either similarTo or driverType must already be set.
     */
    public int getDefaultFetchSize() {
        OlapBuilderJdbcTypedDatasource typedDataSource = getOrCreateTypedDataSource();
        return typedDataSource.getDefaultFetchSize();
    }

    /**
     * Lists every table the helper's metadata lookup returns. When filterSystemSchemas is true it
     * skips tables whose schema the helper rejects, lets the helper format the name, and keeps the
     * name only if acceptTableNameForDiscoverTableNames accepts it with filter. Any SQLException
     * becomes FAILED_TO_LOAD_TABLES_FROM_DATASOURCE, carrying the source name and the message.
     */
    @Override
    public List<String> discoverAllTablesNames(OlapBuilderJdbcConnection openedConnection, boolean filterSystemSchemas, @Nullable String filter) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[DB] discovering all tables started");
        }
        // Caps debug lines at 512 across discovered and excluded entries. An excluded table uses
        // two of them, so with 300 tables that are all excluded only the first 256 are logged.
        int maxLogCount = 512;
        int logCount = 0;
        List<String> dataTables = new ArrayList<>();
        ResultSet rs = null;
        try {
            DatabaseMetaData metaData = openedConnection.getMetaData();
            // A null pattern asks the helper for all tables.
            rs = getDbTables(metaData, null);
            while (rs.next()) {
                String tableCatalog = rs.getString("TABLE_CAT");
                String tableSchema = rs.getString("TABLE_SCHEM");
                String tableType = rs.getString("TABLE_TYPE");
                String tableName = rs.getString("TABLE_NAME");

                if (logCount < maxLogCount) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[DB] discovering table : " + tableName + " . " + tableType + " . schema:" + tableSchema + " . catalog:" + tableCatalog);
                    }
                    logCount++;
                }

                // After the first row this returns the cached helper, at the cost of one
                // synchronized lookup per row.
                OlapBuilderJdbcTypedDatasource dataSource = getOrCreateTypedDataSource();
                if (filterSystemSchemas && !dataSource.isSchemaAccepted(tableSchema)) {
                    if (logCount < maxLogCount) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("[DB] excluded table : " + tableName + " . " + tableType + " . schema:" + tableSchema + " . catalog:" + tableCatalog);
                        }
                        logCount++;
                    }
                    continue;
                }

                // The stored name is the helper's create-table form, built from catalog, schema
                // and table name.
                String dbTableName = dataSource.getTableNameForCreateTable(metaData, tableCatalog, tableSchema, tableName);
                if (acceptTableNameForDiscoverTableNames(filter, dbTableName)) {
                    dataTables.add(dbTableName);
                }
            }
        } catch (SQLException e) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FAILED_TO_LOAD_TABLES_FROM_DATASOURCE, getName(), e.getLocalizedMessage());
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[DB] discovering all tables done");
            }
            CdJdbcUtils.closeQuietly(rs);
        }
        return dataTables;
    }

    /**
     * Both metadata lookups go to the helper with the raw DatabaseMetaData; the helper is built on
     * first use.
     */
    public ResultSet getDbTables(DatabaseMetaData metaData, @Nullable String tableNamePattern) throws SQLException {
        OlapBuilderJdbcTypedDatasource typedDataSource = getOrCreateTypedDataSource();
        return typedDataSource.getDbTables(metaData, tableNamePattern);
    }

    public ResultSet getDbColumns(DatabaseMetaData metaData, String tableName) throws SQLException {
        OlapBuilderJdbcTypedDatasource typedDataSource = getOrCreateTypedDataSource();
        return typedDataSource.getDbColumns(metaData, tableName);
    }

    /**
     * Built once and cached until onUpdated. Every part passes through
     * CdXmlParametersUtils.replace before driverType.createURL combines the template with server,
     * port, catalog, schema and database name. It synchronizes on this, so it shares one lock with
     * the parameter and helper caches.
     */
    public synchronized String getOrCreateURL() {
        if (cachedURL != null) {
            return cachedURL;
        }
        String urlEx = CdXmlParametersUtils.replace(driverType.getDefinedUrl());
        String serverNameEx = CdXmlParametersUtils.replace(serverName);
        String portNumberEx = CdXmlParametersUtils.replace(portNumber);
        String catalogEx = getCatalogEx();
        String schemaNameEx = getSchemaNameEx();
        String dbNameEx = getDbNameEx();
        cachedURL = driverType.createURL(urlEx, serverNameEx, portNumberEx, catalogEx, schemaNameEx, dbNameEx);
        return cachedURL;
    }

    /**
     * Cached after the first successful build. A thrown error leaves the cache null, so the next
     * call tries again.
     */
    public synchronized Properties getOrCreateParams() throws OlapBuilderErrorException {
        if (cachedParams != null) {
            return cachedParams;
        }
        cachedParams = createParams();
        return cachedParams;
    }

    /**
     * Order matters: urlParams are loaded first and overrideParams then writes user, password and
     * helper values on top, so those win over the same keys from urlParams. Blank urlParams give
     * an empty set before the overrides. Unreadable input, such as a malformed unicode escape that
     * Properties.load rejects with IllegalArgumentException, becomes JDBC_INVALID_PARAMS with the
     * source name and the message.
     */
    protected Properties createParams() throws OlapBuilderErrorException {
        String urlParamsEx = CdXmlParametersUtils.replace(urlParams);

        Properties params = new Properties();
        if (CdStringUtils.isNotNullAndNotBlank(urlParamsEx)) {
            try {
                params.load(new StringReader(urlParamsEx));
            } catch (IOException | IllegalArgumentException ex) {
                throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_INVALID_PARAMS, new Serializable[]{getName(), ex.getMessage()});
            }
        }
        overrideParams(params);
        return params;
    }

    /**
     * Only non-blank values are put, so a blank user or password keeps whatever urlParams set for
     * that key. The helper runs last and sees the merged set; being protected, this step can be
     * extended by subclasses.
     */
    protected void overrideParams(Properties params) {
        String userEx = CdXmlParametersUtils.replace(user);
        if (CdStringUtils.isNotNullAndNotBlank(userEx)) {
            params.put("user", userEx);
        }
        String passwordEx = CdXmlParametersUtils.replace(password != null ? password.clear : null);
        if (CdStringUtils.isNotNullAndNotBlank(passwordEx)) {
            params.put("password", passwordEx);
        }
        getOrCreateTypedDataSource().overrideParams(params);
    }

    /**
     * Holding the lock, the first call picks a helper and caches it until onUpdated. An explicit
     * similarTo wins. Otherwise the URL checks run in the written order and the first match is
     * used, then the jdbc:impala, jdbc:hive and jdbc:kylin prefixes of the database name are
     * tried, and anything else falls back to the MySQL helper. The is-database calls re-enter the
     * same monitor, which Java allows.
     */
    public synchronized OlapBuilderJdbcTypedDatasource getOrCreateTypedDataSource() {
        String dbName = getDbNameEx();
        String schemaName = getSchemaNameEx();
        String catalog = getCatalogEx();
        if (typedDataSource == null) {
            // For the URL driver type, helpers receive the catalog as the database name because
            // dbName holds the URL there.
            String databaseName = getActualDbName(dbName);
            if (similarTo != null) {
                typedDataSource = createTypedDataSource(driverType, similarTo, databaseName, user, schemaName);
            } else if (isAccessJdk()) {
                typedDataSource = new OlapBuilderJdbcAccessJdkTypedDatasource(driverType, databaseName, schemaName);
            } else if (isAWSRedshift()) {
                typedDataSource = new OlapBuilderJdbcAWSRedshiftTypedDatasource(driverType, databaseName, schemaName);
            } else if (isDb2()) {
                typedDataSource = new OlapBuilderJdbcDb2TypedDatasource(driverType, databaseName, schemaName);
            } else if (isHyperSQL()) {
                typedDataSource = new OlapBuilderJdbcHyperSqlTypedDatasource(driverType, databaseName, schemaName);
            } else if (isMySql()) {
                typedDataSource = new OlapBuilderJdbcMySQLTypedDatasource(driverType, databaseName, schemaName);
            } else if (isOracle()) {
                // Oracle is the only detected helper given the user, and it gets the raw field
                // rather than a replaced value.
                typedDataSource = new OlapBuilderJdbcOracleTypedDatasource(driverType, databaseName, user, schemaName);
            } else if (isPostgres()) {
                typedDataSource = new OlapBuilderJdbcPostgresTypedDatasource(driverType, databaseName, schemaName);
            } else if (isSnowflake()) {
                typedDataSource = new OlapBuilderJdbcSnowflakeTypedDatasource(driverType, databaseName, schemaName);
            } else if (isSqlAnywhere()) {
                typedDataSource = new OlapBuilderJdbcSqlAnywhereTypedDatasource(driverType, databaseName, schemaName);
            } else if (isSqlServer()) {
                typedDataSource = new OlapBuilderJdbcSqlServerTypedDatasource(driverType, databaseName, schemaName);
            } else if (isSybase()) {
                typedDataSource = new OlapBuilderJdbcSybaseTypedDatasource(driverType, databaseName, schemaName);
            } else if (isTrino()) {
                // Trino and Athena helpers found by detection receive the catalog in place of the
                // database name.
                typedDataSource = new OlapBuilderJdbcTrinoTypedDatasource(driverType, catalog, schemaName);
            } else if (isAthena()) {
                typedDataSource = new OlapBuilderJdbcAWSAthenaTypedDatasource(driverType, catalog, schemaName);
            } else if (dbName.startsWith("jdbc:impala") || dbName.startsWith("jdbc:hive")) {
                typedDataSource = new OlapBuilderHiveSqlTypedDatasource(driverType, databaseName, schemaName);
            } else if (dbName.startsWith("jdbc:kylin")) {
                typedDataSource = new OlapBuilderJdbcKylinTypedDatasource(driverType, databaseName, schemaName);
            } else {
                typedDataSource = new OlapBuilderJdbcMySQLTypedDatasource(driverType, databaseName, schemaName);
            }
        }
        return typedDataSource;
    }

    /**
     * Maps each similarTo value to its helper, and Oracle again gets the user. Unlike the detected
     * path, Trino and Athena receive the database name here. A constant without a case raises
     * UNEXPECTED_ERROR naming it.
     */
    private static OlapBuilderJdbcTypedDatasource createTypedDataSource(OlapBuilderDriverType driverType, OlapBuilderJdbcSimilarTo similarTo, String dbName, String user, String schemaName) {
        switch (similarTo) {
            case ACCESS_JDK:
                return new OlapBuilderJdbcAccessJdkTypedDatasource(driverType, dbName, schemaName);
            case AWS_REDSHIFT:
                return new OlapBuilderJdbcAWSRedshiftTypedDatasource(driverType, dbName, schemaName);
            case HIVE:
                return new OlapBuilderHiveSqlTypedDatasource(driverType, dbName, schemaName);
            case HYPER_SQL:
                return new OlapBuilderJdbcHyperSqlTypedDatasource(driverType, dbName, schemaName);
            case MYSQL:
                return new OlapBuilderJdbcMySQLTypedDatasource(driverType, dbName, schemaName);
            case ORACLE:
                return new OlapBuilderJdbcOracleTypedDatasource(driverType, dbName, user, schemaName);
            case POSTGRES:
                return new OlapBuilderJdbcPostgresTypedDatasource(driverType, dbName, schemaName);
            case SQL_SERVER:
                return new OlapBuilderJdbcSqlServerTypedDatasource(driverType, dbName, schemaName);
            case SYBASE:
                return new OlapBuilderJdbcSybaseTypedDatasource(driverType, dbName, schemaName);
            case DB2:
                return new OlapBuilderJdbcDb2TypedDatasource(driverType, dbName, schemaName);
            case KYLIN:
                return new OlapBuilderJdbcKylinTypedDatasource(driverType, dbName, schemaName);
            case SAP_SQL_ANYWHERE:
                return new OlapBuilderJdbcSqlAnywhereTypedDatasource(driverType, dbName, schemaName);
            case SNOWFLAKE:
                return new OlapBuilderJdbcSnowflakeTypedDatasource(driverType, dbName, schemaName);
            case SIMBA_BIGQUERY:
                return new OlapBuilderJdbcSimbaBigQueryTypedDatasource(driverType, dbName, schemaName);
            case PLAIN_SQL:
                return new OlapBuilderJdbcPlainTypedDatasource(driverType, dbName, schemaName);
            case TRINO:
                return new OlapBuilderJdbcTrinoTypedDatasource(driverType, dbName, schemaName);
            case ATHENA:
                return new OlapBuilderJdbcAWSAthenaTypedDatasource(driverType, dbName, schemaName);
            default: {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "unexpected similarTo value : " + similarTo.name());
            }
        }
    }

    public void setSimilarTo(OlapBuilderJdbcSimilarTo similarTo) {
        this.similarTo = similarTo;
    }

    /**
     * With the URL driver type and catalog sales, helpers receive sales; with any other driver
     * type they receive the replaced dbName unchanged.
     */
    private String getActualDbName(String dbName) {
        if (driverType == OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
            return getCatalogEx();
        } else {
            return dbName;
        }
    }

    /**
     * When quoting is enabled, this makes sure the helper exists and lets it format the name. The
     * next line reads the field that getOrCreateTypedDataSource has just set.
     */
    public String getEntityNameForSqlStatement(DatabaseMetaData meta, String name, boolean isTable) throws SQLException {
        if (!dontAddQuotes) {
            getOrCreateTypedDataSource();
            return typedDataSource.getEntityNameForSqlStatement(meta, name, isTable);
        }
        return name;
    }

    /**
     * Only notifies a helper that is already built and never creates one. Both column discovery
     * paths call it from their finally blocks.
     */
    public void afterDiscoverColumns(OlapBuilderJdbcConnection openedConnection) {
        if (typedDataSource != null) {
            typedDataSource.afterDiscoverColumns(openedConnection);
        }
    }

    /**
     * Logs the SQL with the request id and client UUID when request info logging is on. It then
     * builds a statement table bound to this source and fills its columns over a pooled
     * connection. The connection is released in finally, so a failing discovery still returns it
     * to the pool while the exception propagates.
     */
    public IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> createTableForExecuteSql(OlapEngineRequestContext requestContext, OlapBuilderConnectionPool connectionPool, OlapBuilderErrorManager errorManager, String statement) {
        if (OlapLoggers.GVI_REQUEST.isInfoEnabled()) {
            OlapRequestId requestId = requestContext.getRequestId();
            OlapLoggers.GVI_REQUEST.info("JDBC Data Source SQL Query (req:" + requestId.getId() + ") SQL statement (uuid:" + requestId.getClientUUID() + ") \n" + statement);
        }

        OlapBuilderJdbcStatementDataTable table = new OlapBuilderJdbcStatementDataTable("JDBC Statement Table", statement, getDefaultFetchSize());
        table.setDataSource(this);
        OlapBuilderJdbcConnection connection = connectionPool.getOrCreateOpenedConnection(requestContext.asRuntimeContext(), this);
        try {
            List<? extends IOlapBuilderDataColumnDef> columns = table.discoverAllColumns(requestContext.asRuntimeContext(), connection, errorManager);
            table.addColumns(columns);
        } finally {
            connectionPool.releaseOpenedConnection(connection);
        }
        return table;
    }

    /**
     * getDbType and setDbType read and write driverType, so dbType and driverType are always the
     * same value.
     */
    public OlapBuilderDriverType getDbType() {
        return driverType;
    }

    public void setDbType(OlapBuilderDriverType dbType) {
        driverType = dbType;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * WEB UX
     */
    @Override
    public String getHelpUrl() {
        return "ds_database";
    }

    @Override
    protected UxBuilderDataSourceType createUxType() {
        String id = getTypeId();
        // The wizard comes from a supplier lambda, so each call of the supplier makes a new wizard
        // over createUxCreateWizardSteps.
        return new UxBuilderDataSourceType(id, getUxTypeImage(), () -> new UxBuilderCreateTypedDataSourceWizard(id, createUxCreateWizardSteps()) {
            @Override
            public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep) {
                // Validation expects step 0 to hold the name form and step 1 this kind of data
                // source. It copies the name and description into the data source, then loads the
                // driver class and calls its no-argument constructor, which also runs the class's
                // static initialisers.
                UxBuilderDataSourceNameForm name = ((UxBuilderDataSourceNameForm) steps.get(0).getModel());
                OlapBuilderJdbcDataSource props = ((OlapBuilderJdbcDataSource) steps.get(1).getModel());
                props.setNameAndDescription(name.getName(), name.getDescription());

                String driverName = props.getDriverName();
                try {
                    Class.forName(driverName).getDeclaredConstructor().newInstance();
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
                    OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] datasource validation error", ex);
                    throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_DRIVER_CANNOT_BE_INSTANTIATED, new Serializable[]{driverName});
                } catch (ClassNotFoundException ex) {
                    OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] datasource validation error", ex);
                    throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND, new Serializable[]{driverName});
                }
                // Reached only when the driver instantiated; the result is built from the active
                // step alone.
                return new UxBuilderWizardValidation(activeStep);
            }
        });
    }

    /**
     * Nine editor types in fixed order, one per UX subclass, with the generic URL editor last.
     */
    @Override
    protected List<UxBuilderDataSourceType> createUxTypes() {
        List<UxBuilderDataSourceType> types = new ArrayList<>();
        types.add(new UxBuilderDB2JdbcDataSource().createUxType());
        types.add(new UxBuilderMySqlJdbcDataSource().createUxType());
        types.add(new UxBuilderOracleJdbcDataSource().createUxType());
        types.add(new UxBuilderPostgresJdbcDataSource().createUxType());
        types.add(new UxBuilderRedshiftJdbcDataSource().createUxType());
        types.add(new UxBuilderSqlServerJdbcDataSource().createUxType());
        types.add(new UxBuilderSybaseJdbcDataSource().createUxType());
        types.add(new UxBuilderTrinoJdbcDataSource().createUxType());
        types.add(new UxBuilderUrlJdbcDataSource().createUxType());
        return types;
    }

    /**
     * Eight driver types map to dedicated editor subclasses, each built from this source; every
     * other type, including the URL type, uses the URL editor. A null driverType makes the switch
     * throw NullPointerException.
     */
    public OlapBuilderJdbcDataSource toUxEdition() {
        switch (driverType) {
            case AWS_REDSHIFT: {
                return new UxBuilderRedshiftJdbcDataSource(this);
            }
            case DB2: {
                return new UxBuilderDB2JdbcDataSource(this);
            }
            case MYSQL: {
                return new UxBuilderMySqlJdbcDataSource(this);
            }
            case ORACLE: {
                return new UxBuilderOracleJdbcDataSource(this);
            }
            case POSTGRES: {
                return new UxBuilderPostgresJdbcDataSource(this);
            }
            case SQLSERVER: {
                return new UxBuilderSqlServerJdbcDataSource(this);
            }
            case SYBASE_JTDS: {
                return new UxBuilderSybaseJdbcDataSource(this);
            }
            case TRINO: {
                return new UxBuilderTrinoJdbcDataSource(this);
            }
            default: {
                return new UxBuilderUrlJdbcDataSource(this);
            }
        }
    }

    public OlapBuilderJdbcDataSource fromUxEdition() {
        return this;
    }

    /**
     * Blank instance with the URL driver type; all other settings stay null or false.
     */
    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new OlapBuilderJdbcDataSource(OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void beforeMarshal() {
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void afterUnmarshal() {
    }

    public String getStringDateConverter() {
        return stringDateConverter;
    }

    public Locale getStringConverterLocale() {
        return stringConverterLocale;
    }

    /**
     * The helper decides the strategy: metadata when it reports support, otherwise a one-row
     * query. The debug line is in finally, so it is written even when discovery throws.
     */
    public List<? extends IOlapBuilderDataColumnDef> discoverColumnForTable(String tableName, OlapBuilderJdbcConnection openedConnection) throws SQLException {
        try {
            if (getOrCreateTypedDataSource().isDiscoverColumnOnMetaSupported()) {
                return discoverColumnsForTableOnMeta(tableName, openedConnection);
            } else {
                return discoverColumnsForTableOnQuery(tableName, openedConnection);
            }
        } finally {
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[DB] discovering columns for table [" + tableName + "] done");
            }
        }
    }

    /**
     * JDBC column indices start at 1, so the loop runs from 1 to getColumnCount inclusive. Labels
     * are used so SQL aliases become column names, and precision and scale serve as size and
     * decimal digits.
     */
    public static void addColumnsFromQueryMeta(List<IOlapBuilderDataColumnDef> columns, ResultSetMetaData meta, String tableName) throws SQLException {
        for (int idx = 1; idx <= meta.getColumnCount(); idx++) {
            String columnName = meta.getColumnLabel(idx);
            int columnType = meta.getColumnType(idx);
            String columnTypeName = meta.getColumnTypeName(idx);
            int columnSize = meta.getPrecision(idx);
            int decimalDigits = meta.getScale(idx);
            OlapBuilderDataColumn column = OlapBuilderBaseJdbcDataTable.createDataTableColumn(tableName, columnName, columnType, columnTypeName, columnSize, decimalDigits);
            columns.add(column);
        }
    }

    private List<? extends IOlapBuilderDataColumnDef> discoverColumnsForTableOnQuery(String tableName, OlapBuilderJdbcConnection openedConnection) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        try {
            List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
            statement = openedConnection.getConnection().createStatement();
            // Only the result metadata is read. OFFSET 0 ROWS FETCH NEXT 1 ROWS ONLY limits the
            // query to at most one row, and the connection formats the table name.
            rs = statement.executeQuery("SELECT * from " + openedConnection.getTableNameForSqlStatement(tableName) + " OFFSET 0 ROWS FETCH NEXT 1 ROWS ONLY");
            ResultSetMetaData meta = rs.getMetaData();
            addColumnsFromQueryMeta(columns, meta, tableName);
            return columns;
        } finally {
            // The helper hook runs whether or not the query succeeded, before the statement and
            // result set are closed through CdJdbcUtils.closeQuietly.
            afterDiscoverColumns(openedConnection);
            CdJdbcUtils.closeQuietly(statement);
            CdJdbcUtils.closeQuietly(rs);
        }
    }

    private List<? extends IOlapBuilderDataColumnDef> discoverColumnsForTableOnMeta(String tableName, OlapBuilderJdbcConnection openedConnection) throws SQLException {
        ResultSet rs = null;
        try {
            List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
            DatabaseMetaData metaData = openedConnection.getMetaData();
            rs = getDbColumns(metaData, tableName);

            // Each metadata row describes one column. getInt returns 0 for SQL NULL, so a missing
            // DECIMAL_DIGITS or COLUMN_SIZE becomes 0.
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                String columnTypeName = rs.getString("TYPE_NAME");
                int columnType = rs.getInt("DATA_TYPE");
                int columnSize = rs.getInt("COLUMN_SIZE");
                int decimalDigits = rs.getInt("DECIMAL_DIGITS");
                OlapBuilderDataColumn column = OlapBuilderBaseJdbcDataTable.createDataTableColumn(tableName, columnName, columnType, columnTypeName, columnSize, decimalDigits);
                columns.add(column);
            }
            return columns;
        } finally {
            afterDiscoverColumns(openedConnection);
            CdJdbcUtils.closeQuietly(rs);
        }
    }
}
