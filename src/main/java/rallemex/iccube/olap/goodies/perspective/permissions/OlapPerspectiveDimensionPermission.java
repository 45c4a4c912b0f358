/*
 * Combines one dimension's role permissions with the perspective filter. A hierarchy is authorized
 * when the filter accepts it and the role allows it. It is invisible when the role allows it but
 * the filter rejects it. Hierarchy permission wrappers are built on first request and kept in a
 * concurrent map.
 */
package rallemex.iccube.olap.goodies.perspective.permissions;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OlapPerspectiveDimensionPermission implements IOlapDimensionPermission {
    private final OlapDimension olapDimension;
    private final IOlapDimensionPermission permissions;
    private final OlapPerspective perspective;

    private final Map<OlapHierarchy, IOlapHierarchyPermission> permissionCache =
            new ConcurrentHashMap<OlapHierarchy, IOlapHierarchyPermission>();

    public OlapPerspectiveDimensionPermission(final OlapDimension olapDimension, final IOlapDimensionPermission permissions,
                                              final OlapPerspective perspective) {
        this.olapDimension = olapDimension;
        this.permissions = permissions;
        this.perspective = perspective;
    }

    @Override
    public OlapDimension getDimension() {
        return this.olapDimension;
    }

    @Override
    public boolean isHierarchyAuthorized(final OlapHierarchy hierarchy) {
        return this.perspective.getFilter().isAccepting(hierarchy) &&
               this.permissions.isHierarchyAuthorized(hierarchy);
    }

    /**
     * A hierarchy the role does not allow is neither authorized nor invisible. Example: if the
     * filter rejects and the role allows, invisible is true and authorized is false.
     */
    @Override
    public boolean isHierarchyInvisible(final OlapHierarchy hierarchy) {
        return !this.perspective.getFilter().isAccepting(hierarchy) &&
                this.permissions.isHierarchyAuthorized(hierarchy);
    }

    @Override
    public IOlapHierarchyPermission getHierarchyPermission(final OlapHierarchy olapHierarchy) {
        // Reads the cache without a lock; only a miss goes through the synchronized create.
        IOlapHierarchyPermission permission = this.permissionCache.get(olapHierarchy);
        if (permission == null) permission = this.create(olapHierarchy);

        return permission;
    }

    /**
     * Runs under the object lock but does not look in the cache again, so two misses for the same
     * hierarchy each build a wrapper and the later put is the one kept.
     */
    private synchronized IOlapHierarchyPermission create(final OlapHierarchy olapHierarchy) {
        OlapPerspectiveHierarchyPermission permission = new OlapPerspectiveHierarchyPermission(
                olapHierarchy, this.permissions, this.perspective);
        this.permissionCache.put(olapHierarchy, permission);
        return permission;
    }
}
