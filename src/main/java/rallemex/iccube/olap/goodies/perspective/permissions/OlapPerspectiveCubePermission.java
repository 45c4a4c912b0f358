/*
 * Narrows a role's permissions on one cube by a perspective. A measure group is authorized only
 * when the perspective shows it and the role allows it, while the read-only and read-write answers
 * come straight from the role's cube permissions.
 */
package rallemex.iccube.olap.goodies.perspective.permissions;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;

public class OlapPerspectiveCubePermission implements IOlapCubePermission {
    private final IOlapCubePermission permissions;
    private final OlapPerspective perspective;
    private final OlapCube olapCube;

    public OlapPerspectiveCubePermission(final IOlapSchemaPermission permissions, final OlapPerspective perspective,
                                         final OlapCube olapCube) {
        // The schema permissions are resolved to this cube's permissions once, here, and reused by
        // every later call.
        this.permissions = permissions.getCubePermissions(olapCube);
        this.perspective = perspective;
        this.olapCube = olapCube;
    }

    @Override
    public OlapCube getCube() {
        return this.olapCube;
    }

    @Override
    public boolean isReadOnly() {
        return this.permissions.isReadOnly();
    }

    @Override
    public boolean isReadWrite() {
        return this.permissions.isReadWrite();
    }

    @Override
    public boolean isMeasureGroupAuthorized(final String measureGroupName) {
        // The perspective check runs first, so the role is only asked about measure groups the
        // perspective shows.
        return this.perspective.isMeasureGroupVisible(this.olapCube, measureGroupName) &&
                this.permissions.isMeasureGroupAuthorized(measureGroupName);
    }
}
