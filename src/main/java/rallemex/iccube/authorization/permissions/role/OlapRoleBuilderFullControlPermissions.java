/*
 * Represents a full-control role for builders. It always reports full control, returns the same
 * "full-control (builder)" label for schemas, dashboards and docs, and hands out the shared
 * FULL_CONTROL application permissions. Each instance owns its own builder schemas-permissions
 * object. Every schema lifecycle callback is passed unchanged to that object, so any state about
 * loaded schemas lives there rather than in this class. The role definition is built once in the
 * constructor from the name with the full-control flag set.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleBuilderSchemasFullControlPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

public class OlapRoleBuilderFullControlPermissions extends OlapRolePermissions {

    /**
     * Always built from the constructor's name with full control set to true; unlike the plain
     * full-control role, no caller-supplied definition is accepted.
     */
    private final OlapRoleDefinition roleDefinition;
    private final OlapRoleApplicationPermissions applicationsPermissions = OlapRoleApplicationPermissions.FULL_CONTROL;
    /**
     * Each instance creates its own schemas-permissions object, so two builder roles never share
     * the state their schema callbacks update.
     */
    private final OlapRoleBuilderSchemasFullControlPermissions schemasPermissions = new OlapRoleBuilderSchemasFullControlPermissions();

    /**
     * The base class stores the name as the role name, and the same name goes into the role
     * definition, so getRoleName and the definition agree.
     */
    public OlapRoleBuilderFullControlPermissions(String name) {
        super(name);
        this.roleDefinition = new OlapRoleDefinition(name, true);
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        // The "(builder)" suffix is the only place the UX labels of this role differ from the
        // plain full-control role.
        return "full-control (builder)";
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return "full-control (builder)";
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        return "full-control (builder)";
    }

    @Override
    public boolean isFullControl() {
        return true;
    }

    @Override
    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return applicationsPermissions;
    }

    @Override
    public OlapRoleSchemasPermissions getSchemasPermissions() {
        // The covariant return type narrows the base class's IOlapSchemasPermission to
        // OlapRoleSchemasPermissions, the type callers receive from this role.
        return schemasPermissions;
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // The callbacks from here on have no logic of their own and only forward to
        // schemasPermissions. A new abstract callback in the base class must be forwarded here
        // too, or that event will not reach the schemas object.
        schemasPermissions.onSchemaLoaded(requestContext, schema);
    }

    @Override
    public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
        schemasPermissions.onSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        schemasPermissions.onSchemaIncrLoadedOnError(requestContext, schema);
    }

    @Override
    public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information) {
        schemasPermissions.onSchemaScriptStatementApplied(requestContext, schema, information);
    }

    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        schemasPermissions.onSchemaUnloaded(requestContext, schema);
    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        schemasPermissions.onSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
    }

    @Override
    public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        schemasPermissions.onSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
    }

    @Override
    public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        schemasPermissions.onSchemaPartitionsLoadError(requestContext, schema);
    }

}
