/*
 * Base for a role's access to the whole set of schemas. It decides whether each schema is visible,
 * supplies per-schema permissions, and declares a hook for each schema lifecycle event so
 * subclasses can keep any derived state in step. Monitoring schemas that don't use schema perms
 * bypass the subclass rule and follow the application's monitoring-counter setting. An instance
 * can be flagged as built on the fly from a template.
 */
package rallemex.iccube.authorizationx.permissions.schemas;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRoleSchemasPermissions implements IOlapSchemasPermission {
    /**
     * Both fields are volatile so the values written by setAsOnTheFly are visible to other threads
     * reading them.
     */
    private volatile boolean onTheFly;
    private volatile IOlapSchemasPermission onTheFlyTemplate;

    /**
     * With no timings recorded by default, this returns 0 and the detailed form returns "-";
     * subclasses can override both.
     */
    public long getTotalElapsedMS() {
        return 0;
    }

    public String getDetailedTotalElapsedMS() {
        return "-";
    }

    @Override
    public void setAsOnTheFly(IOlapSchemasPermission template) {
        this.onTheFly = true;
        this.onTheFlyTemplate = template;
    }

    public boolean isOnTheFly() {
        return onTheFly;
    }

    /**
     * Null until setAsOnTheFly has been called.
     */
    public @Nullable IOlapSchemasPermission getOnTheFlyTemplate() {
        return onTheFlyTemplate;
    }

    /**
     * A short label for the kind of access, such as "full-control" or "printing" in the subclasses
     * here.
     */
    public abstract String getDefinitionForUX();

    @Override
    public final boolean isSchemaAuthorized(final OlapRoleApplicationPermissions applicationPermissions, OlapSchema schema) {
        if (schema.isMonitoring() && !schema.isMonitoringUsingSchemaPerms()) {
            return applicationPermissions.isMonitoringCountersEnabled();
        } else {
            return isSchemaAuthorized(schema);
        }
    }

    /**
     * The subclass rule for every schema not settled by the monitoring branch.
     */
    protected abstract boolean isSchemaAuthorized(OlapSchema schema);

    @Override
    public abstract IOlapSchemaPermission getSchemaPermissions(OlapEngineRequestContext context, OlapSchema schema, boolean withPerspective);

    /**
     * Lifecycle hooks, one per schema event, each given the schema and any load or partition info.
     * The full-control and printing subclasses here leave them all empty.
     */
    public abstract void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema);

    public abstract void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

    public abstract void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

    public abstract void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information);

    public abstract void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema);

    public abstract void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

    public abstract void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

    public abstract void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema);
}
