/*
 * Shared base for JDBC-backed tables. It holds the fetch size, creates full-table row readers and
 * turns JDBC column metadata into data columns with a readable type label. Subclasses supply the
 * SELECT statement, and can reuse the incremental WHERE clause, which compares the incremental
 * load column with one bound parameter.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdJdbcUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public abstract class OlapBuilderBaseJdbcDataTable extends OlapBuilderBaseDataTable<OlapBuilderJdbcConnection> {

    /**
     * Used by the no-arg constructor and the column-list constructor; the other two set their own
     * value.
     */
    public final static int DEFAULT_FETCH_SIZE = 1000;

    public final static CdProperty FETCH_SIZE = new CdReadWriteProperty(OlapBuilderJdbcDataTable.class, "fetchSize");

    /**
     * Required when read from XML; nothing here checks its range.
     */
    @XmlAttribute(required = true)
    protected int fetchSize = DEFAULT_FETCH_SIZE;

    public OlapBuilderBaseJdbcDataTable() {
        super();
    }

    public OlapBuilderBaseJdbcDataTable(int defaultFetchSize) {
        super();
        this.fetchSize = defaultFetchSize;
    }

    public OlapBuilderBaseJdbcDataTable(String tableName, int defaultFetchSize) {
        super(tableName);
        this.fetchSize = defaultFetchSize;
    }

    public OlapBuilderBaseJdbcDataTable(String tableName, List<IOlapBuilderDataColumnDef> columns) {
        super(tableName, columns);
    }

    /**
     * Public entry point that exposes the protected factory below to callers outside the class
     * hierarchy.
     */
    public OlapBuilderJdbcDataTableFullRowReader __createFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        return doCreateFullTableRowReader(context, connectionPool, maxRowCount);
    }

    @Override
    protected OlapBuilderJdbcDataTableFullRowReader doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        return new OlapBuilderJdbcDataTableFullRowReader(context, connectionPool, maxRowCount,this);
    }

    protected abstract String createSelectStatement(OlapBuilderJdbcConnection connection, boolean incremental) throws SQLException;

    /**
     * The column name is passed through the connection for use in SQL. If it comes back unchanged
     * as updated_at, the result is "WHERE updated_at > ?", and the caller must bind the single
     * parameter.
     */
    protected String getIncrementalWhereClause(OlapBuilderJdbcConnection connection) throws SQLException {
        String col = getIncrementalLoadColumnName();
        String col_ = connection.getColumnNameForSqlStatement(col);
        return "WHERE " + col_ + " > ?";
    }

    /**
     * Unsupported types are only logged, and a column is still returned. The label adds precision
     * and scale for NUMERIC/DECIMAL, for example "(10,2)". String types get "(size)" unless the
     * size is Integer.MAX_VALUE.
     */
    protected static OlapBuilderDataColumn createDataTableColumn(String tableName, String columnName, int columnType, String columnTypeName, int columnSize, int decimalDigits) {
        if (columnType == Types.ARRAY) {
            return asArrayColumn(columnName, columnTypeName);
        } else {
            OlapBuilderInputType inputType = OlapBuilderInputType.findByDBType(columnType, columnSize, decimalDigits);
            if (inputType == OlapBuilderInputType.DB_TYPE_UNSUPPORTED) {
                OlapLoggers.BUILDER_TABLE.warn("DB type not supported [tableName:" + tableName + "] [columnName:" + columnName + "] [java.sql.Type:" + columnType + "]");
            }
            String columnTypeAsString = CdJdbcUtils.getJdbcTypeName(columnType);
            if (Types.NUMERIC == columnType || Types.DECIMAL == columnType) {
                columnTypeAsString += "(" + columnSize + "," + decimalDigits + ")";
            } else {
                if (OlapBuilderInputType.STRING == inputType && columnSize != Integer.MAX_VALUE) {
                    columnTypeAsString += "(" + columnSize + ")";
                }
            }
            return new OlapBuilderDataColumn(inputType, columnTypeAsString, columnName);
        }
    }

    private static OlapBuilderDataColumn asArrayColumn(String columnName, String columnTypeName) {
        OlapBuilderInputType inputType = bestEffortOnArrayType(columnTypeName);
        // The label wraps the database's own type name, for example "ARRAY(_int4)".
        return new OlapBuilderDataColumn(inputType, "ARRAY(" + columnTypeName + ")", columnName, true);
    }

    /**
     * Order matters: "float4" is tested before "float", so it maps to FLOAT, not DOUBLE. Likewise
     * "int2" and "smallint" are tested before "int", so they map to SHORT, not INTEGER. So
     * "_float8" gives DOUBLE, "_int4" gives INTEGER, and any name with neither gives STRING.
     */
    private static OlapBuilderInputType bestEffortOnArrayType(String columnTypeName) {
        if (columnTypeName.contains("float4")) {
            return OlapBuilderInputType.FLOAT;
        } else if (columnTypeName.contains("int2") || columnTypeName.contains("smallint")) {
            return OlapBuilderInputType.SHORT;
        }
        if (columnTypeName.contains("float")) {
            return OlapBuilderInputType.DOUBLE;
        } else if (columnTypeName.contains("int")) {
            return OlapBuilderInputType.INTEGER;
        }
        return OlapBuilderInputType.STRING;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(OlapRuntimeContext context, OlapBuilderJdbcConnection connection, OlapBuilderErrorManager errorManager) {
        return discoverAllColumns(context, connection, errorManager);
    }

    public OlapBuilderJdbcDataSource getTypedDataSource() {
        // This cast throws ClassCastException when the table's data source is not a JDBC data
        // source.
        return (OlapBuilderJdbcDataSource) this.getDataSource();
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }
}
