/*
 * Builds the permission object for one schema when the role uses a flat schemas definition. It
 * reads the validated schemas profile and its default access and drillthrough setting, then looks
 * up an entry for the schema's name. A schema with no entry gets all permissions at the defaults.
 * A schema with an entry has its expression evaluated: an all-authorized result also yields all
 * permissions, and anything else is passed to the regular permission builder. Errors raised along
 * the way are reported under the schemas definition's context, which is pushed on entry and popped
 * in a finally block.
 */
package rallemex.iccube.authorizationx.flat.permissions.schemas;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasProfile;
import rallemex.iccube.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaRegularPermissionBuilder;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaAllPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasRegularPermissions;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.schema.OlapSchema;

public class OlapRoleFlatSchemasRegularPermissions extends OlapRoleSchemasRegularPermissions {
    // =================================================================================================================
    // METHODS

    public OlapRoleFlatSchemasRegularPermissions(
            OlapEngineApplicationContext applicationContext,
            OlapRolePermissions administratorPermissions,
            OlapRoleDefinition roleDefinition) {
        super(applicationContext, administratorPermissions, roleDefinition);
    }

    @Override
    protected IOlapSchemaPermission doCreateSchemaPermissionsX(OlapRoleDefinitionApplyValidationContext validationContext, OlapRoleDefinition validRoleDefinition, OlapSchema schema) {
        // The cast assumes the role's schemas definition is the flat kind; any other kind fails
        // here with a ClassCastException before the error context is pushed.
        OlapRoleFlatSchemasDefinition validSchemasDefinition = (OlapRoleFlatSchemasDefinition) validRoleDefinition.getSchemasPermissions();
        OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
        // Pairs with popContext in the finally block, so the error manager's context stack stays
        // balanced even when evaluation or building throws.
        errorManager.pushContext(validSchemasDefinition);
        try {
            OlapRoleFlatSchemasProfile schemasProfile = validSchemasDefinition.getValidatedDefinition();
            String schemaName = schema.getName();
            OlapRoleAccess defaultSchemaAccess = schemasProfile.defaultSchemaAccess();
            // A missing default access aborts with a RuntimeException instead of returning a
            // permission object, so every later branch can rely on a non-null default.
            if (defaultSchemaAccess == null) {
                throw new RuntimeException("internal error: could not retrieve access type for schema [" + schema + "] (no schema authorized)");
            }
            boolean defaultDrillthroughDenied = schemasProfile.defaultDrillthroughDenied();
            // The lookup is by plain schema name; null means the profile has no entry of its own
            // for this schema, and the method falls through to the default all-permissions at the
            // end.
            MdxAuthorizationSchemaExpressionPP schemaProfilePP = schemasProfile.getSchemaProfile(schemaName);
            if (schemaProfilePP != null) {
                // user-defined permissions.. build them
                var helper = new OlapRoleFlatPermissionsPPHelper(errorManager, validationContext, schema);
                // The stored expression is evaluated against this schema, with errors going to the
                // same error manager and validation context.
                MdxAuthorizationSchemaExpression schemaProfile = helper.evalPP(schemaProfilePP);
                // The defaults are passed in so the evaluated profile can fall back on them; the
                // resolved access and drillthrough flag are then used by both return paths below.
                OlapRoleAccess schemaAccess = schemaProfile.getSchemaAccess(defaultSchemaAccess);
                boolean drillthroughDenied = schemaProfile.isDrillthroughDenied(defaultDrillthroughDenied);
                // A fully authorized profile returns before the builder is created, so the builder
                // only ever sees partial profiles.
                if (schemaProfile.isAllAuthorized()) {
                    return new OlapRoleSchemaAllPermissions(schema, schemaAccess, drillthroughDenied);
                }
                // not all permissions, process them
                var builder = new OlapRoleFlatSchemaRegularPermissionBuilder(
                        validationContext,
                        validRoleDefinition,
                        schemasProfile,
                        schemaProfile,
                        schema);
                // The builder gets both the whole schemas profile and this schema's evaluated
                // profile, along with timings and the resolved access and drillthrough flag.
                IOlapSchemaPermission permissions = builder.createPermissions(timings, schemaAccess, drillthroughDenied);
                return permissions;
            }
            // For example, with a default access of read-only and drillthrough not denied, every
            // schema without its own entry gets all permissions, read-only, with drillthrough
            // allowed.
            return new OlapRoleSchemaAllPermissions(schema, defaultSchemaAccess, defaultDrillthroughDenied);
        }
        finally {
            errorManager.popContext();
        }
    }
}
