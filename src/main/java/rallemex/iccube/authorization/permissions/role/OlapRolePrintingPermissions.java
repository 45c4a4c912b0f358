/*
 * Represents a fixed, non-full-control role for printing. The constructor builds an applications
 * definition with exactly two applications, each holding one enabled reader feature, and a schemas
 * definition with READ access and a SELECTION entity list. It stores both in the role definition,
 * then derives the runtime application and schema permissions from those same definition objects,
 * so the stored definition and the enforced permissions describe the same grants. Every schema
 * lifecycle callback is forwarded unchanged to the printing schemas-permissions object. All three
 * UX labels are "printing", and isFullControl returns false.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.application.OlapRoleApplicationDefinition;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationFeatureDefinition;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorization.definition.application.OlapRoleReportDashboardApplicationDefinition;
import rallemex.iccube.authorization.definition.application.OlapRoleReportDocManagementApplicationDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleAccessDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.applications.builder.OlapRoleApplicationPermissionsBuilder;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRolePrintingSchemasPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OlapRolePrintingPermissions extends OlapRolePermissions {

    /**
     * Built in the constructor with full control off, and carrying the applications and schemas
     * definitions built there.
     */
    private final OlapRoleDefinition roleDefinition;
    /**
     * Derived from the applications definition built in the constructor, not from a caller's
     * input.
     */
    private final OlapRoleApplicationPermissions applicationsPermissions;
    /**
     * Wraps the schemas definition built in the constructor and receives every schema callback of
     * this role.
     */
    private final OlapRoleSchemasPermissions schemasPermissions;


    /**
     * Creates role for printing :
     * - the applications only allow reading the report doc management and the report dashboards
     * - the schemas are granted read access on a selection of entities
     */
    public OlapRolePrintingPermissions(String name) {
        super(name);

        // The list holds exactly two applications, each with a single feature whose flag is true;
        // no other application is added.
        List<OlapRoleApplicationDefinition> applications = new ArrayList<>();
        applications.add(new OlapRoleReportDocManagementApplicationDefinition(
                Arrays.asList(new OlapRoleApplicationFeatureDefinition("app.reportDocManagement.reader", true))
        ));
        applications.add(new OlapRoleReportDashboardApplicationDefinition(
                Arrays.asList(new OlapRoleApplicationFeatureDefinition("app.reportDashboard.reader", true))
        ));
        // One definition object is shared by the role definition and the application permissions
        // builder below.
        OlapRoleApplicationsDefinition applicationPerms = new OlapRoleApplicationsDefinition(applications);

        // The entity list is created with only its type, SELECTION, and is combined with READ
        // access.
        OlapRoleSchemasDefinition schemasPerms = new OlapRoleSchemasDefinition(OlapRoleAccessDefinition.READ,
                new OlapRoleSchemaEntityListDefinition(OlapRoleEntityListTypeDefinition.SELECTION));

        // The false flag matches isFullControl, which also returns false.
        this.roleDefinition = new OlapRoleDefinition(name, false/* no full-control */);
        // Both definitions are attached to the role definition before the runtime permissions are
        // derived from the same objects.
        this.roleDefinition.setApplicationsPermissions(applicationPerms);
        this.roleDefinition.setSchemasPermissions(schemasPerms);

        // The runtime application permissions are built from the same applications definition,
        // with "print" as the builder's first argument.
        this.applicationsPermissions = OlapRoleApplicationPermissionsBuilder.create("print", applicationPerms);
        // The same schemas definition stored in the role definition backs the runtime schema
        // permissions.
        this.schemasPermissions = new OlapRolePrintingSchemasPermissions(schemasPerms);
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        // The same label is returned for schemas, dashboards and docs.
        return "printing";
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return "printing";
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        return "printing";
    }

    @Override
    public boolean isFullControl() {
        return false;
    }

    @Override
    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return applicationsPermissions;
    }

    @Override
    public OlapRoleSchemasPermissions getSchemasPermissions() {
        return schemasPermissions;
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // This callback and the ones below only forward their arguments to schemasPermissions; any
        // new base-class callback must be forwarded here too.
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
