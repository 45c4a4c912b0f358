/*
 * Combines per-hierarchy filters into one schema-wide member filter keyed by hierarchy. A member
 * check first swaps the member for its security member, then delegates to the filter of that
 * member's hierarchy. Members of hierarchies without a filter are rejected, while levels are
 * always accepted. The three copy methods return new instances that share the same map and do not
 * read their load info arguments.
 */
package rallemex.iccube.authorization.permissions.filter.dimension;

import rallemex.iccube.olap.entity.IOlapHierarchyFilter;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapAbstractMemberFilter;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapRoleSchemaMemberFilter extends OlapAbstractMemberFilter {
    /**
     * When two filters share a hierarchy, the later one in the constructor list replaces the
     * earlier.
     */
    private final Map<OlapHierarchy, IOlapHierarchyFilter> hierarchyDimensionFilters;

    public OlapRoleSchemaMemberFilter(List<IOlapHierarchyFilter> filters) {
        this.hierarchyDimensionFilters = new HashMap<>();

        for (var filter : filters)
            this.hierarchyDimensionFilters.put(filter.getHierarchy(), filter);
    }

    /**
     * Stores the given map itself, so instances made by the copy methods share one map with the
     * source.
     */
    private OlapRoleSchemaMemberFilter(Map<OlapHierarchy, IOlapHierarchyFilter> filters) {
        this.hierarchyDimensionFilters = filters;
    }

    public OlapRoleSchemaMemberFilter copyForIncrementalLoad(OlapSchemaIncrLoadInfo incrLoadInfo) {
        return new OlapRoleSchemaMemberFilter(this.hierarchyDimensionFilters);
    }

    public OlapRoleSchemaMemberFilter copyForLoadPartitions(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        return new OlapRoleSchemaMemberFilter(this.hierarchyDimensionFilters);
    }

    public OlapRoleSchemaMemberFilter copyForUnloadPartitions(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        return new OlapRoleSchemaMemberFilter(this.hierarchyDimensionFilters);
    }

    @Override
    public String getName() {
        return "role-dimension";
    }

    @Override
    @Nullable
    public boolean isNotFiltering(OlapHierarchy hierarchy) {
        var filter = this.hierarchyDimensionFilters.get(hierarchy);
        // True only for the accept-all filter type. A hierarchy with no filter gives false,
        // consistent with isAccepting rejecting its members.
        return (filter instanceof OlapRoleAllHierarchyFilter);
    }

    @Override
    public boolean isAccepting(OlapMember member) {
        // The swap must come before the lookup, so the hierarchy used is the security member's
        // hierarchy.
        member = member.getMemberForSecurity();

        var filter = this.hierarchyDimensionFilters.get(member.getHierarchy());
        if (filter == null) {
            // No filter means denied. The constructor list must therefore cover every hierarchy
            // whose members should be visible.
            return false;
        }
        return filter.isAccepting(member);
    }

    @Override
    public boolean isAccepting(OlapLevel level) {
        return true;
    }

    @Override
    @Nullable
    public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
        // Null both when the hierarchy has no filter and when its filter has no redefined default
        // member.
        var filter = this.hierarchyDimensionFilters.get(hierarchy);
        if (filter != null)
            return filter.getRedefinedDefaultMember();
        
        return null;
    }
}
