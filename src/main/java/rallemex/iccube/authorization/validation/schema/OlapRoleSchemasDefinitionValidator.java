/*
 * Validates the schema part of a role definition: the authorized schema names, the per-schema
 * permissions and the default access. Checks stop once a null authorized-names field or a null
 * type is reported. During on-the-fly role setup they also stop right after those null checks.
 * When permissions are being applied to a loaded schema, only the one permission whose name
 * matches that schema, ignoring case, is validated. Otherwise every authorized name and permission
 * name is checked against the schema-factory helper, and then the permissions' uniqueness and
 * children are checked.
 */
package rallemex.iccube.authorization.validation.schema;

import rallemex.common.property.CdProperty;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapRoleSchemasDefinitionValidator
    extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinition, OlapRoleSchemasDefinition> {

  @Override
  protected void doValidate(OlapRoleDefinitionValidationContext context,
      OlapRoleDefinition owner, OlapRoleSchemasDefinition me) {

    // The default-access check runs after validateSchemas and still runs when validateSchemas
    // returns early, so a missing access value is reported even when the schema names are broken.
    validateSchemas(context, owner, me);
    validateNotNullField(context, OlapRoleSchemasDefinition.ACCESS, me.getDefaultAccess());
  }

  private void validateSchemas(
      OlapRoleDefinitionValidationContext context,
      OlapRoleDefinition owner, OlapRoleSchemasDefinition me) {

    CdProperty SCHEMA_NAMES = OlapRoleSchemasDefinition.AUTHORIZED_SCHEMA_NAMES;
    OlapRoleSchemaEntityListDefinition authorizedSchemaNames = me.getAuthorizedSchemaNames();
    validateNotNullField(context, SCHEMA_NAMES, authorizedSchemaNames);
    // The not-null check only records the problem; this return keeps later steps from
    // dereferencing the null field.
    if (authorizedSchemaNames == null) {
      return;
    }
    // The type is read here right after the not-null check on the field. If that field or its
    // type is null, the checks stop once its error is recorded.
    if (authorizedSchemaNames.getType() == null) {
      context.addError(SCHEMA_NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_SCHEMA_NAMES_TYPE_IS_NULL);
      return;
    }

    // During on-the-fly role setup nothing past the null and type checks runs, so there are no
    // factory lookups and no permission checks.
    if (context.isValidateForOnTheFlyRoleSetup()) {
      return;
    }

    if (!context.isApplyingPermissionsToLoadedSchema()) {
      validateAuthorizedSchemaNames(context, SCHEMA_NAMES, authorizedSchemaNames);
      validateDefinedSchemaPermissionsNames(context, me, authorizedSchemaNames);
      List<OlapRoleSchemaDefinition> schemaPermissions = me.getSchemaPermissions();
      if (schemaPermissions != null) {
        validateUniqueOlapNames(context, me, schemaPermissions);
        validateChildren(context, me, schemaPermissions);
      }
    } else {

      // If the context holds no loaded schema, this branch records no errors at all.
      OlapSchema loadedSchema = context.getLoadedSchema();
      if (loadedSchema != null) {
        // authorizedSchemaNames is known to be non-null here, which resolveAuthorizedSchemaNames
        // relies on when it reads the field again.
        OlapCaseInsensitiveNames resolvedAuthorizedSchemaNames = resolveAuthorizedSchemaNames(context, me);
        // A null result covers four cases: the loaded schema is not authorized, no permissions are
        // defined, none of them matches, or a duplicate match was reported. In each case no child
        // is validated.
        OlapRoleSchemaDefinition schemaPermission = resolveAuthorizedDefinedSchemaPermission(
            context, me, resolvedAuthorizedSchemaNames, loadedSchema);
        if (schemaPermission != null) {
          validateChild(context, me, schemaPermission);
        }
      }
    }
  }

  private void validateAuthorizedSchemaNames(
      OlapRoleDefinitionValidationContext context, CdProperty SCHEMA_NAMES,
      OlapRoleSchemaEntityListDefinition authorizedSchemaNames) {

    // Only selection-based types carry names to look up. Any other type passes without checks. The
    // switch has no default branch. A null type is already reported and never reaches it.
    switch (authorizedSchemaNames.getType()) {
      case SELECTION:
      case ALL_MINUS_SELECTION:
        List<String> selection = authorizedSchemaNames.getNames();
        if (selection != null) {
          OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
          // Each name the helper returns is reported as an unknown authorized schema name, with
          // the name as the error argument.
          List<String> nonExistings = helper.getNonExistingSchemaFactories(selection);
          for (String nonExisting : nonExistings) {
            context.addError(SCHEMA_NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_SCHEMA_NAME_UNKNOWN, nonExisting);
          }
        }
    }
  }

  private void validateDefinedSchemaPermissionsNames(OlapRoleDefinitionValidationContext context,
      OlapRoleSchemasDefinition me, OlapRoleSchemaEntityListDefinition authorizedSchemaNames) {

    List<OlapRoleSchemaDefinition> schemaPermissions = me.getSchemaPermissions();
    if (schemaPermissions != null) {

      // check schema names
      Map<String, OlapRoleSchemaDefinition> permissions = new HashMap<>();
      List<String> schemas = new ArrayList<>();
      for (OlapRoleSchemaDefinition schemaPermission : schemaPermissions) {
        String schema = schemaPermission.getName();
        if (schema != null) {
          permissions.put(schema, schemaPermission);
          schemas.add(schema);
        }
      }

      OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
      List<String> nonExistings = helper.getNonExistingSchemaFactories(schemas);
      for (String nonExisting : nonExistings) {
        // The lookup uses the exact string the helper returned, so the contextual element is
        // whatever permission the map stored under that name.
        OlapRoleSchemaDefinition schemaPermission = permissions.get(nonExisting);
        context.addErrorWithContextual(schemaPermission, OlapRoleDefinitionErrorCode.SCHEMA_PERMISSION_NAME_UNKNOWN, nonExisting);
      }

      // check schema permission is authorized
      for (OlapRoleSchemaDefinition schemaPermission : schemaPermissions) {
        String schemaPermissionName = schemaPermission.getName();
        if (schemaPermissionName != null) {
          if (!me.isSchemaAuthorized(schemaPermissionName)) {
            context.addErrorWithContextual(schemaPermission, OlapRoleDefinitionErrorCode.SCHEMA_PERMISSION_NOT_AUTHORIZED,
                schemaPermissionName);
          }
        }
      }
    }
  }

  private OlapCaseInsensitiveNames resolveAuthorizedSchemaNames(
      OlapRoleDefinitionValidationContext context, OlapRoleSchemasDefinition me) {

    OlapRoleSchemaEntityListDefinition definedAuthorizedNames = me.getAuthorizedSchemaNames();
    OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
    OlapCaseInsensitiveNames existingSchemaNames = helper.getAllSchemaNames(512);
    return definedAuthorizedNames.resolveAuthorizedNames(existingSchemaNames);
  }

  private @Nullable OlapRoleSchemaDefinition resolveAuthorizedDefinedSchemaPermission(
      OlapRoleDefinitionValidationContext context, OlapRoleSchemasDefinition me,
      OlapCaseInsensitiveNames resolvedAuthorizedSchemaNames, OlapSchema loadedSchema) {

    // The defined permissions are searched only when the loaded schema's name is among the
    // resolved authorized names; otherwise the method returns null at once.
    if (resolvedAuthorizedSchemaNames.contains(loadedSchema.getName())) {
      OlapRoleSchemaDefinition resolveAuthorizedDefinedSchemaPermission = null;
      List<OlapRoleSchemaDefinition> definedSchemaPermissions = me.getSchemaPermissions();
      if (definedSchemaPermissions != null) {
        for (OlapRoleSchemaDefinition definedSchemaPermission : definedSchemaPermissions) {
          // Names are compared ignoring case, so permissions named "Sales" and "sales" both match
          // a loaded schema "SALES".
          if (definedSchemaPermission.getName() != null &&
              OlapCaseInsensitiveName.equals(definedSchemaPermission.getName(), loadedSchema.getName())) {
            if (resolveAuthorizedDefinedSchemaPermission != null) {
              // On the second match a duplicated-name error is recorded with the first match's
              // name, and null is returned so that neither permission is validated.
              context.addError(OlapRoleDefinitionErrorCode.SCHEMA_PERMISSION_DUPLICATED_NAME,
                  resolveAuthorizedDefinedSchemaPermission.getName());
              return null;
            }
            resolveAuthorizedDefinedSchemaPermission = definedSchemaPermission;
          }
        }
        return resolveAuthorizedDefinedSchemaPermission;
      }
    }
    return null;
  }
}
