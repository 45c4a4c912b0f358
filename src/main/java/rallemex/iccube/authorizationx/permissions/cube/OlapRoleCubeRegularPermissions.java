/*
 * Abstract cube permission whose read-only and read-write answers come from a fixed access value,
 * while measure group decisions stay abstract for subclasses.
 */
package rallemex.iccube.authorizationx.permissions.cube;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.cube.OlapCube;

public abstract class OlapRoleCubeRegularPermissions extends OlapRoleCubePermissions {
    // =================================================================================================================
    // FIELDS

    private final OlapRoleAccess access;

    // =================================================================================================================
    // METHODS

    public OlapRoleCubeRegularPermissions(OlapCube cube, OlapRoleAccess access) {
        super(cube);
        // The access is stored unchecked, and both access queries call through it.
        this.access = access;
    }

    @Override
    public boolean isReadOnly() {
        return access.isReadOnly();
    }

    @Override
    public boolean isReadWrite() {
        return access.isReadWrite();
    }

    @Override
    public String toString() {
        // Returns only the cube's log name, with no access suffix, unlike the all-permissions
        // variant.
        return ONames.name4Log(cube);
    }
}
