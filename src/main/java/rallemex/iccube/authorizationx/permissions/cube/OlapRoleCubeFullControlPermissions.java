/*
 * Cube permission that grants everything with read-write access and logs with a "(full-control)"
 * suffix after the all-permissions label.
 */
package rallemex.iccube.authorizationx.permissions.cube;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.olap.cube.OlapCube;

public class OlapRoleCubeFullControlPermissions extends OlapRoleCubeAllPermissions {
    // =================================================================================================================
    // METHODS

    public OlapRoleCubeFullControlPermissions(OlapCube cube) {
        // The access is fixed to read-write, so callers cannot create a read-only full-control
        // permission.
        super(cube, OlapRoleAccess.READ_WRITE);
    }

    @Override
    public String toString() {
        return super.toString() + " (full-control)";
    }
}
