/*
 * Schema permissions granting a role everything: every dimension, cube, perspective and reporting
 * data source is authorized, with no member filter and no fact filter. Read-only status and
 * drillthrough denial come from the constructor. Cube permissions are built per call from the cube
 * and the default access, and dimension permissions are the dimension's own all-permissions. Each
 * increment call checks that the load info belongs to this schema, then returns a new instance
 * with the same access and drillthrough setting, so the permission kind carries over after
 * incremental loads and partition loads or unloads.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubeAllPermissions;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.perms.S_FactFullControlPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapEmptyMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

public class OlapRoleSchemaAllPermissions extends OlapRoleSchemaPermissions {
    private final OlapRoleAccess defaultAccess;
    private final boolean drillthroughDenied;
    /**
     * One empty filter created per instance and returned by getInvisibleMemberFilter, so callers
     * get a non-null filter even though nothing is hidden.
     */
    private final OlapMemberFilter invisibleDimensionFilter = new OlapEmptyMemberFilter(); /* no level invisible by user (!) */

    public OlapRoleSchemaAllPermissions(OlapSchema schema, OlapRoleAccess defaultAccess, boolean drillthroughDenied) {
        super(schema);
        this.defaultAccess = defaultAccess;
        this.drillthroughDenied = drillthroughDenied;
    }

    @Override
    public S_FactPermsDef createClusterPerms() {
        // The cluster gets a full-control definition whatever defaultAccess or drillthroughDenied
        // hold.
        return new S_FactFullControlPermsDef();
    }

    @Override
    public boolean isReadOnly() {
        // Follows the access passed in; the full-control subclasses pass READ_WRITE.
        return defaultAccess.isReadOnly();
    }

    @Override
    public boolean isDrillthroughDenied() {
        return drillthroughDenied;
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaIncrLoadInfo incrLoadInfo) {
        // These permissions belong to one schema; info from another schema throws instead of
        // producing a mismatched instance.
        if (!schema.equals(incrLoadInfo.getSchema()))
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled())
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (incr-load) permissions for role [" + roleName + "] schema [" + schema.getName() + "] ALL");
        return new OlapRoleSchemaAllPermissions(schema, defaultAccess, drillthroughDenied);
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        if (!schema.equals(loadPartitionsInfo.getSchema()))
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled())
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (load-partitions) permissions for role [" + roleName + "] schema [" + schema.getName() + "] ALL");
        return new OlapRoleSchemaAllPermissions(schema, defaultAccess, drillthroughDenied);
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        if (!schema.equals(unloadPartitionsInfo.getSchema()))
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled())
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (unload-partitions) permissions for role [" + roleName + "] schema [" + schema.getName() + "] ALL");
        return new OlapRoleSchemaAllPermissions(schema, defaultAccess, drillthroughDenied);
    }

    @Override
    public boolean isDimensionAuthorized(OlapDimension dimension) {
        return true;
    }

    @Override
    public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
        // Uses the dimension's own all-permissions object instead of building one.
        return dimension.getAllPermissions();
    }

    @Override
    public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource dataSource) {
        return true;
    }

    @Override
    public boolean isCubeAuthorized(OlapCube cube) {
        return true;
    }

    @Override
    public boolean isPerspectiveAuthorized(OlapPerspectiveCube perspective) {
        return true;
    }

    @Override
    public IOlapCubePermission getCubePermissions(OlapCube cube) {
        // A new cube permission object per call, carrying this schema's default access.
        return new OlapRoleCubeAllPermissions(cube, defaultAccess);
    }

    @Override
    public OlapMemberFilter getMemberFilter() {
        // full dimensions / members authorized in schema
        return null;
    }

    @Override
    public OlapMemberFilter getInvisibleMemberFilter() {
        // no member made invisible
        return invisibleDimensionFilter;
    }

    @Override
    public OlapRoleFactFilter getFactFilter() {
        // Returns null as the fact filter, matching the null member filter above.
        return null;
    }

    @Override
    public String toString() {
        // Appends the default access to the base text; subclasses append their own tags after it.
        return super.toString() + " (all:" + defaultAccess + ")";
    }
}
