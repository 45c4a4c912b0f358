/*
 * Defines the contract that turns an on-the-fly role description, for a principal and a template
 * role definition, into a concrete role definition.
 */
package rallemex.iccube.pub.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.pub.principal.OlapPrincipal;

public interface IOlapOnTheFlyRoleDefinitionBuilder<T extends IOlapOnTheFlyRoleDescription>
{
  OlapRoleDefinition createRoleDefinition(T onTheFlyRoleDescription, OlapPrincipal principal, OlapRoleDefinition template);
}
