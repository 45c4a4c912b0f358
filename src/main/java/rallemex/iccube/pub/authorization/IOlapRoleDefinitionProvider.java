/*
 * Looks up one role definition by name; the result may be null, so callers must check it.
 */
package rallemex.iccube.pub.authorization;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;

import org.jetbrains.annotations.Nullable;

public interface IOlapRoleDefinitionProvider {
  @Nullable
  OlapRoleDefinition getRoleDefinitionByName(String roleName);
}
