/*
 * Base for a role's permissions on one measure group: it holds the group definition and exposes it
 * and its name. getMeasureGroupName and toString both read the name from the definition on each
 * call.
 */
package rallemex.iccube.authorizationx.permissions.measuregroup;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;

public abstract class OlapRoleMeasureGroupPermissions {
    private IOlapBuilderBaseFactsDef measureGroup;

    protected OlapRoleMeasureGroupPermissions(IOlapBuilderBaseFactsDef measureGroup) {
        this.measureGroup = measureGroup;
    }

    public IOlapBuilderBaseFactsDef getMeasureGroup() {
        return measureGroup;
    }

    public String getMeasureGroupName() {
        return this.measureGroup.getMeasureGroupName();
    }

    /**
     * Subclasses decide this: the all variant returns true, the regular one false.
     */
    public abstract boolean isFullyAuthorized();

    @Override
    public String toString() {
        return measureGroup.getMeasureGroupName();
    }
}
