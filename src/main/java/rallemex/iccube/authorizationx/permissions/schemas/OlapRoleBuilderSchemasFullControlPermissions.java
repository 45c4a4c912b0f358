/*
 * Full-control schema permissions for the builder. Every schema is authorized, and each request
 * for one schema's permissions gets a freshly created builder full-control object for that schema.
 * The class keeps no per-schema state, so every lifecycle callback is left empty. That covers
 * load, unload, incremental load and its error, script statements, and partition load, unload and
 * load error.
 */
package rallemex.iccube.authorizationx.permissions.schemas;

import rallemex.iccube.authorizationx.permissions.schema.OlapRoleBuilderSchemaFullControlPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

public class OlapRoleBuilderSchemasFullControlPermissions extends OlapRoleSchemasPermissions {
    @Override
    public String getDefinitionForUX() {
        return "full-control (builder)";
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // nothing to do
    }

    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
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
        return true;
    }

    @Override
    public IOlapSchemaPermission getSchemaPermissions(OlapEngineRequestContext context, OlapSchema schema, boolean withPerspective) {
        return new OlapRoleBuilderSchemaFullControlPermissions(schema);
    }
}
