/*
 * Checks an enabled localization that has a data table id. Its data view must be set. The first
 * selected column is the translation key, and each later column must be named after a locale or
 * "NAME". The doValidate method gates on the enabled flag and the table id, then passes the view's
 * selected columns to validateKeyColumn and validateLocaleColumns. Both of those use isLocaleName
 * to match names against the JVM's available locales. Problems are added to the context as errors;
 * nothing here throws them.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.localization.OlapBuilderLocalization;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.List;
import java.util.Locale;

public class OlapBuilderLocalizationValidator
        extends OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderLocalizationDef> {

    @Override
    protected void doValidate(final OlapBuilderValidationContext context,
                              final IOlapBuilderSchemaDef schemaDef,
                              final IOlapBuilderLocalizationDef localization) {

        // A disabled localization is not checked at all, whatever its other settings.
        if (!localization.isEnabled())
            return;

        String dataTableId = localization.getDataTableId();
        // A null or blank table id ends validation here, before the data view is even checked for
        // null.
        if (CdStringUtils.isNullOrBlank(dataTableId)) {
            return;
        }

        IOlapBuilderTabularDataDef dataView = localization.getDataView();
        // A missing view is reported by this call, and the column checks below are skipped for it.
        validateNotNullField(context, OlapBuilderLocalization.DATA_VIEW, dataView);
        if (dataView != null) {
            List<IOlapBuilderDataColumnDef> columns = dataView.getSelectedColumns();
            validateKeyColumn(context, columns);
            validateLocaleColumns(context, columns);
        }
    }

    private void validateKeyColumn(final OlapBuilderValidationContext context,
                                   final List<IOlapBuilderDataColumnDef> columns) {
        // With no selected columns there is no key column, and no error comes from this method.
        if (columns.size() > 0) {
            IOlapBuilderDataColumnDef keyColumn = columns.get(0);

            OlapBuilderInputType type = keyColumn.getType();
            // The type check and the name check are independent, so one key column can get both
            // errors.
            if (type != OlapBuilderInputType.STRING)
                context.addError(OlapBuilderErrorCode.LOCALIZATION_KEY_COLUMN_TYPE_MISMATCH, keyColumn.getName());

            String name = keyColumn.getName();
            // A key column whose name exactly matches an available locale, such as "en_US", is
            // reported.
            if (isLocaleName(context, name))
                context.addError(OlapBuilderErrorCode.LOCALIZATION_KEY_COLUMN_NAME_ERROR, keyColumn.getName());
        }
    }

    private void validateLocaleColumns(final OlapBuilderValidationContext context,
                                       final List<IOlapBuilderDataColumnDef> columns) {
        if (columns.size() > 1) {
            // Index 0 is the key column, which validateKeyColumn checks, so locale columns start
            // at index 1.
            for (int ii = 1; ii < columns.size(); ii++) {
                IOlapBuilderDataColumnDef column = columns.get(ii);
                validateLocaleColumn(context, column);
            }
        }
    }

    private void validateLocaleColumn(final OlapBuilderValidationContext context,
                                      final IOlapBuilderDataColumnDef column) {

        OlapBuilderInputType type = column.getType();
        if (type != OlapBuilderInputType.STRING)
            context.addError(OlapBuilderErrorCode.LOCALIZATION_LOCALE_COLUMN_TYPE_MISMATCH, column.getName());

        String name = column.getName();
        // A column passes if its name exactly matches a locale or equals "NAME" in any case. For
        // example, "de_DE" and "name" pass, while "German" and "de-DE" are reported.
        if (!isLocaleName(context, name) && !"NAME".equalsIgnoreCase(name))
            context.addError(OlapBuilderErrorCode.LOCALIZATION_LOCALE_COLUMN_NAME_ERROR, column.getName());
    }

    private boolean isLocaleName(final OlapBuilderValidationContext context,
                                 final String name) {
        // The result depends on which locales this JVM provides, so the same schema can validate
        // differently on another runtime.
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (Locale availableLocale : availableLocales) {
            // Locale.toString gives underscore forms such as "en" or "en_US", and the comparison
            // below is case-sensitive.
            String availableLocaleName = availableLocale.toString();
            if (name.equals(availableLocaleName))
                return true;
        }

        return false;
    }
}
