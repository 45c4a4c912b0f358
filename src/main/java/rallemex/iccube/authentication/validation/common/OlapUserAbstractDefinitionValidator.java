/*
 * Base class for validators of user-definition objects. It provides shared field checks that
 * record errors in the context instead of throwing, and validateChildren, which runs each child's
 * own validator with the given parent. Subclasses supply the checks for their own type in
 * doValidate.
 */
package rallemex.iccube.authentication.validation.common;

import rallemex.common.property.CdProperty;
import rallemex.iccube.authentication.errors.OlapUserDefinitionErrorCode;
import rallemex.iccube.validation.OlapValidator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class OlapUserAbstractDefinitionValidator<PARENT extends IOlapUserDefinitionValidationEnabled, CHILD extends IOlapUserDefinitionValidationEnabled> extends OlapValidator<OlapUserDefinitionValidationContext, PARENT, CHILD> {

    @Override
    protected abstract void doValidate(final OlapUserDefinitionValidationContext context, final PARENT parent, final CHILD child);

    public void validateNotNullField(OlapUserDefinitionValidationContext context, CdProperty property, @Nullable Object value) {
        if (value == null) {
            context.addError(property, OlapUserDefinitionErrorCode.FIELD_IS_NULL, property.getName());
        }
    }

    /**
     * A null value records both FIELD_IS_NULL and FIELD_IS_EMPTY, because StringUtils.isBlank also
     * returns true for null, while "" or "  " records only FIELD_IS_EMPTY.
     */
    public void validateNotBlankField(OlapUserDefinitionValidationContext context, CdProperty property, @Nullable String value) {
        if (value == null) {
            context.addError(property, OlapUserDefinitionErrorCode.FIELD_IS_NULL, property.getName());
        }
        if (StringUtils.isBlank(value)) {
            context.addError(property, OlapUserDefinitionErrorCode.FIELD_IS_EMPTY, property.getName());
        }
    }

    /**
     * Each child chooses its own validator through getValidator, and a null list is skipped
     * without any error.
     */
    protected void validateChildren(OlapUserDefinitionValidationContext context, IOlapUserDefinitionValidationEnabled parent, @Nullable List<? extends IOlapUserDefinitionValidationEnabled> children) {
        if (children != null) {
            for (IOlapUserDefinitionValidationEnabled child : children) {
                // The raw cast needs every child's validator to extend this class, otherwise a
                // ClassCastException is thrown here.
                OlapUserAbstractDefinitionValidator validator = (OlapUserAbstractDefinitionValidator) child.getValidator();
                validator.validate(context, parent, child);
            }
        }
    }

}
