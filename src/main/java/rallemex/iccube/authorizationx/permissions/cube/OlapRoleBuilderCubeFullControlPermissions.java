/*
 * Cube permission that grants everything with read-write access; it differs from
 * OlapRoleCubeFullControlPermissions only in the suffix added to its log label.
 */
package rallemex.iccube.authorizationx.permissions.cube;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.olap.cube.OlapCube;

public class OlapRoleBuilderCubeFullControlPermissions extends OlapRoleCubeAllPermissions {
    // =================================================================================================================
    // METHODS

    public OlapRoleBuilderCubeFullControlPermissions(OlapCube cube) {
        super(cube, OlapRoleAccess.READ_WRITE);
    }

    @Override
    public String toString() {
        return super.toString() + " (full-control-builder)";
    }
}
