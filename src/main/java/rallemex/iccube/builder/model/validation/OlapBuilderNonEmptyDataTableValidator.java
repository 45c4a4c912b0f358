/*
 * Validates a data table that must have selected columns. It runs the base line table checks, then
 * checks that column names are unique and validates each selected column. When enabled, it opens a
 * pooled connection, confirms the table exists, discovers its real columns and matches each
 * selected column to one of them by name, comparing types where the table requires it. Subclasses
 * plug in the existence check and column discovery through the protected methods.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OlapBuilderNonEmptyDataTableValidator<CONNECTION extends IOlapBuilderConnection,
        DATASOURCE extends IOlapBuilderDataSource<CONNECTION>>
        extends OlapBuilderBaseLineDataTableValidator<CONNECTION, DATASOURCE> {

    /**
     * When false, only the definition is checked and no connection to the data source is opened.
     */
    private final boolean validateDataTableAndColumnsWithDataSourceContent;

    public OlapBuilderNonEmptyDataTableValidator() {
        // By default, the table is also checked against the data source's actual content.
        this(true);
    }

    public OlapBuilderNonEmptyDataTableValidator(boolean validateDataTableAndColumnsWithDataSourceContent) {
        this.validateDataTableAndColumnsWithDataSourceContent = validateDataTableAndColumnsWithDataSourceContent;
    }

    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              DATASOURCE dataSource,
                              IOlapBuilderDataTableDef<CONNECTION> dataTable) {
        super.doValidate(context, dataSource, dataTable);

        // Column checks always run, whether or not the data source content is checked.
        doValidateColumns(context, dataTable);

        if (validateDataTableAndColumnsWithDataSourceContent)
            doValidateTableAndColumnsWithDataSourceContent(context, dataSource, dataTable);
    }

    protected void doValidateColumns(OlapBuilderValidationContext context,
                                     IOlapBuilderDataTableDef<CONNECTION> dataTable) {
        // With no selected columns, only TABLE_HAS_NO_COLUMNS is reported and the per-column
        // checks are skipped.
        if (CdCollections.isEmpty(dataTable.getSelectedColumns())) {
            context.addError(OlapBuilderErrorCode.TABLE_HAS_NO_COLUMNS, dataTable.getName());

        } else {
            // Validate duplicate names
            Set<String> columnNames = new HashSet<>();
            // All columns are scanned, but only selected ones count toward duplicates. The match
            // is case-sensitive: "Amount" twice gives one error, while "Amount" and "amount" pass.
            for (IOlapBuilderDataColumnDef columnDef : dataTable.getAllColumns()) {
                if (columnDef.isSelected()) {
                    if (!columnNames.add(columnDef.getName())) {
                        context.addError(OlapBuilderErrorCode.TABLE_DUPLICATED_COLUMN_NAME, dataTable.getName());
                    }
                }
            }

            // Common logic
            validateChildren(context, dataTable, dataTable.getSelectedColumns());
        }
    }

    protected void doValidateTableAndColumnsWithDataSourceContent(OlapBuilderValidationContext context,
                                                                  DATASOURCE dataSource,
                                                                  IOlapBuilderDataTableDef<CONNECTION> dataTable) {
        OlapBuilderConnectionPool connectionPool = context.getConnectionPool();
        // Stays null if opening the connection throws, and that null is what the finally block
        // hands back to the pool.
        CONNECTION connection = null;

        try {
            // Open connection
            connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), dataSource);

            // A missing table has already been reported by checkTable, so column matching is
            // skipped.
            if (!checkTable(context, connection, dataTable))
                return;

            // Validate table
            List<IOlapBuilderDataColumnDef> dsColumns = discoverColumnsFromDS(context, connection, dataTable);

            // Validate data table against source data source
            List<IOlapBuilderDataColumnDef> selectedColumns = dataTable.getSelectedColumns();
            // Each selected column is matched against the discovered columns by case-insensitive
            // name, and the first match wins. For example, selected "AMOUNT" matches discovered
            // "amount".
            for (IOlapBuilderDataColumnDef selectedColumn : selectedColumns) { // Table columns
                IOlapBuilderDataColumnDef selectedColumnFromDS = null;
                for (IOlapBuilderDataColumnDef dsColumn : dsColumns) {
                    if (dsColumn.getName().equalsIgnoreCase(selectedColumn.getName())) {
                        selectedColumnFromDS = dsColumn;
                        break;
                    }
                }

                // A selected column with no counterpart in the source gets one error and no type
                // comparison.
                if (selectedColumnFromDS == null) {
                    context.addError(OlapBuilderErrorCode.MISSED_COLUMN_IN_DATASOURCE,
                            selectedColumn.getName(),
                            dataTable.getName());

                } else {
                    validateColumnWithTableColumn(context, dataTable, selectedColumn, selectedColumnFromDS);
                }
            }

        } catch (Exception ex) {
            // Any exception, including SQLException from checkTable or discovery, is logged and
            // turned into one DATATABLE_VALIDATION_FAILED error carrying its message, instead of
            // stopping the whole validation.
            OlapLoggers.BUILDER.error("[table] unexpected validation [" + dataTable.getName() + "] error", ex);
            context.addError(OlapBuilderErrorCode.DATATABLE_VALIDATION_FAILED,
                    dataTable.getName(),
                    ex.getLocalizedMessage());
            return;

        } finally {
            // Runs on every exit path, including the early return after a missing table, so the
            // connection is always handed back to the pool.
            connectionPool.releaseOpenedConnection(connection);
        }
    }

    /**
     * Discovers the columns actually present in the source. The cast means the default works only
     * for tables based on OlapBuilderBaseDataTable; subclasses can override it.
     */
    protected List<IOlapBuilderDataColumnDef> discoverColumnsFromDS(OlapBuilderValidationContext context,
                                                                    CONNECTION connection,
                                                                    IOlapBuilderDataTableDef<CONNECTION> dataTable) throws Exception {
        return ((OlapBuilderBaseDataTable) dataTable).discoverAllColumnsEx(context.asRuntimeContext(),
                connection, context.getErrorManager());
    }

    protected void validateColumnWithTableColumn(OlapBuilderValidationContext context,
                                                 IOlapBuilderDataTableDef<CONNECTION> dataTable,
                                                 IOlapBuilderDataColumnDef selectedColumn,
                                                 IOlapBuilderDataColumnDef selectedColumnFromDS) {

        // Tables that do not require a type check accept any column type from the source.
        if (!dataTable.requiresTableTypeCheck())
            return;

        String tableType = selectedColumn.getTableType();
        String tableTypeFromDS = selectedColumnFromDS.getTableType();
        // The comparison treats two nulls as equal. For example, "VARCHAR" against "INTEGER", or
        // "VARCHAR" against null, is reported.
        if (tableType != null ? !tableType.equals(tableTypeFromDS) : tableTypeFromDS != null) {
            // Builds a qualified name for the message, such as "orders.amount".
            String name = dataTable.getName() + "." + selectedColumn.getName();
            context.addError(OlapBuilderErrorCode.COLUMN_HAS_INCORRECT_TYPE,
                    name, tableType, tableTypeFromDS);
        }
    }

    /**
     * Returns false after adding TABLE_NOT_FOUND, and the caller then skips column discovery. A
     * SQLException from the existence check is passed up to the caller's catch block.
     */
    protected boolean checkTable(OlapBuilderValidationContext context,
                                 CONNECTION connection,
                                 IOlapBuilderDataTableDef<CONNECTION> dataTable)
            throws SQLException {
        // Validate table existence
        boolean isExists = checkTableExists(context.asRuntimeContext(), connection, dataTable);
        if (!isExists) {
            context.addError(OlapBuilderErrorCode.TABLE_NOT_FOUND, dataTable.getName());
            return false;
        }
        return true;
    }

    protected boolean checkTableExists(OlapRuntimeContext context,
                                       CONNECTION connection,
                                       IOlapBuilderDataTableDef<CONNECTION> dataTable)
            throws SQLException {
        // Assumes the table exists; subclasses may override
        return true;
    }

}
