/*
 * Schema permissions for printing, which grant no regular schema. isSchemaAuthorized refuses every
 * schema that reaches it. A monitoring schema that doesn't use schema perms is still decided by
 * the base class from the application's monitoring-counter setting. Asking for any schema's
 * permissions throws an authorization exception that names the schema and calls the request a
 * permissions inconsistency. The lifecycle callbacks have nothing to track and do nothing.
 */
package rallemex.iccube.authorizationx.permissions.schemas;

import rallemex.iccube.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

public class OlapRolePrintingSchemasPermissions extends OlapRoleSchemasPermissions {

    public OlapRolePrintingSchemasPermissions(OlapRoleSchemasDefinition definition) {
        // nothing to do
    }

    @Override
    public String getDefinitionForUX() {
        return "printing";
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // nothing to do
    }

    @Override
    public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
        // nothing to do
    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // nothing to do
    }

    @Override
    public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information) {
        // nothing to do
    }

    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // nothing to do
    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        // nothing to do
    }

    @Override
    public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        // nothing to do
    }

    @Override
    public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // nothing to do
    }

    @Override
    protected boolean isSchemaAuthorized(OlapSchema schema) {
        return false;
    }

    @Override
    public IOlapSchemaPermission getSchemaPermissions(OlapEngineRequestContext context, OlapSchema schema, boolean withPerspective) {
        throw new OlapRoleAuthorizationRuntimeException("The schema [" + schema.getName() + "] is not available (permissions inconsistency)");
    }
}
