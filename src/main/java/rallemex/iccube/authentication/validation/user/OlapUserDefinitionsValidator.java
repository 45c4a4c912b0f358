/*
 * Validates a whole collection of user definitions. It first reports repeated user names, then
 * hands the same list to the inherited child validation, which validates each user in turn. All
 * errors go to the shared context, so the duplicate check does not stop the per-user checks.
 */
package rallemex.iccube.authentication.validation.user;

import rallemex.iccube.authentication.definition.OlapUserDefinition;
import rallemex.iccube.authentication.definition.OlapUserDefinitions;
import rallemex.iccube.authentication.errors.OlapUserDefinitionErrorCode;
import rallemex.iccube.authentication.validation.common.IOlapUserDefinitionValidationEnabled;
import rallemex.iccube.authentication.validation.common.OlapUserAbstractDefinitionValidator;
import rallemex.iccube.authentication.validation.common.OlapUserDefinitionValidationContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapUserDefinitionsValidator extends OlapUserAbstractDefinitionValidator<IOlapUserDefinitionValidationEnabled, OlapUserDefinitions> {

    @Override
    protected void doValidate(final OlapUserDefinitionValidationContext context, final @Nullable IOlapUserDefinitionValidationEnabled owner, final OlapUserDefinitions me) {
        final List<OlapUserDefinition> users = me.getUserDefinitions();
        // Duplicate names are checked across the whole list before the children are checked one by
        // one, and errors from both steps end up in the same context.
        validateUniqueChildrenNames(context, me, users);
        validateChildren(context, me, users);
    }

    /**
     * Names are matched exactly through `HashSet` equality, so "Bob" and "bob" count as different
     * users. Users with a null name are skipped, and a null list reports nothing. Each repeat
     * after the first one adds an error, so three users named "bob" give two
     * `USER_DUPLICATED_NAME` errors.
     */
    protected void validateUniqueChildrenNames(final OlapUserDefinitionValidationContext context, final IOlapUserDefinitionValidationEnabled parent, final @Nullable List<? extends OlapUserDefinition> children) {
        if (children != null) {
            final Set<String> existingChildNames = new HashSet<>();
            for (final OlapUserDefinition child : children) {
                final String childName = child.getName();
                if (childName != null) {
                    if (existingChildNames.contains(childName)) {
                        context.addError(OlapUserDefinitionErrorCode.USER_DUPLICATED_NAME, childName);
                    } else {
                        existingChildNames.add(childName);
                    }
                }
            }
        }
    }
}
