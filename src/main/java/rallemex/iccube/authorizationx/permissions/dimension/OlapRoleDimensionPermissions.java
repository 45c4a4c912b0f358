/*
 * Base for the dimension permission types. It holds the dimension, reports no hierarchy as
 * invisible, and leaves hierarchy authorization and per-hierarchy permissions to subclasses. Its
 * log label comes from the dimension's log name.
 */
package rallemex.iccube.authorizationx.permissions.dimension;

import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;

public abstract class OlapRoleDimensionPermissions implements IOlapDimensionPermission {
    // =================================================================================================================
    // FIELDS

    protected final OlapDimension dimension;

    // =================================================================================================================
    // METHODS

    public OlapRoleDimensionPermissions(OlapDimension dimension) {
        // The dimension is kept in a protected field so that subclasses can walk its hierarchies.
        this.dimension = dimension;
    }

    @Override
    public OlapDimension getDimension() {
        return this.dimension;
    }

    @Override
    public abstract boolean isHierarchyAuthorized(OlapHierarchy hierarchy);

    @Override
    public boolean isHierarchyInvisible(OlapHierarchy hierarchy) {
        // Returns false for every hierarchy unless a subclass overrides it, including hierarchies
        // that isHierarchyAuthorized rejects.
        return false;
    }

    @Override
    public abstract OlapRoleHierarchyPermissions getHierarchyPermission(OlapHierarchy hierarchy);

    /**
     * Not part of the implemented interface; callers use it to enumerate per-hierarchy permissions
     * for the dimension.
     */
    public abstract Iterable<OlapRoleHierarchyPermissions> getHierarchyPermissions();

    @Override
    public String toString() {
        return ONames.name4Log(dimension);
    }
}
