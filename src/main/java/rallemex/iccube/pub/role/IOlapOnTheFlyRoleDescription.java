/*
 * Describes an on-the-fly role: its namespace, its template role, its generated names, and a
 * builder typed to the same description class that turns it into a role definition.
 */
package rallemex.iccube.pub.role;

import java.io.Serializable;

public interface IOlapOnTheFlyRoleDescription<T extends IOlapOnTheFlyRoleDescription> extends Serializable
{
  String getNameSpace();

  String getTemplateRoleName();

  String getRoleName();

  String getRoleNameForMdxExecutionProfile();

  String getRoleNameForDocs();

  IOlapOnTheFlyRoleDefinitionBuilder<T> createBuilder();
}
