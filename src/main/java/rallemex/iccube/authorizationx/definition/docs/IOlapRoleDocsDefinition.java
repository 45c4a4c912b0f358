/*
 * Contract for a role's docs permissions: a copy, the definition text, value-based equals and
 * hashCode, and the validation hook inherited from the validation-enabled interface.
 */
package rallemex.iccube.authorizationx.definition.docs;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;

public interface IOlapRoleDocsDefinition<DASHBOARDS_DEF extends IOlapRoleDocsDefinition>
    extends IOlapRoleDefinitionValidationEnabled<OlapRoleDefinition, DASHBOARDS_DEF> {

  IOlapRoleDocsDefinition<DASHBOARDS_DEF> copy();

  String getDefinition();

  boolean equals(Object o);

  int hashCode();
}
