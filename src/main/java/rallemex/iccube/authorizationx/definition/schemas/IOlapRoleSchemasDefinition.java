/*
 * Contract for a role's schema permissions: a copy, the definition text, a per-name authorization
 * test, value-based equals and hashCode, and the validation hook inherited from its parent
 * interface.
 */
package rallemex.iccube.authorizationx.definition.schemas;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;

public interface IOlapRoleSchemasDefinition<SCHEMAS_DEF extends IOlapRoleSchemasDefinition>
    extends IOlapRoleDefinitionValidationEnabled<OlapRoleDefinition, SCHEMAS_DEF> {

  IOlapRoleSchemasDefinition<SCHEMAS_DEF> copy();

  boolean isSchemaAuthorized(String schemaName);

  String getDefinition();

  boolean equals(Object o);

  int hashCode();
}
