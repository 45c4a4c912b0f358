/*
 * Abstract measure-group permissions that are never reported as full, because isFullyAuthorized
 * returns false; only subclasses are instantiated.
 */
package rallemex.iccube.authorizationx.permissions.measuregroup;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;

@SuppressWarnings("unused")
public abstract class OlapRoleMeasureGroupRegularPermissions extends OlapRoleMeasureGroupPermissions {
    public OlapRoleMeasureGroupRegularPermissions(IOlapBuilderBaseFactsDef measureGroup) {
        super(measureGroup);
    }

    @Override
    public boolean isFullyAuthorized() {
        return false;
    }
}
