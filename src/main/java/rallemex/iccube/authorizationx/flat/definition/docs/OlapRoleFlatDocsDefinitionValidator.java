package rallemex.iccube.authorizationx.flat.definition.docs;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;

/**
 * Hooks docs definitions into role validation; doValidate adds no checks, so malformed rule text
 * is only reported when OlapRoleFlatDocsDefinitionParser logs it and returns an error profile.
 */
public class OlapRoleFlatDocsDefinitionValidator extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinition, OlapRoleFlatDocsDefinition> {
  @Override
  protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDefinition owner, OlapRoleFlatDocsDefinition me) {
  }
}
