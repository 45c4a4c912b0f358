/*
 * Validates a JDBC table defined by an SQL statement instead of by table name. The statement must
 * be non-blank; when the schema enables incremental load, a non-blank incremental statement must
 * also contain a "?" parameter. It does not call the parent's checkTable, and a table of any other
 * class is treated as a programming error.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcStatementDataTable;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;

public class OlapBuilderJdbcStatementValidator extends OlapBuilderJdbcDataTableValidator {

    @Override
    protected boolean checkTable(
                    OlapBuilderValidationContext context,
                    OlapBuilderJdbcConnection connection,
                    IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> dataTable) {
        if (dataTable instanceof final OlapBuilderJdbcStatementDataTable table) {
            // A blank statement returns false immediately, so the incremental check is not
            // reached.
            if (table.getSql() == null || table.getSql().trim().isEmpty()) {
                context.addError(OlapBuilderJdbcStatementDataTable.SQL_STATEMENT,
                        OlapBuilderErrorCode.EMPTY_SQL_STATEMENT, dataTable.getName());
                return false;
            }

            // Test incremental SQL
            final IOlapBuilderSchemaDef schemaDef = context.getSchemaDef();
            // Incremental SQL is only tested when a schema definition exists and turns on
            // incremental load.
            if (schemaDef != null && schemaDef.activateIncrementalLoad()) {
                final String sql = table.getSqlIncremental();
                if (CdStringUtils.isNotNullAndNotBlank(sql)) {
                    // Only the presence of a "?" is tested, e.g. "select * from t where d > ?"
                    // passes; a missing parameter adds an error but the method still returns true.
                    if (!sql.contains("?")) {
                        context.addError(OlapBuilderJdbcStatementDataTable.SQL_INCREMENTAL_STATEMENT,
                                OlapBuilderErrorCode.INCREMENTAL_SQL_MISSING_PARAM, dataTable.getName());
                    }
                }
            }
            return true;
        } else {
            throw new CdProgrammingException("invalid validator for class [" + dataTable.getClass() + "]");
        }
    }
}
