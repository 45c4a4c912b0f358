/*
 * Cube permission that authorizes every measure group of the cube and its whole measures
 * dimension, while read-only or read-write status follows the access given at construction.
 */
package rallemex.iccube.authorizationx.permissions.cube;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupAllPermissions;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupPermissions;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OlapRoleCubeAllPermissions extends OlapRoleCubePermissions {
    // =================================================================================================================
    // FIELDS

    private final OlapRoleAccess access;

    // =================================================================================================================
    // METHODS

    public OlapRoleCubeAllPermissions(OlapCube cube, OlapRoleAccess access) {
        super(cube);
        // The access value is stored without a check; a null value would make isReadOnly and
        // isReadWrite throw a NullPointerException.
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
    public boolean isMeasureGroupAuthorized(String measureGroupName) {
        // Returns true for any name, including one that is not a measure group of this cube.
        return true;
    }

    @Override
    public OlapRoleDimensionPermissions getMeasuresPermissions() {
        // Delegates to the measures dimension's own all-permissions object rather than building a
        // new one here.
        OlapMeasuresDimension dimension = cube.getMeasuresDimension();
        return dimension.getAllPermissions();
    }

    @Override
    public Collection<OlapRoleMeasureGroupPermissions> getAuthorizedMeasureGroups() {
        // A new list is built on every call, with one all-permissions entry per cube facts
        // definition in the cube's order; a cube with no facts yields an empty list.
        List<OlapRoleMeasureGroupPermissions> authorized = new ArrayList<>();
        for (IOlapBuilderBaseFactsDef facts : cube.getCubeFacts()) {
            authorized.add(new OlapRoleMeasureGroupAllPermissions(facts));
        }
        return authorized;
    }

    @Override
    public String toString() {
        // For example, a read-write instance logs as the cube's log name followed by " (all:" plus
        // the access value and ")"; subclasses append a further suffix after that.
        return super.toString() + " (all:" + access + ")";
    }
}
