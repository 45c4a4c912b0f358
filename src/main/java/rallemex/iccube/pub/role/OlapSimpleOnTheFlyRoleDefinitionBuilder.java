/*
 * Builds the concrete role definition for a simple on-the-fly description. It checks that the
 * template matches and takes application permissions from the template. It grants read on exactly
 * the described schemas. For non-administrators, it adds per-schema entries that can narrow one
 * hierarchy to a set of members written as an MDX set. Dashboard and doc permission strings pass
 * through unchanged. The builder holds no state, and each call works only on its arguments.
 */
package rallemex.iccube.pub.role;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleAccessDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeEntityListDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRolePerspectiveEntityListDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionEntityListDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyEntityListDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.iccube.pub.principal.OlapPrincipal;

public class OlapSimpleOnTheFlyRoleDefinitionBuilder
        implements IOlapOnTheFlyRoleDefinitionBuilder<OlapSimpleOnTheFlyRoleDescription>
{
    @Override
    public OlapRoleDefinition createRoleDefinition(OlapSimpleOnTheFlyRoleDescription onTheFlyRoleDescription, OlapPrincipal principal, OlapRoleDefinition template)
    {
        // Creating an "on the fly" role requires an existing (template) role.
        // This template will be used to replicate the same application authorizations
        // to the on the fly role. If this template role is full controlled,
        // then all application permissions are enabled. The on the fly role
        // adds restrictions to schemas, or members definition if some are required.

        String templateRoleName = onTheFlyRoleDescription.getTemplateRoleName();
        String existingRoleName = template.getName();

        // The description and the template passed in must name the same role; a mismatch stops the
        // build with a RuntimeException, so the role never takes its application permissions from
        // another role.
        if (!templateRoleName.equals(existingRoleName))
        {
            throw new RuntimeException("internal error : inconsistent on-the-fly template role name [" + templateRoleName + "][" + existingRoleName + "]");
        }

        String roleName = onTheFlyRoleDescription.getRoleName();
        // The new role is named with the generated unique name from the description, not the
        // template's name.
        OlapRoleDefinition role = new OlapRoleDefinition(roleName, false);

        OlapRoleApplicationsDefinition applications;
        // A non-full-control template gives its validated application permissions via copy(); for
        // a full-control template, every application permission is enabled instead.
        if (!template.isFullControl())
        {
            applications = template.getValidatedApplicationsPermissions().copy();
        }
        else
        {
            applications = new OlapRoleApplicationsDefinition(OlapRoleApplicationsDefinition.createAllPermissionsAsEnabled());
        }
        role.setApplicationsPermissions(applications);

        OlapRoleSchemasDefinition schemas = new OlapRoleSchemasDefinition();
        String[] schemaNames = onTheFlyRoleDescription.getSchemaNames();

        // Whatever the principal, the role gets read as its default schema access and a selection
        // that lists exactly the described schema names.
        schemas.setDefaultSchemaAccess(OlapRoleAccessDefinition.READ);
        schemas.setAuthorizedSchemaNames(new OlapRoleSchemaEntityListDefinition(OlapRoleEntityListTypeDefinition.SELECTION, schemaNames));

        // Only regular users get per-schema restrictions; administrators do not.

        if (!principal.isAdministrator())
        {
            for (String schemaName : schemaNames)
            {
                schemas.addSchemaPermission(createSchemaDefinition(onTheFlyRoleDescription, schemaName));
            }
        }
        role.setSchemasPermissions(schemas);

        // Both strings may be null and are set on the role as they stand.
        String dashboards = onTheFlyRoleDescription.getDashboards();
        String docs = onTheFlyRoleDescription.getDocs();

        role.setDashboardsPermissions(dashboards);
        role.setDocsPermissions(docs);

        return role;
    }

    /**
     * Each schema entry allows all perspectives, cubes and dimensions; only when the description
     * has a dimension is one hierarchy narrowed to the listed members.
     */
    private static OlapRoleSchemaDefinition createSchemaDefinition(OlapSimpleOnTheFlyRoleDescription onTheFlyRoleDescription, String schemaName)
    {
        OlapRoleSchemaDefinition schema = new OlapRoleSchemaDefinition(schemaName, OlapRoleAccessDefinition.READ);
        schema.setAuthorizedPerspectiveNames(new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL));
        schema.setAuthorizedCubeNames(new OlapRoleCubeEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL));
        schema.setAuthorizedDimensionNames(new OlapRoleDimensionEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL));

        String dimensionName = onTheFlyRoleDescription.getDimensionName();
        if (dimensionName != null)
        {
            // restrict the hierarchy to the selected members (also applied to cells)

            OlapRoleDimensionDefinition dimension = new OlapRoleDimensionDefinition(escapeMdxIdentifier(dimensionName));
            dimension.setAuthorizedHierarchyNames(new OlapRoleHierarchyEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL));

            String hierarchyName = onTheFlyRoleDescription.getHierarchyName();
            // These repeat the description constructor's checks on hierarchy and members, but they
            // throw a plain RuntimeException that names the generated role.
            if (hierarchyName == null)
            {
                throw new RuntimeException("internal error : unexpected missing hierarchy [" + onTheFlyRoleDescription.getRoleName() + "]");
            }

            OlapRoleHierarchyDefinition hierarchy = new OlapRoleHierarchyDefinition(escapeMdxIdentifier(hierarchyName));
            // Member names are a selection, filled by the MDX set built below.
            hierarchy.setAuthorizedMemberNamesType(OlapRoleEntityListTypeDefinition.SELECTION);

            String[] members = onTheFlyRoleDescription.getMembers();
            if (members == null || members.length == 0)
            {
                throw new RuntimeException("internal error : unexpected missing member(s) [" + onTheFlyRoleDescription.getRoleName() + "]");
            }

            hierarchy.setAuthorizedMemberNames(createMembersSelection(dimensionName, hierarchyName, members));
            hierarchy.setApplyToCells(true);

            dimension.addHierarchyPermission(hierarchy);
            schema.addDimensionPermission(dimension);
        }

        return schema;
    }

    /**
     * Delegates to CdMdxUtils.escape; the dimension and hierarchy definitions get these escaped
     * names without brackets, while the member set adds brackets.
     */
    private static String escapeMdxIdentifier(String name)
    {
        return CdMdxUtils.escape(name);
    }

    private static String createDelimitedMdxIdentifier(String name)
    {
        return "[" + escapeMdxIdentifier(name) + "]";
    }

    /**
     * Builds a key reference, &[name], so in MDX each member is addressed by its key rather than
     * its caption.
     */
    private static String createKeyMdxIdentifier(String name)
    {
        return "&[" + escapeMdxIdentifier(name) + "]";
    }

    /**
     * Joins the members into one MDX set inside braces. For dimension Geo, hierarchy City and
     * members Paris and Rome, assuming escaping leaves these names unchanged, the result is
     * {[Geo].[City].&[Paris],[Geo].[City].&[Rome]}. Its caller rejects an empty member list first,
     * so the set always holds at least one member.
     */
    private static String createMembersSelection(String dimension, String hierarchy, String[] members)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        String prefix = createDelimitedMdxIdentifier(dimension) + "." + createDelimitedMdxIdentifier(hierarchy) + ".";
        for (int idx = 0; idx < members.length; idx++)
        {
            // A comma goes before every member except the first.
            if (idx > 0)
            {
                sb.append(",");
            }

            sb.append(prefix).append(createKeyMdxIdentifier(members[idx]));
        }

        sb.append("}");

        return sb.toString();
    }
}
