/*
 * Builds the permission object a role gets for one schema. The role's valid schema definitions are
 * searched for one whose name matches the schema. On a match, dimension, cube and perspective
 * permissions are built through dedicated builders and combined into an
 * OlapRoleHierarchicalSchemaRegularPermissions. With no match, the schemas' default access is
 * applied through an OlapRoleSchemaAllPermissions with reporting data sources disabled. The
 * schemas definition is pushed onto the error manager's context for the whole call and popped in a
 * finally block, so errors reported by the builders are tied to it.
 */
package rallemex.iccube.authorization.permissions.schema;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.permissions.cube.builder.OlapRoleHierarchicalCubePermissionsBuilder;
import rallemex.iccube.authorization.permissions.cube.builder.OlapRoleHierarchicalPerspectivePermissionsBuilder;
import rallemex.iccube.authorization.permissions.dimension.builder.OlapRoleHierarchicalDimensionPermissionsBuilder;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubePermissions;
import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaAllPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasRegularPermissions;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

public class OlapRoleHierarchicalSchemasRegularPermissions extends OlapRoleSchemasRegularPermissions {

  public OlapRoleHierarchicalSchemasRegularPermissions(OlapEngineApplicationContext olapEngineApplicationContext,
                                                       OlapRolePermissions administratorPermissions,
                                                       OlapRoleDefinition roleDefinition) {
    super(olapEngineApplicationContext, administratorPermissions, roleDefinition);
  }

  /**
   * Takes the first definition whose name equals the schema's name exactly, a case-sensitive
   * String.equals; later definitions with the same name are never looked at.
   */
  @Override
  protected IOlapSchemaPermission doCreateSchemaPermissionsX(OlapRoleDefinitionApplyValidationContext validationContext,
                                                             OlapRoleDefinition validRoleDefinition,
                                                             OlapSchema schema) {

    String roleName = validRoleDefinition.getName();
    // Assumes getSchemasPermissions returns an OlapRoleSchemasDefinition; any other type fails
    // this cast with a ClassCastException.
    OlapRoleSchemasDefinition validSchemasDefinitions = (OlapRoleSchemasDefinition) validRoleDefinition.getSchemasPermissions();

    // $1 - set "schemas" context
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
    // Pushed before any builder runs so validation errors raised while building are reported under
    // this schemas definition.
    errorManager.pushContext(validSchemasDefinitions);
    try {

      // $2 - for each declared schema, check if we can process it
      for (OlapRoleSchemaDefinition validDefinition : validSchemasDefinitions.getValidSchemaPermissions()) {

        // $2.1 - found it, lets continue with it
        if (schema.getName().equals(validDefinition.getName())) {

          // $2.1.1 - create the permissions for all the authorized dimensions
          List<OlapRoleDimensionPermissions> authorizedDimensions = createAuthorizedDimensionsPermissions(validationContext, validDefinition, schema);

          // $2.1.2 - create the permissions for all the authorized cubes
          List<OlapRoleCubePermissions> authorizedCubes = createAuthorizedCubesPermissions(validationContext, validDefinition, schema);

          // $2.1.3 - create the permissions for all the authorized perspectives
          List<OlapPerspectiveCube> authorizedPerspectives = createAuthorizedPerspectivePermissions(validationContext, validDefinition, schema, authorizedCubes);

          // $2.1.4 - create the permissions for the specific schema
          return new OlapRoleHierarchicalSchemaRegularPermissions(
                  roleName,
                  OlapRoleAccess.fromAccessDefinition(validDefinition.getAccess()),
                  validDefinition.isAuthorizedReportingDatasources(),
                  authorizedDimensions,
                  authorizedCubes,
                  authorizedPerspectives,
                  schema
          );
        }
      }

      // $2.2 - schema not declared: apply the default schema access
      OlapRoleAccess access = OlapRoleAccess.fromAccessDefinition(validSchemasDefinitions.getDefaultAccess());

      // Undeclared schemas get uniform access at the default level, with reporting data sources
      // always off.
      return new OlapRoleSchemaAllPermissions(
              schema,
              access,
              false  // we don't enable "reporting data sources"
      );
    }
    finally {
      // Runs on both return paths and on exceptions, keeping the error manager's context stack
      // balanced.
      errorManager.popContext();
    }
  }

  private List<OlapRoleDimensionPermissions> createAuthorizedDimensionsPermissions(OlapRoleDefinitionApplyValidationContext validationContext,
                                                                                   OlapRoleSchemaDefinition validRoleDefinition,
                                                                                   OlapSchema schema) {
    // A fresh builder is created on each call; nothing is kept between schemas.
    OlapRoleHierarchicalDimensionPermissionsBuilder builder = new OlapRoleHierarchicalDimensionPermissionsBuilder();

    return builder.createAuthorizedDimensionsPermissions(validationContext, validRoleDefinition, schema);
  }

  private List<OlapRoleCubePermissions> createAuthorizedCubesPermissions(OlapRoleDefinitionApplyValidationContext validationContext,
                                                                         OlapRoleSchemaDefinition validRoleDefinition,
                                                                         OlapSchema schema) {
    // Same per-call builder pattern for cubes; the result also feeds the perspective builder.
    OlapRoleHierarchicalCubePermissionsBuilder builder = new OlapRoleHierarchicalCubePermissionsBuilder();

    return builder.createAuthorizedCubesPermissions(validationContext, validRoleDefinition, schema);
  }

  private List<OlapPerspectiveCube> createAuthorizedPerspectivePermissions(OlapRoleDefinitionApplyValidationContext validationContext,
                                                                           OlapRoleSchemaDefinition validRoleDefinition,
                                                                           OlapSchema schema,
                                                                           List<OlapRoleCubePermissions> authorizedCubes) {
    // Same per-call builder pattern; the builder is given the authorized cubes alongside the
    // definition.
    OlapRoleHierarchicalPerspectivePermissionsBuilder builder = new OlapRoleHierarchicalPerspectivePermissionsBuilder();

    return builder.createAuthorizedPerspectivePermissions(validationContext, validRoleDefinition, schema, authorizedCubes);
  }

}
