/*
 * Checks one user definition and records each problem on the shared validation context instead of
 * stopping at the first one. The name must not be blank and a password must be set. When a role
 * list is present it must not be empty, and each entry must be non-blank, listed once, and known
 * to the context's permission service. `isRoleDefined` answers the last check for the role loop.
 */
package rallemex.iccube.authentication.validation.user;

import rallemex.iccube.authentication.definition.OlapUserDefinition;
import rallemex.iccube.authentication.definition.OlapUserDefinitions;
import rallemex.iccube.authentication.errors.OlapUserDefinitionErrorCode;
import rallemex.iccube.authentication.validation.common.OlapUserAbstractDefinitionValidator;
import rallemex.iccube.authentication.validation.common.OlapUserDefinitionValidationContext;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapUserDefinitionValidator extends OlapUserAbstractDefinitionValidator<OlapUserDefinitions, OlapUserDefinition> {

    @Override
    protected void doValidate(final OlapUserDefinitionValidationContext context, final @Nullable OlapUserDefinitions owner, final OlapUserDefinition me) {
        // The password check and the role checks below still run when the name is blank, so a
        // single pass can report several errors.
        validateNotBlankField(context, OlapUserDefinition.NAME, me.getName());

        if (!me.hasPassword()) {
            context.addError(OlapUserDefinition.PASSWORD, OlapUserDefinitionErrorCode.FIELD_IS_EMPTY, OlapUserDefinition.PASSWORD.getName());
        }

        validateNotNullField(context, OlapUserDefinition.ROLES, me.getRoles());
        // The list is read again after `validateNotNullField` because that call only reports and
        // does not hand back the value.
        final List<String> roleNames = me.getRoles();
        // With no list there is nothing to loop over, so the role checks stop here.
        if (roleNames == null) {
            return;
        }
        // An empty list reports `ROLES_UNDEFINED` and skips the loop; it does not return early.
        if (roleNames.isEmpty()) {
            context.addError(OlapUserDefinitionErrorCode.ROLES_UNDEFINED, me.getName());
        }

        final Set<String> uniqueNames = new HashSet<>();
        for (final String roleName : roleNames) {
            // A blank name is reported but not skipped, so it still goes through the duplicate and
            // known-role checks below.
            if ((roleName == null) || roleName.trim().isEmpty()) {
                context.addError(OlapUserDefinitionErrorCode.ROLE_UNDEFINED, me.getName());
            }
            // Only known roles are added to `uniqueNames`, so an unknown role repeats its
            // `ROLE_UNKNOWN` error instead of giving `ROLE_DUPLICATED_NAME`. For example, with
            // roles `[admin, admin, x]` where only `admin` is known, the second `admin` reports a
            // duplicate and `x` reports unknown; with `[x, x]` each entry reports unknown.
            if (uniqueNames.contains(roleName)) {
                context.addError(OlapUserDefinitionErrorCode.ROLE_DUPLICATED_NAME, me.getName(), roleName);
            } else {
                if (!isRoleDefined(context, roleName)) {
                    context.addError(OlapUserDefinitionErrorCode.ROLE_UNKNOWN, me.getName(), roleName);
                } else {
                    uniqueNames.add(roleName);
                }
            }
        }
    }

    /**
     * Looks the name up in the permission service held by the context, so the result depends on
     * the roles that service knows when validation runs.
     */
    private boolean isRoleDefined(final OlapUserDefinitionValidationContext context, final String roleName) {
        final IOlapPermissionsService service = context.getRolePermissionsService();
        return service.hasRole(roleName);
    }
}
