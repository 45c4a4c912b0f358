/*
 * Collects, for one cube and one role's dimension permissions, the default members that are
 * calculated members. It walks every authorized dimension and each hierarchy that dimension
 * returns for those permissions. The shared NONE instance stands for an empty result, so callers
 * test isNone() by identity; size and getMember then read the collected list by index.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// default members of the authorized hierarchies that are calculated members
@SuppressWarnings({"unused"})
public class OlapRoleDefaultCalcMembers {
    // Empty result shared by all callers; isNone compares against this exact instance, so another
    // empty instance would not count as none.
    public static final OlapRoleDefaultCalcMembers NONE = new OlapRoleDefaultCalcMembers();

    private final List<OlapCalculatedMember> members;

    private OlapRoleDefaultCalcMembers() {
        this(Collections.<OlapCalculatedMember>emptyList());
    }

    private OlapRoleDefaultCalcMembers(List<OlapCalculatedMember> members) {
        this.members = members;
    }

    public static OlapRoleDefaultCalcMembers createDefaultAsCalcMembers(IOlapDimensionsPermission dimensionsPermissions, OlapCube cube) {
        // Stays null until the first calculated member turns up, so a cube with none returns NONE
        // and allocates no list.
        List<OlapCalculatedMember> defaults = null;
        List<OlapDimension> dimensions = cube.getDimensions();
        OlapMemberFilter asFilter = dimensionsPermissions.getMemberFilter();
        for (int dimensionIdx = 0; dimensionIdx < dimensions.size(); dimensionIdx++) {
            OlapDimension dimension = dimensions.get(dimensionIdx);
            if (dimensionsPermissions.isDimensionAuthorized(dimension)) {
                List<OlapHierarchy> hierarchies = dimension.getHierarchies(dimensionsPermissions);
                for (int hierarchyIdx = 0; hierarchyIdx < hierarchies.size(); hierarchyIdx++) {
                    OlapHierarchy hierarchy = hierarchies.get(hierarchyIdx);
                    // The default is resolved through the role's member filter. A null default or
                    // a non-calculated one fails instanceof and is skipped: two hierarchies
                    // defaulting to a calculated C and a regular X give a result of size 1 holding
                    // C.
                    OlapMember member = hierarchy.getNullableDefaultMember(asFilter);
                    if (member instanceof OlapCalculatedMember) {
                        if (defaults == null) {
                            defaults = new ArrayList<>();
                        }
                        defaults.add((OlapCalculatedMember) member);
                    }
                }
            }
        }
        if (defaults == null) {
            return NONE;
        }
        return new OlapRoleDefaultCalcMembers(defaults);
    }

    public boolean isNone() {
        return this == NONE;
    }

    public int size() {
        return members.size();
    }

    // idx must lie in 0..size()-1, otherwise List.get throws IndexOutOfBoundsException.
    public OlapCalculatedMember getMember(int idx) {
        return members.get(idx);
    }
}
