/*
 * Checks that a role's copy carries its schema permissions over as an equal object whose
 * permission list is separate from the original's.
 */
package rallemex.iccube.authorization.definition.schema;

import rallemex.iccube.authorization.definition.common.OlapRoleAccessDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapRoleSchemasDefinitionTest {

  @Test
  void aCopiedRoleKeepsItsSchemaPermissions() {
    // The selection list names only Shop, so Shop is authorized and Budget, named nowhere, is not.
    OlapRoleSchemasDefinition schemas = new OlapRoleSchemasDefinition(OlapRoleAccessDefinition.READ,
        new OlapRoleSchemaEntityListDefinition(OlapRoleEntityListTypeDefinition.SELECTION, "Shop"));
    schemas.addSchemaPermission(new OlapRoleSchemaDefinition("Shop", OlapRoleAccessDefinition.READ));
    OlapRoleDefinition role = new OlapRoleDefinition("france", false);
    role.setSchemasPermissions(schemas);

    OlapRoleSchemasDefinition copy = (OlapRoleSchemasDefinition) role.copy().getSchemasPermissions();
    assertEquals(schemas, copy);
    assertTrue(copy.isSchemaAuthorized("Shop"));
    assertFalse(copy.isSchemaAuthorized("Budget"));
    // the copy's list is its own
    copy.clearSchemaPermissions();
    // The original still holds the single Shop permission added above after the copy is cleared.
    assertEquals(1, schemas.getValidSchemaPermissions().size());
  }
}
