/*
 * Holds the permissions of a dimension whose access is limited to a chosen set of hierarchies.
 * Each hierarchy permission is indexed by its hierarchy in a map filled once by the constructor.
 * All later calls only read that map: to test whether a hierarchy is authorized, to list every
 * permission, or to fetch one permission, which fails with a runtime exception when its hierarchy
 * is not in the map.
 */
package rallemex.iccube.authorization.permissions.dimension;

import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionRegularPermissions;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Permissions of an authorized dimension restricted to a set of authorized hierarchies.
 */
public class OlapRoleHierarchicalDimensionRegularPermissions extends OlapRoleDimensionRegularPermissions {
    /**
     * Keyed by each permission's getHierarchy(). When two permissions in the input share a
     * hierarchy, the later one replaces the earlier, so the map can hold fewer entries than the
     * list.
     */
    private final Map<OlapHierarchy, OlapRoleHierarchyPermissions> authorizedHierarchies = new HashMap<>();

    public OlapRoleHierarchicalDimensionRegularPermissions(OlapDimension dimension, OlapRoleHierarchyPermissions authorizedHierarchy) {
        // The single-permission form wraps its argument in a one-element list and delegates.
        this(dimension, Arrays.asList(authorizedHierarchy));
    }

    public OlapRoleHierarchicalDimensionRegularPermissions(OlapDimension dimension, List<OlapRoleHierarchyPermissions> authorizedHierarchies) {
        super(dimension);

        for (var authorizedHierarchy : authorizedHierarchies)
            this.authorizedHierarchies.put(authorizedHierarchy.getHierarchy(), authorizedHierarchy);
    }

    @Override
    public boolean isHierarchyAuthorized(OlapHierarchy hierarchy) {
        return this.authorizedHierarchies.containsKey(hierarchy);
    }

    @Override
    public Iterable<OlapRoleHierarchyPermissions> getHierarchyPermissions() {
        // Returns the map's live values view. Its order is the HashMap's order, not the order of
        // the constructor list.
        return this.authorizedHierarchies.values();
    }

    @Override
    public OlapRoleHierarchyPermissions getHierarchyPermission(OlapHierarchy hierarchy) {
        var permissions = this.authorizedHierarchies.get(hierarchy);
        if (permissions != null)
            return permissions;
        
        // Reached only for a hierarchy without an entry. Callers that cannot be sure of
        // authorization should test isHierarchyAuthorized first to avoid this exception.
        throw new OlapRoleAuthorizationRuntimeException("The hierarchy [" + ONames.name4Log(hierarchy) + "] in dimension [" + ONames.name4Log(this.dimension) + "] is not authorized");
    }
}
