/*
 * Validates one level of a hierarchy, in order: its MDX name, its name column and each key column,
 * its member ordering, then its attributes and properties. Problems are added to the context as
 * errors. The exception is a level without key columns, which aborts validation by throwing.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;

import java.util.List;

public class OlapBuilderHierarchyLevelValidator extends OlapBuilderValidator<IOlapBuilderHierarchyDef, IOlapBuilderHierarchyLevelDef> {
    /**
     * Perform hierarchy level definition bean validation
     *
     * @param context   validation context
     * @param hierarchy parent hierarchy definition
     * @param level     level definition bean component
     */
    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderHierarchyDef hierarchy, IOlapBuilderHierarchyLevelDef level) {
        // Validate level name
        if (!CdMdxNameValidator.isValidLevelName(level.getName())) {
            context.addError(OlapBuilderErrorCode.LEVEL_NAME_INVALID, getNullableString(level.getName()));
        }

        validateColumn(context, level.getNameColumn());

        List<IOlapBuilderDataColumnDef> keyColumns = level.getKeyColumns();
        // A null or empty key list throws instead of adding an error, so the ordering, attribute
        // and property checks below never run for that level.
        if (keyColumns == null || keyColumns.isEmpty()) {
            throw new CdProgrammingException("Internal inconsistency");
        }

        for (IOlapBuilderDataColumnDef keyColumn : keyColumns) {
            validateColumn(context, keyColumn);
        }

        validateLevelOrder(context, level.getOrderMembersByType(), level.getOrderMembersColumn());

        validateAttributes(context, level, level.getAttributes());

        validateProperties(context, level, level.getProperties());

    }
}
