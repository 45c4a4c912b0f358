/*
 * Validates a CSV data table that reads several files from a directory connection. It first checks
 * that the table's file filter is a valid Java regular expression, then runs the single CSV table
 * checks from the parent validator.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.datasource.csv.OlapBuilderMultiFilesCSVDataTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.datasource.file.OlapBuilderMultiFileLineDataTable;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;

public class OlapBuilderMultiCSVDataTableValidator
        extends OlapBuilderCSVDataTableValidator {

    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderDataSource<OlapBuilderDirectoryConnection> dataSource,
                              IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection> dataTable) {

        // The cast requires this validator to be used only for multi-file CSV tables; any other
        // table type throws ClassCastException.
        OlapBuilderMultiFilesCSVDataTable myDataTable = (OlapBuilderMultiFilesCSVDataTable) dataTable;
        // The error is attached to the FILEFILTER property declared on the multi-file line table
        // class.
        validateNullableJavaRegExp(context, OlapBuilderMultiFileLineDataTable.FILEFILTER, myDataTable.getFileFilterString());

        // The parent's checks run after the filter check, so a filter error is listed first.
        super.doValidate(context, dataSource, dataTable);
    }

}
