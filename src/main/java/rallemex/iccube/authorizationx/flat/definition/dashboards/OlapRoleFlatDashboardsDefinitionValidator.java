/*
 * Connects the flat dashboards definition to the role validation base class; the doValidate body
 * is empty, so this class records no errors of its own for any definition.
 */
package rallemex.iccube.authorizationx.flat.definition.dashboards;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;

public class OlapRoleFlatDashboardsDefinitionValidator
    extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinition, OlapRoleFlatDashboardsDefinition> {

  @Override
  protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDefinition owner, OlapRoleFlatDashboardsDefinition me) {
  }
}
