/*
 * Holds the permissions of a role that is not an administrator. It keeps the role definition and
 * the application permissions as given. From the type of the definition's schema permissions it
 * builds either a hierarchical or a flat schema-permissions object. Schema queries (elapsed times,
 * UX definition text) and every schema lifecycle event are forwarded to that object. Dashboard and
 * docs answers are read straight from the role definition. The schema-permissions object is final
 * and set once in the constructor, so every later call reaches the variant chosen there.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.schema.OlapRoleHierarchicalSchemasRegularPermissions;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.iccube.authorizationx.flat.permissions.schemas.OlapRoleFlatSchemasRegularPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

public class OlapRoleRegularPermissions extends OlapRolePermissions {

  /**
   * Source of the role name passed to the superclass and of the dashboards and docs answers, which
   * are read from it on each call rather than cached here.
   */
  private final OlapRoleDefinition roleDefinition;

  private final OlapRoleApplicationPermissions applicationPermissions;
  /**
   * Set once in the constructor to the hierarchical or flat variant; every schema query and
   * lifecycle hook below delegates to it.
   */
  private final OlapRoleSchemasPermissions schemasPermissions;

  /**
   * administratorPermissions is not stored here; it is only handed on to whichever
   * schema-permissions variant gets built.
   */
  public OlapRoleRegularPermissions(
      OlapEngineApplicationContext olapEngineApplicationContext,
      OlapRolePermissions administratorPermissions,
      OlapRoleDefinition roleDefinition,
      OlapRoleApplicationPermissions applicationPermissions
  ) {
    super(roleDefinition.getName());

    this.roleDefinition = roleDefinition;
    this.applicationPermissions = applicationPermissions;

    // The runtime class of the schema definition picks the variant: an OlapRoleSchemasDefinition
    // gives the hierarchical permissions, an OlapRoleFlatSchemasDefinition the flat ones, and both
    // receive the same three arguments.
    IOlapRoleSchemasDefinition schemasDefinitions = roleDefinition.getSchemasPermissions();

    if (schemasDefinitions instanceof OlapRoleSchemasDefinition) {

      schemasPermissions = new OlapRoleHierarchicalSchemasRegularPermissions(
          olapEngineApplicationContext, administratorPermissions, roleDefinition
      );

    } else if (schemasDefinitions instanceof OlapRoleFlatSchemasDefinition) {

      schemasPermissions = new OlapRoleFlatSchemasRegularPermissions(
          olapEngineApplicationContext, administratorPermissions, roleDefinition
      );

    } else {
      // Any other implementation, and also null because instanceof is false for null, aborts
      // construction, so no instance ever exists with schemasPermissions unset.
      throw new RuntimeException("internal error: unexpected role definition type");
    }
  }

  /**
   * Both elapsed-time values come wholly from the schema-permissions variant; this class adds no
   * timing of its own.
   */
  @Override
  public long getTotalElapsedMS() {
    return schemasPermissions.getTotalElapsedMS();
  }

  @Override
  public String getDetailedTotalElapsedMS() {
    return schemasPermissions.getDetailedTotalElapsedMS();
  }

  @Override
  public OlapRoleDefinition getDefinition() {
    return roleDefinition;
  }

  @Override
  public String getSchemaPermsDefinitionForUX() {
    return schemasPermissions.getDefinitionForUX();
  }

  @Override
  public String getDashboardsPermsDefinitionForUX() {
    return roleDefinition.getDashboardsDefinitionForUX();
  }

  @Override
  public String getDocsPermsDefinitionForUX() {
    return roleDefinition.getDocsDefinitionForUX();
  }

  /**
   * Fixed to false for every regular role, whatever its definition contains.
   */
  @Override
  public boolean isFullControl() {
    return false;
  }

  @Override
  public OlapRoleApplicationPermissions getApplicationPermissions() {
    return applicationPermissions;
  }

  @Override
  public OlapRoleSchemasPermissions getSchemasPermissions() {
    return schemasPermissions;
  }

  @Override
  public OlapRoleFlatDashboardsProfile getDashboardsPermissions() {
    return roleDefinition.getValidatedDashboardsPermissions();
  }

  /**
   * The result may be null, as the annotation states, so callers must handle a role that has no
   * docs profile.
   */
  @Override
  @Nullable
  public OlapRoleFlatDocsProfile getDocsPermissions() {
    return roleDefinition.getValidatedDocsPermissions();
  }

  /**
   * This and each later lifecycle hook pass their arguments unchanged to schemasPermissions, so
   * only the variant chosen in the constructor reacts to loads, incremental loads, script
   * statements, unloads, partition changes and their errors.
   */
  @Override
  public void onSchemaLoaded(
      OlapEngineRequestContext requestContext,
      OlapSchema schema
  ) {
    schemasPermissions.onSchemaLoaded(requestContext, schema);
  }

  @Override
  public void onSchemaIncrLoaded(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      OlapSchemaIncrLoadInfo incrLoadInfo
  ) {
    schemasPermissions.onSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
  }

  @Override
  public void onSchemaIncrLoadedOnError(
      OlapEngineRequestContext requestContext,
      OlapSchema schema
  ) {
    schemasPermissions.onSchemaIncrLoadedOnError(requestContext, schema);
  }

  @Override
  public void onSchemaScriptStatementApplied(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      OlapScriptInformation information
  ) {
    schemasPermissions.onSchemaScriptStatementApplied(requestContext, schema, information);
  }

  @Override
  public void onSchemaUnloaded(
      OlapEngineRequestContext requestContext,
      OlapSchema schema
  ) {
    schemasPermissions.onSchemaUnloaded(requestContext, schema);
  }

  @Override
  public void onSchemaPartitionsUnloaded(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo
  ) {
    schemasPermissions.onSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
  }

  @Override
  public void onSchemaPartitionsLoaded(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      OlapSchemaLoadPartitionsInfo loadPartitionsInfo
  ) {
    schemasPermissions.onSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
  }

  @Override
  public void onSchemaPartitionsLoadError(
      OlapEngineRequestContext requestContext,
      OlapSchema schema
  ) {
    schemasPermissions.onSchemaPartitionsLoadError(requestContext, schema);
  }
}
