/*
 * Validates a whole role collection: role names must be unique, then each role is handed to its
 * own child validation.
 */
package rallemex.iccube.authorization.validation.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinitions;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRoleDefinitionsValidator extends OlapRoleAbstractDefinitionValidator<IOlapRoleDefinitionValidationEnabled, OlapRoleDefinitions>
{
    @Override
    protected void doValidate(OlapRoleDefinitionValidationContext context, @Nullable IOlapRoleDefinitionValidationEnabled owner, OlapRoleDefinitions me)
    {
        List<OlapRoleDefinition> roles = me.getRoleDefinitions();

        // The uniqueness check runs before the roles are validated one by one, so duplicate names
        // are reported even when each role is valid on its own.
        validateUniqueNames(context, me, roles);
        validateChildren(context, me, roles);
    }
}
