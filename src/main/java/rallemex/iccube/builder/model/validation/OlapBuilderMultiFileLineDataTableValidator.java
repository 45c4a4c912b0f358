/*
 * Validates a line-based data table that reads several files from a directory connection. It
 * checks that the file filter string is a valid Java regular expression, then runs the parent's
 * single file line table checks.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.datasource.file.OlapBuilderMultiFileLineDataTable;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;

public class OlapBuilderMultiFileLineDataTableValidator
        extends OlapBuilderFileLineDataTableValidator {

    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderDataSource<OlapBuilderDirectoryConnection> dataSource,
                              IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection> dataTable) {

        // Any table that is not a multi-file line table fails this cast with ClassCastException.
        OlapBuilderMultiFileLineDataTable myDataTable = (OlapBuilderMultiFileLineDataTable) dataTable;
        validateNullableJavaRegExp(context, OlapBuilderMultiFileLineDataTable.FILEFILTER, myDataTable.getFileFilterString());

        // The parent's checks run after the filter check, so a filter error is reported first.
        super.doValidate(context, dataSource, dataTable);
    }

}
