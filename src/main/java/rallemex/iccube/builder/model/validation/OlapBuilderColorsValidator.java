/*
 * Checks a schema's colors definition, but only when it is enabled and bound to a data table;
 * otherwise nothing is reported. The bound data view must exist. Its selected columns are then
 * looked up by name. The color and name columns are required, while level, hierarchy and dimension
 * are optional. Any of these columns that is present must be of string input type.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderColorsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.colors.OlapBuilderColors;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderColorsValidator extends OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderColorsDef> {
    /**
     * Perform color bean validation
     *
     * @param context validation context
     * @param schema  parent schema, where color bean is defined
     * @param colors  colors bean component to validate
     */
    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schema, IOlapBuilderColorsDef colors) {
        if (!colors.isEnabled()) {
            return;
        }
        String dataTableId = colors.getDataTableId();
        // A null or blank table id means no color table is configured, so the data view is not
        // checked at all.
        if (CdStringUtils.isNullOrBlank(dataTableId)) {
            return;
        }
        IOlapBuilderTabularDataDef dataView = colors.getDataView();
        validateNotNullField(context, OlapBuilderColors.DATA_VIEW, dataView);
        if (dataView != null) {
            List<IOlapBuilderDataColumnDef> columns = dataView.getSelectedColumns();
            validateColumn(context, columns, "color", true);
            validateColumn(context, columns, "name", true);
            validateColumn(context, columns, "level", false);
            validateColumn(context, columns, "hierarchy", false);
            validateColumn(context, columns, "dimension", false);
        }

    }

    private void validateColumn(OlapBuilderValidationContext context, List<IOlapBuilderDataColumnDef> columns, String columnName, boolean mandatory) {
        IOlapBuilderDataColumnDef column = getColumn(columns, columnName);
        // An optional column that is absent is skipped silently. A required column that is absent
        // adds one error and nothing more.
        if (mandatory && column == null) {
            context.addError(OlapBuilderErrorCode.COLORS_COLUMN_MISSING, columnName);
        }
        if (column != null) {
            OlapBuilderInputType type = column.getType();
            // The type rule also applies to optional columns, so a level column that is present
            // but not of string type is reported.
            if (type != OlapBuilderInputType.STRING) {
                context.addError(OlapBuilderErrorCode.COLORS_COLUMN_TYPE_MISMATCH, columnName);
            }
        }
    }

    @Nullable
    private static IOlapBuilderDataColumnDef getColumn(List<IOlapBuilderDataColumnDef> columns, String name) {
        for (IOlapBuilderDataColumnDef column : columns) {
            // Matching ignores case and returns the first hit, so a column named "Color" satisfies
            // the "color" lookup.
            if (name.equalsIgnoreCase(column.getName())) {
                return column;
            }
        }
        return null;
    }
}
