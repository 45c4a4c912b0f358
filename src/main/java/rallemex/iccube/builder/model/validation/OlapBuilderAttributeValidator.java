/*
 * Validates one member attribute definition against the level that owns it, adding errors to the
 * context instead of throwing. The name is checked for syntax and for clashes with intrinsic
 * member properties. The value column must be given and must be found by containsColumn. All
 * checks run, so a single attribute can report several errors.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;

public class OlapBuilderAttributeValidator<T extends IOlapBuilderValidationEnabled> extends OlapBuilderValidator<T, IOlapBuilderAttributeDef>
{

    @Override
    protected void doValidate(OlapBuilderValidationContext context, T level, IOlapBuilderAttributeDef property)
    {
        // The converted name is used only as the message argument; the raw name is what gets
        // checked.
        String propertyName = getNullableString(property.getName());
        // Name
        if (!CdMdxNameValidator.isValidAttributeName(property.getName()) || !CdMdxNameValidator.isValidPropertyName(property.getName()))
        {
            context.addError(OlapBuilderErrorCode.MEMBER_ATTRIBUTE_NAME_INVALID, propertyName);
        }
        // Checked separately from the syntax test, so a name can get both errors.
        if (context.isIntrinsicMemberProperty(property.getName()))
        {
            context.addError(OlapBuilderErrorCode.ATTRIBUTE_NAME_INTRINSIC_ONE, propertyName);
        }
        
        // Column
        if (property.getAttributeColumn() == null)
        {
            // The lookup is skipped when no column is set, so a missing column gives only the
            // mandatory error.
            context.addError(OlapBuilderErrorCode.MEMBER_ATTRIBUTE_VALUE_MANDATORY, propertyName);
        }
        else if (!containsColumn(property.getAttributeColumn()))
        {
            context.addError(OlapBuilderErrorCode.MEMBER_ATTRIBUTE_VALUE_MISSING, propertyName);
        }
    }

}
