/*
 * Validates one role definition. The name is checked first. A full-control role needs nothing
 * more; otherwise the application and schema permission blocks are each null-checked and handed to
 * child validation, depending on which checks the context requests.
 */
package rallemex.iccube.authorization.validation.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinitions;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;

import org.jetbrains.annotations.Nullable;

public class OlapRoleDefinitionValidator extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinitions, OlapRoleDefinition>
{
    @Override
    protected void doValidate(OlapRoleDefinitionValidationContext context, @Nullable OlapRoleDefinitions owner, OlapRoleDefinition me)
    {
        validateNotBlankField(context, OlapRoleDefinition.NAME, me.getName());

        //--- early return if
        if (me.isFullControl())
        {
            return;
        }

        if (context.isApplicationsValidationRequired())
        {
            validateNotNullField(context, OlapRoleDefinition.APPLICATIONS, me.getApplicationsPermissions());
            validateChild(context, me, me.getApplicationsPermissions());
        }

        // Schemas are checked either for an on-the-fly role setup or when schema validation is
        // explicitly required.
        if (context.isValidateForOnTheFlyRoleSetup() || context.isSchemasValidationRequired())
        {
            validateNotNullField(context, OlapRoleDefinition.SCHEMAS, me.getSchemasPermissions());
            validateChild(context, me, me.getSchemasPermissions());
        }
    }
}
