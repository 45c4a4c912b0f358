/*
 * Schema permissions for a named role, built from an access definition. Read-only status comes
 * from that access, and drillthrough is never denied. The three increment calls driven by loading
 * (incremental load, partition load and partition unload) each check that the load info belongs to
 * this object's schema. Each then logs at info level and hands off to the matching doIncrement,
 * which subclasses implement. The increment methods are final, so the schema check and the log
 * always run before any subclass code builds the new permissions.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapEmptyMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

public abstract class OlapRoleSchemaRegularPermissions extends OlapRoleSchemaPermissions {
    /**
     * The role name and access given at construction never change; subclasses read them directly.
     */
    protected final String roleName;
    protected final OlapRoleAccess access;

    /**
     * One empty member filter is created per instance and returned for every invisible-member
     * query.
     */
    private final OlapEmptyMemberFilter invisibleDimensionFilter = new OlapEmptyMemberFilter();

    public OlapRoleSchemaRegularPermissions(String roleName, OlapRoleAccess access, OlapSchema schema) {
        super(schema);

        this.roleName = roleName;
        this.access = access;
    }

    @Override
    public boolean isReadOnly() {
        return access.isReadOnly();
    }

    @Override
    public boolean isDrillthroughDenied() {
        return false;
    }

    @Override
    public final IOlapSchemaPermission increment(String roleName, OlapSchemaIncrLoadInfo incrLoadInfo) {
        // Load info for a different schema must not increment these permissions; a mismatch throws
        // before any subclass work runs.
        if (!schema.equals(incrLoadInfo.getSchema())) {
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        }

        // Checking the level first avoids building the log string when info logging is off. The
        // role name logged is the caller's argument, not the stored field.
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (incr-load) permissions for role [" + roleName + "] schema [" + schema.getName() + "] REGULAR");
        }

        return doIncrement(roleName, incrLoadInfo);
    }

    /**
     * Builds the permissions that follow an incremental load. It is reached from increment only
     * once the schema check has passed.
     */
    protected abstract IOlapSchemaPermission doIncrement(String roleName, OlapSchemaIncrLoadInfo incrLoadInfo);

    @Override
    public final IOlapSchemaPermission increment(String roleName, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        if (!schema.equals(loadPartitionsInfo.getSchema())) {
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        }

        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (load-partitions) permissions for role [" + roleName + "] schema [" + schema.getName() + "] REGULAR");
        }

        return doIncrement(roleName, loadPartitionsInfo);
    }

    /**
     * Builds the permissions that follow a partition load, after the same schema check.
     */
    protected abstract IOlapSchemaPermission doIncrement(String roleName, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

    @Override
    public final IOlapSchemaPermission increment(String roleName, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        if (!schema.equals(unloadPartitionsInfo.getSchema())) {
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        }

        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (unload-partitions) permissions for role [" + roleName + "] schema [" + schema.getName() + "] REGULAR");
        }

        return doIncrement(roleName, unloadPartitionsInfo);
    }

    /**
     * Builds the permissions that follow a partition unload, after the same schema check.
     */
    protected abstract IOlapSchemaPermission doIncrement(String roleName, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

    @Override
    public OlapMemberFilter getInvisibleMemberFilter() {
        return invisibleDimensionFilter;
    }
}
