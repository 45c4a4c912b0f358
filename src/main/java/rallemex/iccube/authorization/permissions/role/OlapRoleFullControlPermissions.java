/*
 * Represents a full-control role used while applying permissions. It always reports full control,
 * returns the plain "full-control" label for schemas, dashboards and docs, and hands out the
 * shared FULL_CONTROL application permissions. Its definition is either supplied by the caller or,
 * when absent, built from the role name with full control set. Schema lifecycle callbacks are all
 * forwarded unchanged to a per-instance full-control schemas-permissions object, which holds any
 * schema-related state. It differs from the builder full-control role only in its labels, its
 * schemas-permissions type and the optional definition.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasFullControlPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFullControlPermissions extends OlapRolePermissions {

    /**
     * Holds either the definition the caller passed in or a default built from the name, as chosen
     * in the two-argument constructor.
     */
    private final OlapRoleDefinition roleDefinition;
    private final OlapRoleApplicationPermissions applicationsPermissions = OlapRoleApplicationPermissions.FULL_CONTROL;
    /**
     * Created per instance by a field initializer, so it exists before the constructor body runs.
     */
    private final OlapRoleSchemasFullControlPermissions schemasPermissions = new OlapRoleSchemasFullControlPermissions();

    public OlapRoleFullControlPermissions(String name) {
        // Passing null selects the default definition in the two-argument constructor.
        this(name, null);
    }

    public OlapRoleFullControlPermissions(String name, @Nullable OlapRoleDefinition definition) {
        super(name);

        // A supplied definition is kept as given. The role name passed to super still comes from
        // the name argument, so the two names can differ when a caller supplies a definition for
        // another name.
        if (definition == null) {
            this.roleDefinition = new OlapRoleDefinition(name, true);
        } else {
            this.roleDefinition = definition;
        }

    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        // The same label is returned for schemas, dashboards and docs.
        return "full-control";
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return "full-control";
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        return "full-control";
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
        // The covariant return type exposes the full-control schemas object as
        // OlapRoleSchemasPermissions.
        return schemasPermissions;
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // This callback and the ones below only forward their arguments to schemasPermissions. Any
        // new base-class callback has to be forwarded here as well.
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
