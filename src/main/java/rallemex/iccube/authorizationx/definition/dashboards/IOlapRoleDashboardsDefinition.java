/*
 * Contract for a role's dashboards permissions: a copy, the definition text, value-based equals
 * and hashCode, plus the validation hook inherited from the validation-enabled interface.
 */
package rallemex.iccube.authorizationx.definition.dashboards;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;

public interface IOlapRoleDashboardsDefinition<DASHBOARDS_DEF extends IOlapRoleDashboardsDefinition>
    extends IOlapRoleDefinitionValidationEnabled<OlapRoleDefinition, DASHBOARDS_DEF> {

  IOlapRoleDashboardsDefinition<DASHBOARDS_DEF> copy();

  String getDefinition();

  boolean equals(Object o);

  int hashCode();
}
