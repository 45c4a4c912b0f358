/*
 * Validates one property definition of a level or other validation-enabled owner. It checks that
 * the name is a valid MDX property name and is not an intrinsic member property. Non-attribute
 * properties must also have a value column that can be found.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;

public class OlapBuilderPropertyValidator<T extends IOlapBuilderValidationEnabled> extends OlapBuilderValidator<T, IOlapBuilderPropertyDef> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, T level, IOlapBuilderPropertyDef property) {
        // The nullable-string form is used only in error messages, while the checks below use the
        // raw name.
        String propertyName = getNullableString(property.getName());

        if (!CdMdxNameValidator.isValidPropertyName(property.getName())) {
            context.addError(OlapBuilderErrorCode.PROPERTY_NAME_INVALID, propertyName);
        }

        if (context.isIntrinsicMemberProperty(property.getName())) {
            context.addError(OlapBuilderErrorCode.PROPERTY_NAME_INTRINSIC_ONE, propertyName);
        }

        // Attribute properties skip both column checks. For non-attribute ones the else-if keeps a
        // missing column from also being reported as not found.
        if (!property.isAttribute() && property.getPropertyColumn() == null) {
            context.addError(OlapBuilderErrorCode.PROPERTY_VALUE_MANDATORY, propertyName);
        }
        else if (!property.isAttribute() && !containsColumn(property.getPropertyColumn())) {
            context.addError(OlapBuilderErrorCode.PROPERTY_VALUE_MISSING, propertyName);
        }
    }

}
