package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator for a data column definition.
 */
public class OlapBuilderDataColumnValidator
        extends OlapBuilderValidator<IOlapBuilderDataTableDef<?>, IOlapBuilderDataColumnDef> {

    /**
     * Perform column definition bean validation
     *
     * @param context    validation context
     * @param dataTable  parent table definition
     * @param dataColumn dataColumn definition bean component to validate
     */
    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderDataTableDef<?> dataTable,
                              IOlapBuilderDataColumnDef dataColumn) {
        // Check column name is not empty
        if (StringUtils.isBlank(dataColumn.getName())) {
            // A blank name is reported against the table only, since the column has no usable name
            // to show.
            context.addError(OlapBuilderErrorCode.TABLE_COLUMN_NAME_IS_EMPTY, dataTable.getName());
        }

        if (dataColumn.getType() == null) {
            context.addError(OlapBuilderErrorCode.TABLE_COLUMN_TYPE_NOT_DEFINED, dataColumn.getName(), dataTable.getName());
        }

        // If DBTYPE can't be converted to any OlapType
        if (dataColumn.getType() == OlapBuilderInputType.DB_TYPE_UNSUPPORTED) {
            context.addError(OlapBuilderErrorCode.DB_TYPE_NOT_SUPPORTED, dataTable.getName(), dataColumn.getName(), dataColumn.getTableType());
        }

        // Try using null value
        try {
            // Building the null object is done only to see if it fails; a failure in converting
            // the null value becomes a validation error carrying the conversion message.
            dataColumn.getNullObject();
        } catch (OlapBuilderInputTypeConversionErrorException ex) {
            context.addError(OlapBuilderErrorCode.TABLE_COLUMN_INVALID_NULL_OBJECT, dataColumn.getName(),
                    dataTable.getName(), ex.getMessage());
        }
    }
}
