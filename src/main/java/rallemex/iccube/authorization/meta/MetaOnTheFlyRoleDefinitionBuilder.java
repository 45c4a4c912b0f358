/*
 * Turns a meta on-the-fly role description into a role definition, starting from the template role
 * the caller supplies. It first checks that the template is the one the description names.
 * Administrator principals get a full control role named "administrator", and full control
 * templates give a full control role under the on-the-fly name. Otherwise it takes the template's
 * validated application permissions through copy(), and builds flat schema permissions from the
 * raw lines. Dashboard and doc permissions come from the description.
 */
package rallemex.iccube.authorization.meta;

import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDefinitionBuilder;

public class MetaOnTheFlyRoleDefinitionBuilder implements IOlapOnTheFlyRoleDefinitionBuilder<MetaOnTheFlyRoleDescription> {
    @Override
    public OlapRoleDefinition createRoleDefinition(
            MetaOnTheFlyRoleDescription onTheFlyRoleDescription,
            OlapPrincipal principal,
            OlapRoleDefinition template) {

        String templateRoleName = onTheFlyRoleDescription.getTemplateRoleName();
        String existingRoleName = template.getName();
        // The caller must pass the template the description names; any mismatch is treated as an
        // internal error.
        if (!templateRoleName.equals(existingRoleName)) {
            throw new RuntimeException("internal error : inconsistent on-the-fly template role name ["
                    + templateRoleName + "][" + existingRoleName + "]");
        }

        String roleName = onTheFlyRoleDescription.getRoleName();

        // an administrator principal always gets the full control administrator role
        if (principal.isAdministrator()) {
            OlapRoleDefinition role = new OlapRoleDefinition("administrator", true);
            return role;
        }

        // a full control template gives a full control role under the on-the-fly role name
        if (template.isFullControl()) {
            OlapRoleDefinition role = new OlapRoleDefinition(roleName, true);
            return role;
        }

        OlapRoleDefinition role = new OlapRoleDefinition(roleName);

        OlapRoleApplicationsDefinition applications = template.getValidatedApplicationsPermissions().copy();
        role.setApplicationsPermissions(applications);

        MetaAuthorizationLines lines = onTheFlyRoleDescription.getLines();
        // Schema permissions use the raw, unsorted lines; the sorted form only feeds the role name
        // key.
        IOlapRoleSchemasDefinition schemas = new OlapRoleFlatSchemasDefinition(lines.getLines());
        role.setSchemasPermissions(schemas);

        String dashboards = onTheFlyRoleDescription.getDashboards();
        String docs = onTheFlyRoleDescription.getDocs();

        // The guard skips building the log strings when info logging is off.
        if(OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] creating on-the-fly-role permissions for user [" + principal.getName() + "] ["+onTheFlyRoleDescription.getRoleName()+"] from meta definition");
            OlapLoggers.AUTHORIZATION.info("[auth]    dashboards: ["+dashboards+"]");
            OlapLoggers.AUTHORIZATION.info("[auth]          docs: ["+docs+"]");
        }


        // Both values may be null, since the description marks them @Nullable, and they are passed
        // on unchanged.
        role.setDashboardsPermissions(dashboards);
        role.setDocsPermissions(docs);
        return role;
    }
}
