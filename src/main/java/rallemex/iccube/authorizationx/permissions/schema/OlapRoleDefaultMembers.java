/*
 * Builds, from a role's dimension permissions and a dimension list, two parallel lists:
 * hierarchies and their default members, resolved through the role's member filter. Entry i of
 * each list belongs together, so getHierarchy(i) and getMember(i) describe one pair and size
 * counts both. createDefaults never returns NONE, and an empty result is a separate instance, so
 * isNone and isEmpty answer different questions.
 */
package rallemex.iccube.authorizationx.permissions.schema;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Default members (possibly null) of the hierarchies of authorized, fact indexing,
 * non-measures dimensions, skipping the 'all' and calculated ones.
 */
@SuppressWarnings({"unused"})
public class OlapRoleDefaultMembers {
    // Built only by the no-argument constructor; isNone is true for this instance alone.
    public static final OlapRoleDefaultMembers NONE = new OlapRoleDefaultMembers();

    private final List<OlapHierarchy> hierarchies;
    private final List<OlapMember> members;

    private OlapRoleDefaultMembers() {
        this(Collections.<OlapHierarchy>emptyList(), Collections.<OlapMember>emptyList());
    }

    private OlapRoleDefaultMembers(List<OlapHierarchy> hierarchies, List<OlapMember> members) {
        this.hierarchies = hierarchies;
        this.members = members;
    }

    public boolean isNone() {
        return this == NONE;
    }

    public boolean isEmpty() {
        return members.isEmpty();
    }

    public int size() {
        return members.size();
    }

    public @Nullable OlapMember getMember(int idx) {
        return members.get(idx);
    }

    public OlapHierarchy getHierarchy(int idx) {
        return hierarchies.get(idx);
    }

    public static OlapRoleDefaultMembers createDefaults(IOlapDimensionsPermission dimensionsPermissions, List<OlapDimension> dimensions) {
        List<OlapMember> defaultMembers = null;
        List<OlapHierarchy> defaultMemberHierarchies = null;
        OlapMemberFilter asFilter = dimensionsPermissions.getMemberFilter();
        // A null dimension list yields an empty result that is not NONE, rather than an exception.
        if (dimensions != null) {
            for (int dimensionIdx = 0; dimensionIdx < dimensions.size(); dimensionIdx++) {
                OlapDimension dimension = dimensions.get(dimensionIdx);
                // Short-circuit order skips measures and non fact-indexing dimensions before
                // authorization is asked.
                if (!dimension.isMeasures() && dimension.isFactIndexing() && dimensionsPermissions.isDimensionAuthorized(dimension)) {
                    List<OlapHierarchy> hierarchies = dimension.getHierarchies(dimensionsPermissions);
                    for (int hierarchyIdx = 0; hierarchyIdx < hierarchies.size(); hierarchyIdx++) {
                        OlapHierarchy hierarchy = hierarchies.get(hierarchyIdx);
                        OlapMember defaultMember = hierarchy.getNullableDefaultMember(asFilter);
                        // Null defaults are kept, so getMember can return null; only non-null all
                        // or calculated members are dropped. Defaults null, All, regular X and
                        // calculated C give members [null, X] with their two hierarchies.
                        if (defaultMember == null || (!defaultMember.isAll() && !defaultMember.isCalculated())) {
                            if (defaultMembers == null) {
                                defaultMembers = new ArrayList<>();
                            }
                            // Both lists grow in the same step so their indexes stay aligned.
                            defaultMembers.add(defaultMember);
                            if (defaultMemberHierarchies == null) {
                                defaultMemberHierarchies = new ArrayList<>();
                            }
                            defaultMemberHierarchies.add(hierarchy);
                        }
                    }
                }
            }
        }
        // When nothing matched, immutable empty lists stand in, so size is 0 and isEmpty is true.
        defaultMembers = (defaultMembers == null) ? Collections.<OlapMember>emptyList() : defaultMembers;
        defaultMemberHierarchies = (defaultMemberHierarchies == null) ? Collections.<OlapHierarchy>emptyList() : defaultMemberHierarchies;
        return new OlapRoleDefaultMembers(defaultMemberHierarchies, defaultMembers);
    }
}
