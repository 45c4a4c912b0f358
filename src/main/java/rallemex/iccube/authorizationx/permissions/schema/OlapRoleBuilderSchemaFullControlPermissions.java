/*
 * Gives a role read-write access with drillthrough allowed, on top of the all-access schema
 * permissions. Each of the three increment methods, for an incremental load, a partition load and
 * a partition unload, checks that the load info targets this same schema, logs at info level and
 * returns a new instance of this class. The role thus keeps its builder full-control kind after
 * the schema changes. Cube permissions are a new builder full-control cube permission object on
 * each call.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleBuilderCubeFullControlPermissions;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

public class OlapRoleBuilderSchemaFullControlPermissions extends OlapRoleSchemaAllPermissions {
    public OlapRoleBuilderSchemaFullControlPermissions(OlapSchema schema) {
        // Access is fixed to READ_WRITE and drillthroughDenied to false, so callers cannot choose
        // either.
        super(schema, OlapRoleAccess.READ_WRITE, false);
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaIncrLoadInfo incrLoadInfo) {
        // Load info for another schema is an internal inconsistency: it throws a RuntimeException
        // instead of returning permissions tied to the wrong schema.
        if (!schema.equals(incrLoadInfo.getSchema()))
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled())
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (incr-load) permissions for role [" + roleName + "] schema [" + schema.getName() + "] FULL");
        // Returning this class instead of calling the parent keeps the full-control kind; the
        // parent would build a plain all-access instance.
        return new OlapRoleBuilderSchemaFullControlPermissions(schema);
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        if (!schema.equals(loadPartitionsInfo.getSchema()))
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled())
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (load-partitions) permissions for role [" + roleName + "] schema [" + schema.getName() + "] FULL");
        return new OlapRoleBuilderSchemaFullControlPermissions(schema);
    }

    @Override
    public IOlapSchemaPermission increment(String roleName, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        if (!schema.equals(unloadPartitionsInfo.getSchema()))
            throw new RuntimeException("internal error: incremental permissions schema inconsistency");
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled())
            OlapLoggers.AUTHORIZATION.info("[auth] create incremental (unload-partitions) permissions for role [" + roleName + "] schema [" + schema.getName() + "] FULL");
        return new OlapRoleBuilderSchemaFullControlPermissions(schema);
    }

    @Override
    public IOlapCubePermission getCubePermissions(OlapCube cube) {
        // Overrides the parent, which would build all-access cube permissions from the default
        // access.
        return new OlapRoleBuilderCubeFullControlPermissions(cube);
    }

    @Override
    public String toString() {
        return super.toString() + " (full-control-builder)";
    }
}
