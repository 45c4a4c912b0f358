/*
 * Describes a meta on-the-fly role: its template role name, the role names for the MDX execution
 * profile and for docs, the authorization lines, and optional dashboards and docs permissions. The
 * constructor stores these, builds a full role name key from them, and asks the shared name
 * factory for a unique role name, scoped by an optional tenant. createBuilder returns the builder
 * that turns this description into a role definition. equals and hashCode always throw, so
 * instances cannot be compared or used as hash keys.
 */
package rallemex.iccube.authorization.meta;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.pub.role.OlapOnTheFlyRoleDescriptionException;
import rallemex.iccube.pub.role.OlapOnTheFlyRoleNameFactory;

import org.jetbrains.annotations.Nullable;

import static rallemex.iccube.pub.role.OlapOnTheFlyRoleNameFactory.escapeKeyPart;

public class MetaOnTheFlyRoleDescription implements IOlapOnTheFlyRoleDescription<MetaOnTheFlyRoleDescription> {
    private static final long serialVersionUID = 2926288208948960706L;

    /**
     * Every instance asks this one factory for its unique role name.
     */
    private static OlapOnTheFlyRoleNameFactory roleNameFactory = OlapOnTheFlyRoleNameFactory.INSTANCE;

    private final String templateRoleName;
    private final String roleName;
    private final String roleNameForMdxExecutionProfile;
    private final String roleNameForDocs;
    private final MetaAuthorizationLines lines;
    @Nullable
    private final String dashboards;
    @Nullable
    private final String docs;

    public MetaOnTheFlyRoleDescription(
            String userName,
            String templateRoleName,
            String roleNameForMdxExecutionProfile,
            String roleNameForDocs,
            MetaAuthorizationDescription description,
            @Nullable String dashboards,
            @Nullable String docs) throws OlapOnTheFlyRoleDescriptionException {
        // Same as the tenant-aware constructor with a null tenant name.
        this(null, userName, templateRoleName, roleNameForMdxExecutionProfile, roleNameForDocs, description, dashboards, docs);
    }

    public MetaOnTheFlyRoleDescription(
            @Nullable String tenantName,
            String userName,
            String templateRoleName,
            String roleNameForMdxExecutionProfile,
            String roleNameForDocs,
            MetaAuthorizationDescription description,
            @Nullable String dashboards,
            @Nullable String docs) throws OlapOnTheFlyRoleDescriptionException {


        // Checked first, so a missing template fails with the user name attached and before the
        // lines are read and sorted.
        if (templateRoleName == null) {
            throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing role template");
        }
        this.templateRoleName = templateRoleName;

        // Reads and sorts the lines now; a read failure surfaces as a RuntimeException from this
        // constructor.
        this.lines = new MetaAuthorizationLines(description);

        this.roleNameForMdxExecutionProfile = roleNameForMdxExecutionProfile;
        this.roleNameForDocs = roleNameForDocs;
        this.dashboards = dashboards;
        this.docs = docs;

        // Must stay last: createFullRoleName reads every field set above. This instance is also
        // handed to the factory while roleName is still unassigned.
        this.roleName = roleNameFactory.getOrCreateUniqueRoleName(tenantName, this, createFullRoleName());
    }

    /**
     * Joins escaped parts with "-" in a fixed order: template, profile, docs role, schema data,
     * then dashboards and docs only when they are non-null.
     */
    protected String createFullRoleName() {
        StringBuilder sb = new StringBuilder(escapeKeyPart(templateRoleName));

        // Example: template "t", profile "p", docs role "d", lines "b" and "a", no dashboards or
        // docs give "t-p-d-ab". A "-" inside a part is escaped.
        sb.append("-").append(escapeKeyPart(roleNameForMdxExecutionProfile));
        sb.append("-").append(escapeKeyPart(roleNameForDocs));
        sb.append("-").append(escapeKeyPart(getSchemasForFullRoleName()));
        if (dashboards != null) {
            sb.append("-").append(escapeKeyPart(dashboards));
        }
        if (docs != null) {
            sb.append("-").append(escapeKeyPart(docs));
        }
        String fullRoleName = sb.toString();
        return fullRoleName;
    }

    /**
     * Protected hook for the schema part of the key: the description's own data when present, else
     * the sorted, joined lines.
     */
    protected String getSchemasForFullRoleName() {
        return lines.getDataForFullRoleName();
    }

    @Override
    public String getNameSpace() {
        // A null or blank template name falls back to "META"; for example, template "sales" gives
        // "$sales$".
        String ns = CdStringUtils.isNotNullAndNotBlank(templateRoleName) ? templateRoleName : "META";
        return "$" + ns + "$";
    }

    @Override
    public String getTemplateRoleName() {
        return templateRoleName;
    }

    @Override
    public String getRoleName() {
        return roleName;
    }

    @Override
    public String getRoleNameForMdxExecutionProfile() {
        return roleNameForMdxExecutionProfile;
    }

    @Override
    public String getRoleNameForDocs() {
        return roleNameForDocs;
    }

    public MetaAuthorizationLines getLines() {
        return lines;
    }

    @Nullable
    public String getDashboards() {
        return dashboards;
    }

    @Nullable
    public String getDocs() {
        return docs;
    }

    @Override
    public MetaOnTheFlyRoleDefinitionBuilder createBuilder() {
        return new MetaOnTheFlyRoleDefinitionBuilder();
    }

    @Override
    public boolean equals(Object o) {
        // Throws on every call, so comparing instances fails instead of silently using identity.
        throw new RuntimeException("internal error : inconsistent MetaOnTheFlyRoleDescription.equals usage");
    }

    @Override
    public int hashCode() {
        // Throws like equals, so instances cannot serve as keys in hash-based collections.
        throw new RuntimeException("internal error : inconsistent MetaOnTheFlyRoleDescription.equals usage");
    }
}
