/*
 * Validates the CSV-specific settings of a directory-backed data table before handing it to the
 * generic file-line checks. The escape, quote and separator characters must each be exactly one
 * character long and must differ from one another, and every breach is recorded on the context.
 * The parent doValidate runs only when all of these pass. It checks the encoding and the remaining
 * table rules. Its column-separator hook is overridden here to do nothing.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.property.CdProperty;
import rallemex.iccube.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderBaseFileDataTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;

import java.util.HashSet;
import java.util.Set;

/**
 * CSV data table validator.
 */
public class OlapBuilderCSVDataTableValidator extends OlapBuilderFileLineDataTableValidator {


    /**
     * Validate column separator; CSV tables check their own separator in doValidate.
     *
     * @param context     validation context
     * @param myDataTable my data table
     */
    @Override
    protected void validateColumnSeparator(OlapBuilderValidationContext context, OlapBuilderBaseFileDataTable myDataTable) {
    }

    /**
     * Perform table validation.
     *
     * @param context    validation context
     * @param dataSource data source of the table
     * @param dataTable  data table bean to validate
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderDataSource<OlapBuilderDirectoryConnection> dataSource,
                              IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection> dataTable) {
        OlapBuilderCSVDataTable cvsDataTable = (OlapBuilderCSVDataTable) dataTable;

        boolean valid = true;
        // The non-short-circuit &= makes all three checks run, so each malformed setting gets its
        // own error instead of stopping at the first one.
        valid &= checkSizeOne(context, OlapBuilderCSVDataTable.ESCAPE, cvsDataTable.getEscape());
        valid &= checkSizeOne(context, OlapBuilderCSVDataTable.QUOTE_CHAR, cvsDataTable.getQuotechar());
        valid &= checkSizeOne(context, OlapBuilderCSVDataTable.SEPARATOR, cvsDataTable.getCsvseparator());

        // check duplicated
        Set<String> names = new HashSet<>();
        // The escape is added first, so the quote is compared against it and the separator against
        // both. For example, an escape and a separator that are both a backslash report the
        // separator value.
        names.add(cvsDataTable.getEscape());
        if (!names.add(cvsDataTable.getQuotechar())) {
            valid = false;
            context.addError(OlapBuilderErrorCode.CSV_DATA_TABLE_SAME_FIELD, cvsDataTable.getQuotechar());
        }
        if (!names.add(cvsDataTable.getCsvseparator())) {
            valid = false;
            context.addError(OlapBuilderErrorCode.CSV_DATA_TABLE_SAME_FIELD, cvsDataTable.getCsvseparator());
        }

        // When any CSV setting is bad, the parent is skipped entirely, so none of the encoding,
        // file or partitioning checks run for this table.
        if (valid) {
            super.doValidate(context, dataSource, dataTable);
        }
    }

    private boolean checkSizeOne(OlapBuilderValidationContext context, CdProperty field, String character) {
        // Accepts only strings of length exactly one: ";" passes, while "" and ";;" each add an
        // error naming the property and the offending value.
        if (character.isEmpty() || (character.length() > 1)) {
            context.addError(OlapBuilderErrorCode.CSV_DATA_TABLE_FIELD_ONE_CHARACTER, field.getName(), character);

            return false;
        }
        return true;
    }
}
