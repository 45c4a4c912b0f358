/*
 * Role permissions on one measure group that always report it as fully authorized; the group
 * itself is kept by the base class.
 */
package rallemex.iccube.authorizationx.permissions.measuregroup;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;

public class OlapRoleMeasureGroupAllPermissions extends OlapRoleMeasureGroupPermissions {
    public OlapRoleMeasureGroupAllPermissions(IOlapBuilderBaseFactsDef measureGroup) {
        super(measureGroup);
    }

    @Override
    public boolean isFullyAuthorized() {
        return true;
    }
}
