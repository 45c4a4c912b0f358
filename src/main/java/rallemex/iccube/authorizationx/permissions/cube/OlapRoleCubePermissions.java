/*
 * Base for the cube permission types. It holds the cube, leaves access, measure group
 * authorization, measures-dimension permissions and the list of authorized measure groups to
 * subclasses, and supplies a log-friendly toString.
 */
package rallemex.iccube.authorizationx.permissions.cube;

import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupPermissions;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;

import java.util.Collection;

public abstract class OlapRoleCubePermissions implements IOlapCubePermission {
    // =================================================================================================================
    // FIELDS

    protected final OlapCube cube;

    // =================================================================================================================
    // METHODS

    public OlapRoleCubePermissions(OlapCube cube) {
        // The cube is stored as given and exposed to subclasses through the protected field, which
        // they read to answer measure and measure group queries.
        this.cube = cube;
    }

    @Override
    public OlapCube getCube() {
        return this.cube;
    }

    @Override
    public abstract boolean isReadWrite();

    @Override
    public abstract boolean isMeasureGroupAuthorized(String measureGroupName);

    public abstract OlapRoleDimensionPermissions getMeasuresPermissions();

    public abstract Collection<OlapRoleMeasureGroupPermissions> getAuthorizedMeasureGroups();

    @Override
    public String toString() {
        // Subclasses build their log labels on this value, either by appending a suffix or by
        // returning it unchanged.
        return ONames.name4Log(cube);
    }
}
