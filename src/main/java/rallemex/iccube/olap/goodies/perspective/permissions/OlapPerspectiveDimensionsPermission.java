/*
 * Layers a perspective over a role's cube-independent dimension permissions. A dimension is
 * authorized only when the perspective shows it and the role allows it. Per-dimension wrappers are
 * built on first request and cached in a concurrent map. The member filters merge the perspective
 * filter with the role's filter when the role has one, and naming comes from the perspective's
 * naming context.
 */
package rallemex.iccube.olap.goodies.perspective.permissions;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveDecoratingInvisibleMemberFilter;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveDecoratingMemberFilter;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveMemberFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OlapPerspectiveDimensionsPermission implements IOlapDimensionsPermission {
    private final IOlapSchemaPermission permissions;
    private final IOlapDimensionsPermission dimensionsPermissions;
    private final OlapPerspective perspective;
    private final OlapPerspectiveMemberFilter actualMemberFilter;
    private final OlapPerspectiveMemberFilter actualInvisibleMemberFilter;

    /**
     * Holds the wrappers built by create, one per dimension, shared by all callers of this object.
     */
    private final Map<OlapDimension, OlapPerspectiveDimensionPermission> permissionCache =
            new ConcurrentHashMap<OlapDimension, OlapPerspectiveDimensionPermission>();

    public OlapPerspectiveDimensionsPermission(final IOlapSchemaPermission permissions,
                                               final OlapPerspective perspective) {
        this.permissions = permissions;
        // Always takes the role's cubeless dimension permissions, obtained by passing a null cube.
        this.dimensionsPermissions = permissions.getDimensionsPermissions(null);
        this.perspective = perspective;

        OlapMemberFilter permissionsFilter = this.dimensionsPermissions.getMemberFilter();
        OlapPerspectiveMemberFilter perspectiveFilter = perspective.getFilter();

        // handle nulls
        if (permissionsFilter == null) {
            this.actualMemberFilter = perspectiveFilter;
            this.actualInvisibleMemberFilter = perspectiveFilter;
        } else {
            this.actualMemberFilter = new OlapPerspectiveDecoratingMemberFilter(perspectiveFilter, permissionsFilter);
            this.actualInvisibleMemberFilter = new OlapPerspectiveDecoratingInvisibleMemberFilter(perspectiveFilter, permissionsFilter);
        }
    }

    @Override
    public boolean isDimensionAuthorized(final OlapDimension dimension) {
        return this.perspective.isDimensionVisible(dimension) &&
               this.dimensionsPermissions.isDimensionAuthorized(dimension);
    }

    @Override
    public IOlapDimensionPermission getDimensionPermissions(final OlapDimension olapDimension) {
        // Reads the cache without a lock; only a miss goes through the synchronized create.
        OlapPerspectiveDimensionPermission permission = this.permissionCache.get(olapDimension);
        if (permission == null) permission = this.create(olapDimension);

        return permission;
    }

    /**
     * Each wrapper receives the role's permission for this one dimension, resolved once here,
     * together with the shared perspective. The cache is not checked again under the lock.
     */
    private synchronized OlapPerspectiveDimensionPermission create(final OlapDimension olapDimension) {
        IOlapDimensionPermission dimensionPermission = this.dimensionsPermissions.getDimensionPermissions(olapDimension);
        OlapPerspectiveDimensionPermission permission = new OlapPerspectiveDimensionPermission(
                olapDimension, dimensionPermission, this.perspective);
        this.permissionCache.put(olapDimension, permission);
        return permission;
    }

    /**
     * Returns the filter chosen in the constructor; its type is narrowed to
     * OlapPerspectiveMemberFilter.
     */
    @Override
    public OlapPerspectiveMemberFilter getMemberFilter() {
        return this.actualMemberFilter;
    }

    @Override
    public OlapMemberFilter getInvisibleMemberFilter() {
        return this.actualInvisibleMemberFilter;
    }

    /**
     * Naming comes from the perspective only; the role permissions play no part in it.
     */
    @Override
    public OlapNameContext getNamingContext(final OlapRequestNamesContext nameContext) {
        return this.perspective.getNamingContext(nameContext);
    }
}
