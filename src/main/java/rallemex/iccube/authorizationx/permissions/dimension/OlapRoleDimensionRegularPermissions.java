/*
 * Abstract dimension permission that adds no behavior to the base, so hierarchy authorization and
 * per-hierarchy permissions are left to its subclasses.
 */
package rallemex.iccube.authorizationx.permissions.dimension;

import rallemex.iccube.olap.entity.dimension.OlapDimension;

public abstract class OlapRoleDimensionRegularPermissions extends OlapRoleDimensionPermissions {
    // =================================================================================================================
    // METHODS

    public OlapRoleDimensionRegularPermissions(OlapDimension dimension) {
        super(dimension);
    }
}
