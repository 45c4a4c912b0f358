/*
 * Defines the base type for a role's permissions. The base class keeps only the role name and the
 * on-the-fly state, while subclasses supply the definition, the UX labels, the application and
 * schema permissions, and the schema lifecycle callbacks. setAsOnTheFly marks the role, records
 * the current time and passes the template's schemas permissions to this role's own schemas
 * permissions. resetOnTheFlyLastUsed moves that time forward, and isOnTheFlyIdlePeriodExpired
 * compares it against an idle period in minutes. Static factories create new elevated full-control
 * roles for builders and for applying permissions.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRolePermissions {

    private final String roleName;

    /**
     * The three on-the-fly fields are volatile, so each write is visible to other threads. They
     * are still written one after another, not atomically as a group.
     */
    private volatile boolean onTheFly;
    /**
     * -1 means the role was never set as on-the-fly; isOnTheFlyIdlePeriodExpired treats that value
     * as never expiring.
     */
    private volatile long onTheFlyLastUsedMS = -1;
    private volatile OlapRolePermissions onTheFlyTemplate;

    public OlapRolePermissions(String name) {
        this.roleName = name;
    }

    public long getTotalElapsedMS() {
        return 0;
    }

    public String getDetailedTotalElapsedMS() {
        return "-";
    }

    /**
     * The flag and timestamp are set before the template is used, so a null template throws at the
     * template's getSchemasPermissions call only after the role has already been marked
     * on-the-fly.
     */
    public void setAsOnTheFly(OlapRolePermissions template) {
        this.onTheFly = true;
        this.onTheFlyLastUsedMS = System.currentTimeMillis();
        this.onTheFlyTemplate = template;
        IOlapSchemasPermission schemasPerms = getSchemasPermissions();
        IOlapSchemasPermission templateSchemasPerms = this.onTheFlyTemplate.getSchemasPermissions();
        schemasPerms.setAsOnTheFly(templateSchemasPerms);
    }

    public boolean isOnTheFly() {
        return this.onTheFly;
    }

    public long getOnTheFlyUsed() {
        return this.onTheFlyLastUsedMS;
    }

    /**
     * Restarts the idle period: expiry is measured from this new timestamp.
     */
    public void resetOnTheFlyLastUsed() {
        this.onTheFlyLastUsedMS = System.currentTimeMillis();
    }

    /**
     * Returns true when the on-the-fly permissions have not been used for at least the given number of minutes.
     * Never expires when the permissions have not been set as on-the-fly.
     */
    public boolean isOnTheFlyIdlePeriodExpired(int idlePeriodMin) {
        if (this.onTheFlyLastUsedMS == -1) {
            return false;
        }
        // Reads the same wall clock as System.currentTimeMillis, which stamps onTheFlyLastUsedMS,
        // so the subtraction is consistent.
        long nowMS = new Date().getTime();
        // idlePeriodMin * 60 is computed as an int, then multiplied by 1000L as a long. Example:
        // 30 gives 1,800,000 ms, so a role last used at time T expires once now reaches T +
        // 1,800,000. Zero or a negative value expires at once.
        long expiryMS = (idlePeriodMin * 60 * 1000L);
        return nowMS >= (this.onTheFlyLastUsedMS + expiryMS);
    }

    /**
     * Full-control permissions for builders.
     */
    public static OlapRolePermissions createElevatedPermissionsForApplyPermissionsBuilderPlaceholder() {
        // Delegates to the builder factory, so each call returns a new "builder-elevated"
        // instance.
        return createElevatedPermissionsForBuilder();
    }

    public static OlapRolePermissions createElevatedPermissionsForBuilder() {
        // Each call creates a new instance with its own schemas-permissions state.
        return new OlapRoleBuilderFullControlPermissions("builder-elevated");
    }

    /**
     * Full-control permissions used while applying permissions.
     */
    public static OlapRolePermissions createElevatedPermissionsForApplyPermissions() {
        // Each call creates a new instance, using the default definition built from this name.
        return new OlapRoleFullControlPermissions("apply-permissions-elevated");
    }

    public String getRoleName() {
        return this.roleName;
    }

    public abstract OlapRoleDefinition getDefinition();

    public abstract String getSchemaPermsDefinitionForUX();

    public abstract String getDashboardsPermsDefinitionForUX();

    public abstract String getDocsPermsDefinitionForUX();

    public abstract void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema);

    public abstract void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

    public abstract void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

    public abstract void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information);

    public abstract void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema);

    public abstract void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

    public abstract void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

    public abstract void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema);

    public abstract boolean isFullControl();

    public abstract OlapRoleApplicationPermissions getApplicationPermissions();

    public abstract IOlapSchemasPermission getSchemasPermissions();

    public OlapRoleFlatDashboardsProfile getDashboardsPermissions() {
        // This default builds a new profile on every call; none of the three roles in view
        // override it.
        return new OlapRoleFlatDashboardsProfile(new OlapRoleFlatDashboardsDefinition(""));
    }

    @Nullable
    public OlapRoleFlatDocsProfile getDocsPermissions() {
        // The default is null, so callers must handle a role without a docs profile.
        return null;
    }

    @Override
    public String toString() {
        // Calls the abstract isFullControl; for example, an apply-permissions role prints
        // "apply-permissions-elevated (isFullControl:true)".
        return roleName + " (isFullControl:" + isFullControl() + ")";
    }

}
